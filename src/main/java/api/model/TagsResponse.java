/*
 * Tag search results, held in results rather than items.
 */
package api.model;

import java.util.List;

public class TagsResponse extends Response {

   public List<Tag> results;
}
