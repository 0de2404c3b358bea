/*
 * Keeps cache entries in a per-process map keyed by entry key, falling back to CacheEntry's file
 * storage on a miss. Only the "feed_cache" entry is written to disk, and get hands out copies, so
 * a caller can change a returned entry without touching the stored one.
 */
package com.syvefen.cache;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

public class CacheManager {
    private static CacheManager instance = null;

    private HashMap<String, CacheEntry> entries = new HashMap<>();

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    private void putEntry(CacheEntry entry) {
        if (entries.containsKey(entry.key)) {
            entries.remove(entry.key);
        }
        entries.put(entry.key, entry);
    }

    public void store(Context context, CacheEntry entry) {
        putEntry(entry);
        // Entries under any other key live only in memory.
        if (!TextUtils.isEmpty(entry.key) && entry.key.equals("feed_cache")) {
            CacheEntry.save(context, entry);
        }
    }

    public synchronized CacheEntry get(Context context, String key) {
        CacheEntry entry = entries.get(key);
        if (entry == null) {
            // A loaded entry is not put in the map, so each miss reads the file again.
            entry = CacheEntry.load(context, key);
            if (entry == null) {
                entry = new CacheEntry(key);
            }
        }
        return copy(entry);
    }

    /**
     * Returns a copy of the given cache entry.
     */
    public static CacheEntry copy(CacheEntry entry) {
        // The copy gets a new media list, but its items and the location object are shared with
        // the source.
        CacheEntry copy = new CacheEntry(entry.key);
        copy.cursor = entry.cursor;
        copy.location = entry.location;
        copy.media.addAll(entry.media);
        copy.maxId = entry.maxId;
        return copy;
    }

    public void clearAll(Context context) {
        if (entries.get("feed_cache") != null) {
            CacheEntry.clearStored(context, entries.get("feed_cache").key);
        }
        entries.clear();
    }

}
