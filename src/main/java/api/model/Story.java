/*
 * One activity entry; type and its Args payload carry the text, link spans and media thumbnails.
 */
package api.model;

import java.util.List;

public class Story {

   public int type;

   public Args args;

   public static class Args {

      public String profileImage;
      public long profileId;
      public String text;
      public long timestamp;

      public List<Link> links;
      public List<Media> media;
   }

   /**
    * This nested Media holds only an image string and id, and inside Story it hides
    * api.model.Media.
    */
   public static class Media {

      public String image;
      public String id;
   }

   public static class Link {

      /**
       * Value that a Link's type is compared against for user links.
       */
      public static String TYPE_USER = "user";

      public int start;
      public int end;
      public String id;
      public String type;
   }
}
