/*
 * One video rendition, identified only by its URL.
 */
package api.model;

public class Video {

   public String url;
}
