/*
 * Wraps a PaletteBitmap as a Glide resource so the library can size it, hand it out and release
 * it. Only the bitmap counts toward the size, and only the bitmap is given back on release.
 */
package com.syvefen.glide;

import com.bumptech.glide.util.Util;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.Resource;

public class PaletteBitmapResource implements Resource {
    private PaletteBitmap data;
    private BitmapPool pool;

    @Override
    public Object get() {
        return getData();
    }

    public PaletteBitmapResource(PaletteBitmap paletteBitmap, BitmapPool pool) {
        this.data = paletteBitmap;
        this.pool = pool;
    }

    public PaletteBitmap getData() {
        return this.data;
    }

    @Override
    public int getSize() {
        return Util.getBitmapByteSize(data.bitmap);
    }

    @Override
    public void recycle() {
        // The bitmap goes back to the pool for reuse, and it is recycled outright only if the pool
        // refuses it.
        if (!pool.put(data.bitmap)) {
            data.bitmap.recycle();
        }
    }
}
