package com.syvefen.data;

import android.content.Context;

import java.util.HashMap;

/**
 * Process-wide cache with one MediaDataHolder per source key. Only FEED is also written to
 * storage.
 */
public class DataProvider {

    public static final String FEED = "feed_cache";      // Used sources

    public static final String USER_GRID = "user_grid_cache";

    public static final String LIKES_GRID = "likes_grid_cache";

    public static final String WHATS_HOT_GRID = "whatshot_grid_cache";

    public static final String TAG_GRID = "tag_grid_cache";

    public static final String NEARBY_GRID = "nearby_grid_cache";

    public static final String OTHER = "other";

    // Singleton
    private static DataProvider mInstance = null;

    // Data holders
    private HashMap<String, MediaDataHolder> data = new HashMap<String, MediaDataHolder>();

    // Singleton
    public static DataProvider getInstance() {
        // Lazy creation without locking. Only get is synchronized; getInstance, save and clear are
        // not.
        if (mInstance == null) {
            mInstance = new DataProvider();
        }
        return mInstance;
    }

    private void set(MediaDataHolder holder) {
        if (data.containsKey(holder.source)) {
            data.remove(holder.source);
        }
        data.put(holder.source, holder);
    }

    /**
     * Save data from user interaction during session
     * @param context Context
     * @param holder MediaDataHolder, contains data to be saved
     */
    public void save(Context context, MediaDataHolder holder) {
        set(holder);
        if (holder.source.equals(DataProvider.FEED)) {
            // FEED MediaDataHolder is also persisted; other data lives only in memory
            MediaDataHolder.save(context, holder);
        }
    }

    /**
     * @param context Context
     * @param source Source of media (feed or user)
     * @return The saved data, if any or new instance, otherwise
     */
    public synchronized MediaDataHolder get(Context context, String source) {
        MediaDataHolder holder = data.get(source);
        // A holder loaded here is not put into the map, so every miss reads storage again.
        if (holder == null) {
            // There is no cached data
            holder = MediaDataHolder.load(context, source);     // Try getting from local storage
            if (holder == null) {
                holder = new MediaDataHolder(source);          // No feed saved
            }
        }
        // Callers get a copy with its own list, so adding or removing items does not touch the
        // cache. The Media objects and the pagination are still shared.
        return copy(holder);
    }

    public MediaDataHolder copy(MediaDataHolder source) {
        MediaDataHolder holder = new MediaDataHolder(source.source);
        holder.tag = source.tag;
        holder.data.addAll(source.data);
        holder.pagination = source.pagination;
        return holder;
    }

    public void clear(Context context) {
        if (data.get(FEED) != null) {
            // Deletes the stored FEED only if FEED was saved in memory this session. A stored feed
            // that was only read through get is left on disk.
            MediaDataHolder.clear(context, data.get(FEED).source);
        }
        data.clear();
    }

}
