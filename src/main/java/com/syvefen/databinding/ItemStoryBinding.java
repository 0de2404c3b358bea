/*
 * Data binding for a story card layout with a profile image, text, time and a horizontally
 * scrolling media row, giving typed access to those views. No variables are bound: invalidateAll
 * sets a dirty flag, hasPendingBindings reports it and executeBindings clears it. bind refuses a
 * root view whose layout tag differs.
 */
package com.syvefen.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvefen.R;
import com.syvefen.view.ProfileImageView;

public class ItemStoryBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds;

    static {
        // Ids map to slots 1 to 5 of the six-slot array from mapBindings; slot 0 is the card root,
        // which needs no entry.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.profile_image, 1);
        sViewsWithIds.put(R.id.text, 2);
        sViewsWithIds.put(R.id.time, 3);
        sViewsWithIds.put(R.id.media_scroll_view, 4);
        sViewsWithIds.put(R.id.media, 5);
    }

    private final CardView cardView;

    public final LinearLayout mediaContainer;

    public final HorizontalScrollView mediaScrollView;

    public final ProfileImageView profileImage;

    public final TextView text;

    public final TextView time;

    /**
     * Starts at -1, all bits set, so the binding counts as pending before the constructor calls
     * invalidateAll.
     */
    private long mDirtyFlags = -1;

    public ItemStoryBinding(android.databinding.DataBindingComponent component,
            View view) {
        super(component, view, 0);
        final Object[] bindings = mapBindings(component, view, 6, sIncludes, sViewsWithIds);
        this.cardView = (CardView) bindings[0];
        // Clears the card's layout tag once mapped; setRootTag then tags the view with this
        // binding.
        this.cardView.setTag(null);
        this.mediaContainer = (LinearLayout) bindings[5];
        this.mediaScrollView = (HorizontalScrollView) bindings[4];
        this.profileImage = (ProfileImageView) bindings[1];
        this.text = (TextView) bindings[2];
        this.time = (TextView) bindings[3];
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
    public static ItemStoryBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // A view inflated from any other layout carries a different tag and makes this throw.
        if (!"layout/item_story_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
            }
        return new ItemStoryBinding(bindingComponent, view);
    }
}
