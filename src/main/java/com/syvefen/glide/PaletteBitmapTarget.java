/*
 * Loads a PaletteBitmap into an ImageView by showing its bitmap; the palette is not used here.
 */
package com.syvefen.glide;

import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;

public class PaletteBitmapTarget extends ImageViewTarget<PaletteBitmap> {
    public PaletteBitmapTarget(ImageView view) {
        super(view);
    }

    @Override
    protected void setResource(PaletteBitmap resource) {
        view.setImageBitmap(resource.bitmap);
    }
}
