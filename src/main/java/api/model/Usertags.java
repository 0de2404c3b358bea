/*
 * Wrapper for the list of user tags on a media item.
 */
package api.model;

import java.util.List;

public class Usertags {

   public List<In> in;
}
