/*
 * Image renditions for a media item, held in the candidates list.
 */
package api.model;

import java.util.List;

public class ImageVersions2 {

   public List<Image> candidates;
}
