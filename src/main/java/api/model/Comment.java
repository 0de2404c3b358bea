/*
 * Comment on a media item; same field shape as Caption, with user as the author object.
 */
package api.model;

public class Comment {

   public String contentType;
   public long userId;
   public int bitFlags;
   public long createdAt;
   public String text;
   public String status;
   public long createdAtUtc;
   public long mediaId;
   public long pk;
   public User user;
   public int type;
}
