package com.syvefen.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int spanCount;

    public GridSpacingDecoration(int spanCount) {
        spacing = MiscUtils.dpToPx(2);
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Adds 2dp spacing between grid items: inner item width = (parent width - spacing * (spanCount - 1)) / spanCount
        // and item width = parent width / spanCount
        final int innerItemWidth = (int) ((float) (parent.getWidth() - spacing * (spanCount - 1)) / spanCount);
        final int margin = parent.getWidth() / spanCount - innerItemWidth;
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

        // Top margin
        if (position < spanCount) {
            outRect.top = 0;
        } else {
            outRect.top = spacing;
        }
        // margin
        if (position % spanCount == 0) {
            outRect.left = 0;
            outRect.right = margin;
        } else if ((position + 1) % spanCount == 0) {
            outRect.right = 0;
            outRect.left = margin;
        } else if (position % spanCount == 1) {
            // The item after a row start, known by its position, so any layout order gives it the
            // same offsets.
            outRect.left = spacing - margin;
            if ((position + 2) % spanCount == 0) {
                outRect.right = spacing - margin;
            } else {
                outRect.right = spacing / 2;
            }
        } else if ((position + 2) % spanCount == 0) {
            outRect.left = spacing / 2;
            outRect.right = spacing - margin;
        } else {
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
        }
        // Bottom margin
        outRect.bottom = 0;
    }
}
