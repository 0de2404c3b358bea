package com.syvefen.databinding;

import android.a.g;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syvefen.R;

/**
 * Binding for fragment_activity_following. The root layout is at index 0, and the swipe refresh,
 * recycler and loading bar are at indexes 1 to 3.
 */
public class FragmentActivityFollowingBinding extends g {

    private static final g.b_2 sIncludes = null;

    private static final SparseIntArray sViewsWithIds;

    static {
        // These numbers index the bindings array. The count of 4 passed below must stay above the
        // highest index.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.swipe_refresh_layout, 1);
        sViewsWithIds.put(R.id.recycler_view, 2);
        sViewsWithIds.put(R.id.loading, 3);
    }

    public final RecyclerView recyclerView;

    public final SwipeRefreshLayout swipeRefresh;

    private final LinearLayout rootLayout;

    public final ProgressBar loadingBar;

    private long mDirtyFlags = -1;

    public FragmentActivityFollowingBinding(android.a.d component,
            View view) {
        super(component, view, 0);
        final Object[] bindings = a(component, view, 4, sIncludes, sViewsWithIds);
        this.loadingBar = (ProgressBar) bindings[3];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.recyclerView = (RecyclerView) bindings[2];
        this.swipeRefresh = (SwipeRefreshLayout) bindings[1];
        a(view);
        markAllDirty();
    }

    /**
     * Any nonzero flag counts as pending in c().
     */
    public void markAllDirty() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        e();
    }

    @Override
    public boolean c() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected void b() {
        // Only clears the flags, and nothing is applied from them.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    /**
     * Throws unless the view's tag is exactly this layout's string.
     */
    public static FragmentActivityFollowingBinding bind(View view, android.a.d bindingComponent) {
        if (!"layout/fragment_activity_following_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
            }
        return new FragmentActivityFollowingBinding(bindingComponent, view);
    }
}
