/*
 * Holds one cached media feed (media list, cursor, max id, location) under a key and moves it to
 * and from a file as Gson JSON. load trims the stored list to 15 items and writes the trimmed
 * entry back; a file that fails to parse is deleted and replaced by an empty entry.
 */
package com.syvefen.cache;

import android.content.Context;

import api.model.Location;
import api.model.Media;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syvefen.util.FileCache;

import java.util.ArrayList;
import java.util.List;

public class CacheEntry {
    public String key;

    public List<Media> media = new ArrayList<Media>();
    public String cursor;
    public String maxId;
    public Location location;

    public CacheEntry(String key) {
        this.key = key;
    }

    static CacheEntry load(Context context, String key) {
        String data = FileCache.readCacheFile(context, key);
        CacheEntry entry;
        try {
            Gson gson = new Gson();
            entry = gson.fromJson(data, CacheEntry.class);
            // A parse that yields no entry, or an entry with no media list, falls back to an empty
            // entry for the key.
            if (entry == null || entry.media == null) {
                entry = new CacheEntry(key);
            } else {
                // Keep at most 15 cached media items
                int size = Math.min(Math.max(0, entry.media.size()), 15);
                // Example: 20 stored items give size 15, so the first 15 are kept and written back
                // to the file.
                entry.media = entry.media.subList(0, size);
                save(context, entry);
            }
        } catch (IllegalStateException | JsonSyntaxException ignored) {
            // Malformed JSON removes the file, so later loads start empty instead of failing
            // again.
            FileCache.deleteCacheFile(context, key);
            entry = new CacheEntry(key);
        }
        return entry;
    }

    static void save(Context context, CacheEntry entry) {
        Gson gson = new Gson();
        String data = gson.toJson(entry);
        FileCache.writeCacheFile(context, entry.key, data);
    }

    public static void clearStored(Context context, String key) {
        FileCache.deleteCacheFile(context, key);
    }

}
