/*
 * Passes each scroll change of a HorizontalScrollView to one optional listener, after the base
 * class has handled it. Only the new left and top offsets reach the listener; the old ones are
 * dropped.
 */
package com.syvefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports its scroll changes to a listener.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {
    public interface ScrollListener {
        void onHorizontalScrollChanged(int l, int t);
    }

    private ScrollListener scrollListener;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener, the change is handled by the base class alone.
        if (scrollListener != null) {
            scrollListener.onHorizontalScrollChanged(l, t);
        }
    }
}
