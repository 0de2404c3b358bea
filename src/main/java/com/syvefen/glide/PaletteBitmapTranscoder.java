package com.syvefen.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.e.b_2;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.b.a.c_2;
import com.bumptech.glide.load.b.k;

/**
 * Transcodes a Bitmap resource into a PaletteBitmapResource, optionally computing a palette from
 * the same bitmap.
 */
public class PaletteBitmapTranscoder implements com.bumptech.glide.load.resource.e.c_2<Bitmap, PaletteBitmap> {
    private final c_2 bitmapPool;
    private final boolean usePalette;

    /**
     * Defaults to computing a palette.
     */
    public PaletteBitmapTranscoder(Context context) {
        this(context, true);
    }

    public PaletteBitmapTranscoder(Context context, boolean usePalette) {
        bitmapPool = g_2.a(context).a();
        this.usePalette = usePalette;
    }

    @Override
    public k<PaletteBitmap> a(k<Bitmap> resource) {
        // Stays null when usePalette is false, so consumers must accept a null palette.
        b_2 palette = null;
        if (usePalette) {
            // The palette is computed synchronously, on the same thread as the transcode call.
            palette = b_2.a(resource.b()).a();
        }
        PaletteBitmap paletteBitmap = new PaletteBitmap(resource.b(), palette);
        // The new resource gets the pool captured at construction and later releases the bitmap
        // through it.
        return new PaletteBitmapResource(paletteBitmap, bitmapPool);
    }

    @Override
    public String a() {
        return "palette()";
    }
}
