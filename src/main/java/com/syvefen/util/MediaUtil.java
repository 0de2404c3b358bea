/*
 * Reads image, video and type details out of api Media objects, hiding the nested candidate lists
 * and video arrays.
 */
package com.syvefen.util;

import api.model.Image;
import api.model.Media;
import api.model.Video;

import java.util.Iterator;
import java.util.List;

/**
 * Provides some convenience methods to abstract differences in data between different types of medias,
 * like photos and videos.
 *
 */
public class MediaUtil {

    public static boolean isVideo(Media media) {
        return media.mediaType == Media.MEDIA_TYPE_VIDEO;
    }

    public static String getFirstImageUrl(Media medium) {
        return getFirstImage(medium).url;
    }

    public static Image getFirstImage(Media medium) {
        // Takes the first candidate, so the candidates list must not be empty.
        return medium.imageVersions2.candidates.get(0);
    }

    public static String getThumbnailUrl(Media medium) {
        // Returns the first candidate in list order that is at most 360 wide: widths 1080, 640,
        // 320 give the 320 one; if none qualifies, the first candidate is used.
        for (Image image : medium.imageVersions2.candidates) {
            if (image.width <= 360) {
                return image.url;
            }
        }

        return medium.imageVersions2.candidates.get(0).url;
    }

    public static Video getFirstVideo(Media medium) {
        return medium.video_versions[0];
    }

    /**
     * Removes unsupported media types from a list
     */
    public static void removeUnsupportedMedia(List<Media> mediums) {
        Iterator<Media> it = mediums.iterator();
        // Removing through the iterator lets the list shrink while it is walked; only entries of
        // TYPE_SUGGESTION are removed.
        while (it.hasNext()) {
            Media media = it.next();
            if (media.type == Media.TYPE_SUGGESTION) {
                it.remove();
            }
        }
    }
}
