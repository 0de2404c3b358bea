/*
 * Gives a view a circular outline for shadows or clipping, sized from the view's height so that
 * square views get a full circle.
 */
package com.syvefen.util;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CircleOutlineProvider extends ViewOutlineProvider {
    @Override
    public void getOutline(View view, Outline outline) {
        int height = view.getHeight();
        // Width is ignored: the oval is height by height from the top-left corner, so a wider view
        // gets its circle at the left edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            outline.setOval(0, 0, height, height);
    }
}
