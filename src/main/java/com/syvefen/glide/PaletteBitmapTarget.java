package com.syvefen.glide;

import android.widget.ImageView;

import com.bumptech.glide.g.b.e;

/**
 * Shows only the bitmap of a PaletteBitmap; the palette is not used here.
 */
public class PaletteBitmapTarget extends e<PaletteBitmap> {
    public PaletteBitmapTarget(ImageView view) {
        super(view);
    }

    @Override
    protected void a(PaletteBitmap resource) {
        a.setImageBitmap(resource.bitmap);
    }
}
