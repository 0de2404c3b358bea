/*
 * One feed entry, which may be a post or some other entry kind told apart by type. Equality and
 * hashing use only id, so a Set or list lookup treats two copies of the same post from different
 * pages as one item.
 */
package api.model;

import java.util.List;

public class Media {

   /**
    * type classifies the feed entry (1 media, 3 suggestion), while mediaType classifies the
    * content (1 image, 2 video); both use the value 1 with different meanings.
    */
   public static final int TYPE_MEDIA = 1;
   public static final int TYPE_SUGGESTION = 3;
   public static final int MEDIA_TYPE_IMAGE = 1;
   public static final int MEDIA_TYPE_VIDEO = 2;

   public int type;
   public String id;
   public User user;
   /**
    * Under the underscore naming policy this field reads from the image_versions2 key.
    */
   public ImageVersions2 imageVersions2;
   /**
    * The name has no capitals, so the naming policy leaves it as video_versions and it still
    * matches the JSON key.
    */
   public Video[] video_versions;
   public int originalWidth;
   public int originalHeight;
   public int mediaType;
   public String code;
   public String clientCacheKey;
   public int filterType;
   public boolean captionIsEdited;
   public boolean photoOfYou;
   public Caption caption;
   public long commentCount;
   public int maxNumVisiblePreviewComments;
   public List<Comment> comments;
   public boolean hasMoreComments;
   public double lat;
   public double lng;
   public String organicTrackingToken;
   /**
    * This is a long here, while Response.nextMaxId is a String.
    */
   public long nextMaxId;
   public long deviceTimestamp;
   public Usertags usertags;
   public long likeCount;
   public boolean hasLiked;
   public Location location;
   public long takenAt;
   public long pk;

   @Override
   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null || getClass() != obj.getClass()) return false;
      Media media = (Media) obj;
      // A null id never equals another object, so two Media with null ids differ unless they are
      // the same instance, even though both hash to 0.
      return id != null && id.equals(media.id);
   }

   /**
    * Uses only id, as equals does; a null id gives 0.
    */
   @Override
   public int hashCode() {
      return id != null ? id.hashCode() : 0;
   }
}
