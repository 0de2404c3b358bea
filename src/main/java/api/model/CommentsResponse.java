/*
 * Comment list for one media item, plus the Response status fields.
 */
package api.model;

import java.util.List;

public class CommentsResponse extends Response {

   public List<Comment> comments;
}
