/*
 * Activity feed page made of Story entries.
 */
package api.model;

import java.util.List;

public class NewsResponse extends Response {

   public List<Story> stories;
}
