/*
 * Turns a decoded Bitmap resource into a PaletteBitmap resource, computing a color palette from
 * the bitmap first unless that is turned off. The result carries Glide's shared bitmap pool, so
 * the bitmap goes back there when the resource is released.
 */
package com.syvefen.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.Resource;

public class PaletteBitmapTranscoder implements com.bumptech.glide.load.resource.transcode.ResourceTranscoder<Bitmap, PaletteBitmap> {
    private final BitmapPool bitmapPool;
    private final boolean usePalette;

    public PaletteBitmapTranscoder(Context context) {
        // Palette generation stays on unless the two-argument constructor turns it off.
        this(context, true);
    }

    public PaletteBitmapTranscoder(Context context, boolean usePalette) {
        bitmapPool = Glide.get(context).getBitmapPool();
        this.usePalette = usePalette;
    }

    @Override
    public Resource<PaletteBitmap> transcode(Resource<Bitmap> resource) {
        Palette palette = null;
        if (usePalette) {
            // The palette is generated synchronously from the decoded bitmap. When generation is
            // disabled the palette stays null, so readers must check it.
            palette = Palette.from(resource.get()).generate();
        }
        PaletteBitmap paletteBitmap = new PaletteBitmap(resource.get(), palette);
        return new PaletteBitmapResource(paletteBitmap, bitmapPool);
    }

    @Override
    public String getId() {
        return "palette()";
    }
}
