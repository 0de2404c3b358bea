/*
 * Asks a listener for more items when a RecyclerView's scroll state changes and the first visible
 * position is within five items of the end. A loading flag blocks further requests until the item
 * count grows past the last seen count, or until setLoading(false) is called. Linear and
 * staggered-grid layout managers are handled; any other manager reports position zero.
 */
package com.syvefen.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EndlessScrollListener extends RecyclerView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private RecyclerView.LayoutManager layoutManager;

    private int previousItemCount = 0;
    /**
     * Starts true, so nothing is requested until the first item count above zero has been seen.
     */
    private boolean loading = true;
    private int visibleThreshold = 5;
    private int firstVisibleItem = 0;
    private long previousTime = 0;
    private double scrollSpeed = 0;
    private OnLoadMoreListener listener;
    private long currentTimeMillis, timeDelta;

    public EndlessScrollListener(RecyclerView.LayoutManager layoutManager, OnLoadMoreListener listener) {
        this.layoutManager = layoutManager;
        this.listener = listener;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView rv, int newState) {
        super.onScrollStateChanged(rv, newState);

        int visibleItemCount = layoutManager.getChildCount();
        int itemCount = layoutManager.getItemCount();

        int _firstVisibleItem = 0;

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            // Staggered grids report one first position per span, and the smallest one is used as
            // the list's first visible item.
            int[] firstVisibleItems = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
            List<Integer> list = new ArrayList<>();
            for (int i : firstVisibleItems)
                list.add(i);
            _firstVisibleItem = Collections.min(list);
        } else if (layoutManager instanceof LinearLayoutManager)
            _firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

        // Speed is updated only when the first visible position changes, as changes per second
        // from the time since the last change: 250 ms gives 1000 / 250 = 4. A zero gap gives
        // infinity, because the math is done in double.
        if (firstVisibleItem != _firstVisibleItem) {
            currentTimeMillis = System.currentTimeMillis();
            timeDelta = currentTimeMillis - previousTime;
            scrollSpeed = ((1.0 / timeDelta) * 1000);
            firstVisibleItem = _firstVisibleItem;
            previousTime = currentTimeMillis;
        }

        // A larger item count means the previous load has arrived, so requests are unblocked.
        if (loading && itemCount > previousItemCount) {
            loading = false;
            previousItemCount = itemCount;
        }

        // Example: 40 items, 8 attached children and first visible position 30 give 40 - 8 = 32 <=
        // 35, so a load is requested.
        if (!loading && (itemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            loading = true;
            listener.onLoadMore();
        }
    }

    /**
     * Sets the block directly; clearing it allows a request on the next state change even if the
     * count has not grown.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

}
