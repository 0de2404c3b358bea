/*
 * Caption of a media item; under GsonProvider's naming policy createdAtUtc reads from
 * created_at_utc.
 */
package api.model;

public class Caption {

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
