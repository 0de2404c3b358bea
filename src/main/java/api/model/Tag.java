/*
 * Hashtag search result with its media count.
 */
package api.model;

public class Tag {

   public long id;
   public String name;
   public long mediaCount;
}
