/*
 * One image rendition: pixel dimensions and its URL.
 */
package api.model;

public class Image {

   public int width;
   public int height;
   public String url;
}
