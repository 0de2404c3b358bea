package com.syvefen.glide;

import com.bumptech.glide.i.h;
import com.bumptech.glide.load.b.a.c_2;
import com.bumptech.glide.load.b.k;

/**
 * Wraps a PaletteBitmap; the size and release methods act only on its bitmap, never on the
 * palette.
 */
public class PaletteBitmapResource implements k {
    private PaletteBitmap data;
    private c_2 pool;

    @Override
    public Object b() {
        return getData();
    }

    public PaletteBitmapResource(PaletteBitmap paletteBitmap, c_2 pool) {
        this.data = paletteBitmap;
        this.pool = pool;
    }

    public PaletteBitmap getData() {
        return this.data;
    }

    @Override
    public int c() {
        return h.a(data.bitmap);
    }

    @Override
    public void d() {
        if (!pool.a(data.bitmap)) {
            data.bitmap.recycle();
        }
    }
}
