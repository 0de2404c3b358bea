/*
 * Data binding for a layout with a swipe-refresh container, a list and a progress bar, giving
 * typed access to those views. The layout has no variables, so binding only tracks a dirty flag:
 * invalidateAll sets it, hasPendingBindings reports it and executeBindings clears it. bind checks
 * the root view's layout tag before building the binding.
 */
package com.syvefen.databinding;

import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syvefen.R;

public class FragmentActivityFollowingBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds;

    static {
        // Maps view ids to slots in the four-slot array that mapBindings returns; slot 0 is the
        // root, which needs no entry.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.swipe_refresh_layout, 1);
        sViewsWithIds.put(R.id.recycler_view, 2);
        sViewsWithIds.put(R.id.loading, 3);
    }

    public final RecyclerView recyclerView;

    public final SwipeRefreshLayout swipeRefresh;

    private final LinearLayout rootLayout;

    public final ProgressBar loadingBar;

    /**
     * Starts at -1, all bits set, so the binding counts as pending even before the constructor
     * runs invalidateAll.
     */
    private long mDirtyFlags = -1;

    public FragmentActivityFollowingBinding(android.databinding.DataBindingComponent component,
            View view) {
        super(component, view, 0);
        final Object[] bindings = mapBindings(component, view, 4, sIncludes, sViewsWithIds);
        this.loadingBar = (ProgressBar) bindings[3];
        this.rootLayout = (LinearLayout) bindings[0];
        // Clears the root's layout tag once it is mapped; setRootTag then tags the view with this
        // binding.
        this.rootLayout.setTag(null);
        this.recyclerView = (RecyclerView) bindings[2];
        this.swipeRefresh = (SwipeRefreshLayout) bindings[1];
        setRootTag(view);
        invalidateAll();
    }

    /**
     * Any nonzero flag counts as pending in hasPendingBindings().
     */
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        // Only resets the flags; with no variables there is nothing to write to the views.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
    public static FragmentActivityFollowingBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // A view inflated from any other layout carries a different tag and makes this throw.
        if (!"layout/fragment_activity_following_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
            }
        return new FragmentActivityFollowingBinding(bindingComponent, view);
    }
}
