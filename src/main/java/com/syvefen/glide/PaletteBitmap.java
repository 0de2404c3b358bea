package com.syvefen.glide;

import android.graphics.Bitmap;
import android.support.v7.e.b_2;

/**
 * Pairs a bitmap with a palette value; the palette is null when PaletteBitmapTranscoder runs with
 * usePalette false.
 */
public class PaletteBitmap {
    public final Bitmap bitmap;
    public final b_2 palette;

    public PaletteBitmap(Bitmap bitmap, b_2 palette) {
        this.bitmap = bitmap;
        this.palette = palette;
    }
}
