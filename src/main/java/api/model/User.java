/*
 * User profile and counters. Fields map to snake_case keys under GsonProvider's policy, so
 * profilePicUrl reads from profile_pic_url. The HD picture comes both as a list of sizes and as a
 * single Image. The nested friendshipStatus describes the relationship with the logged-in account.
 */
package api.model;

import java.util.List;

public class User {

   public long pk;
   public String username;
   public String fullName;
   public String profilePicUrl;
   public boolean isPrivate;
   public boolean isUnpublished;
   public boolean isFavorite;
   public int mediaCount;
   public int followingCount;
   public int followerCount;
   public boolean hasAnonymousProfilePicture;
   public boolean isVerified;
   public long geoMediaCount;
   public String biography;
   public String externalUrl;
   public List<Image> hdProfilePicVersions;
   public Image hdProfilePicUrlInfo;
   public FriendshipStatus friendshipStatus;
   public boolean isBusiness;
   public boolean autoExpandChaining;
   public boolean includeDirectBlacklistStatus;
   public boolean hasChaining;
   public long usertagsCount;
}
