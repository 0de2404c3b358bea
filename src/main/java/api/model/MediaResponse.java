/*
 * One page of media items; pass nextMaxId as max_id to request the next page.
 */
package api.model;

import java.util.List;

public class MediaResponse extends Response {

   public List<Media> items;
}
