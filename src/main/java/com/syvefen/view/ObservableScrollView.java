/*
 * Passes each scroll change of a ScrollView to one optional listener, giving only the new left and
 * top offsets after the base class has updated its state.
 */
package com.syvefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll changes to a listener.
 */
public class ObservableScrollView extends ScrollView {
    public interface ScrollListener {
        void onScrollChanged(int l, int t);
    }

    /**
     * Holds one listener at a time: a later setScrollListener replaces it, and null stops the
     * reports.
     */
    private ScrollListener scrollListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t);
        }
    }
}
