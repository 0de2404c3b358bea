/*
 * Pairs a decoded bitmap with its color palette so both travel together through the image loading
 * pipeline.
 */
package com.syvefen.glide;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

public class PaletteBitmap {
    public final Bitmap bitmap;
    public final Palette palette;

    public PaletteBitmap(Bitmap bitmap, Palette palette) {
        this.bitmap = bitmap;
        this.palette = palette;
    }
}
