/*
 * Checks how CacheManager restores the stored "feed_cache" entry from its file. A saved entry of
 * 20 posts comes back trimmed to its first 15, both in memory and in the file. A file of broken
 * JSON yields an empty entry under the same key, and the file is removed.
 */
package com.syvefen.cache;

import android.app.Application;

import api.model.Media;

import com.google.gson.Gson;
import com.syvefen.util.FileCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The stored feed entry, as CacheManager reads it back when it is not in memory.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheEntryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Empties the cache, so get must read the file this test wrote rather than an entry left
        // in memory by an earlier test.
        CacheManager.getInstance().clearAll(app);
    }

    @Test
    public void loadKeepsTheFirstFifteenPosts() {
        CacheEntry saved = new CacheEntry("feed_cache");
        for (int i = 0; i < 20; i++) {
            Media medium = new Media();
            medium.pk = i;
            saved.media.add(medium);
        }
        CacheEntry.save(app, saved);

        CacheEntry loaded = CacheManager.getInstance().get(app, "feed_cache");

        // Posts were added with pk 0 to 19, so keeping the first 15 leaves pk 0 to 14, and index
        // 14 holds pk 14.
        assertEquals(15, loaded.media.size());
        assertEquals(14, loaded.media.get(14).pk);
        assertEquals(15, new Gson().fromJson(FileCache.readCacheFile(app, "feed_cache"), CacheEntry.class).media.size());
    }

    @Test
    public void malformedFileGivesAnEmptyEntryAndIsDeleted() {
        // The JSON stops inside the first post object, so it cannot be parsed.
        FileCache.writeCacheFile(app, "feed_cache", "{\"key\":\"feed_cache\",\"media\":[{");

        CacheEntry loaded = CacheManager.getInstance().get(app, "feed_cache");

        assertEquals("feed_cache", loaded.key);
        assertTrue(loaded.media.isEmpty());
        assertNull(FileCache.readCacheFile(app, "feed_cache"));
    }
}
