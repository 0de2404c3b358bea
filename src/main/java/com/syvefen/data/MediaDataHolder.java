package com.syvefen.data;

import android.content.Context;

import com.google.gson.Gson;
import com.syvefen.model.Media;
import com.syvefen.model.Pagination;
import com.syvefen.util.Cache;

import java.util.ArrayList;
import java.util.List;

public class MediaDataHolder {

    public String source;  // Feed, user, or others

    public Pagination pagination;
    public List<Media> data = new ArrayList<Media>();

    // Additional for tag based observations
    public String tag;

    public MediaDataHolder(String source) {
        this.source = source;
    }

    /**
     * Never returns null. An empty holder stands in when nothing is stored.
     */
    static MediaDataHolder load(Context context, String source) {
        String feedString = Cache.load(context, source);
        MediaDataHolder feed = new Gson().fromJson(feedString, MediaDataHolder.class);
        if (feed != null) {
            // Trim the cached list and store it back
            int feedSize = Math.min(Math.max(0, feed.data.size()), 25);
            feed.data = feed.data.subList(0, feedSize);
            // Writes the trimmed list back, so the stored list keeps at most 25 items.
            save(context, feed);
        } else {
            // There was no saved data
            feed = new MediaDataHolder(source);
        }
        return feed;
    }

    static void save(Context context, MediaDataHolder holder) {
        String feedString = new Gson().toJson(holder);
        Cache.save(context, holder.source, feedString);
    }

    public static void clear(Context context, String source) {
        Cache.clear(context, source);
    }

}
