/*
 * Crops a bitmap to a circle by painting it through a shader inside a circle on a canvas of the
 * same size. A pooled bitmap is reused when one fits.
 */
package com.syvefen.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CircleTransformation extends BitmapTransformation {
    public CircleTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap scaled, int outWidth, int outHeight) {
        int width = scaled.getWidth();
        int height = scaled.getHeight();
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // The circle's diameter is the width, so a 100x100 input gives a circle centered at (50,
        // 50) with radius 50.
        int radius = width / 2;

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // CLAMP repeats edge pixels wherever the circle reaches past the source.
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(radius, radius, width / 2, paint);

        return result;
    }

    @Override
    public String getId() {
        return "rounded()";
    }
}
