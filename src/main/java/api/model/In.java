/*
 * One user tag on a media item: position values and the tagged user.
 */
package api.model;

import java.util.List;

public class In {

   public List<Double> position;
   public User user;
}
