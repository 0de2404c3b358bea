/*
 * Holds optional string fields plus a login attempt count for a request payload; any field the
 * caller does not set stays null.
 */
package api.internal;

public class SignatureData {
   public String caption_text;

   public String comment_text;
   public String phoneId;
   public String mediaId;
   public String username;
   public String guid;
   public String _csrftoken;
   public String userId;
   public String _uuid;
   public String _uid;
   public String deviceId;

   public String password;
   public Integer loginAttemptCount;
}
