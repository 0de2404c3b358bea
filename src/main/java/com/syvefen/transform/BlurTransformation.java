/*
 * Darkens a bitmap and then blurs it with RenderScript's intrinsic blur, returning a new bitmap
 * the same size as the input. The requested output size is not used.
 */
package com.syvefen.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class BlurTransformation extends BitmapTransformation {
    private Context context;

    public BlurTransformation(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap scaled, int outWidth, int outHeight) {
        // A new ARGB_8888 bitmap is made rather than taken from the pool. Its format matches the
        // U8_4 element the blur script works on.
        Bitmap result = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // The lighting filter multiplies each color channel by the complement of the mask and adds
        // nothing. As a result, the copy drawn into result is darker than the source.
        ColorFilter cf = new LightingColorFilter(~0x004c4c4c, 0x00000000);
        paint.setColorFilter(cf);
        canvas.drawBitmap(scaled, 0, 0, paint);

        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, result);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // ScriptIntrinsicBlur accepts radii above 0 up to 25. Its output is written back into
        // result.
        script.setRadius(8.f);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(result);
        // The context, allocations and script are made for this call alone, so they are released.
        script.destroy();
        output.destroy();
        input.destroy();
        rs.destroy();

        return result;
    }

    @Override
    public String getId() {
        return "blurred()";
    }
}
