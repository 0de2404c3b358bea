/*
 * Result of posting or deleting a comment, carrying the affected comment.
 */
package api.model;

public class CommentResponse extends Response {

   public Comment comment;
}
