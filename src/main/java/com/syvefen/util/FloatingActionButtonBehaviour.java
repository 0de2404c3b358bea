/*
 * Moves a FloatingActionsMenu inside a CoordinatorLayout in step with an app bar and a snackbar. A
 * change in either one updates its own stored offset, and each update sets the menu's translation
 * to the sum of both, so a snackbar lift and an app bar slide combine. App bar changes also post
 * the scroll fraction as a FloatEvent on the shared bus.
 */
package com.syvefen.util;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.syvefen.R;
import com.syvefen.event.FloatEvent;

/**
 * Custom behavior for the {@link FloatingActionsMenu}
 *
 */
public class FloatingActionButtonBehaviour extends CoordinatorLayout.Behavior {
    private float menuOffset;
    private float snackbarOffset;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Because of the cast, this behaviour can only be attached to a FloatingActionsMenu.
        return isDependencyView(parent, (FloatingActionsMenu) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateMenuOffset(parent, (FloatingActionsMenu) child, dependency);
    }

    /**
     * Determine whether the provided child view has a dependency on the specified dependency view.
     */
    public boolean isDependencyView(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        return dependency instanceof AppBarLayout || dependency instanceof Snackbar.SnackbarLayout;
    }

    /**
     * Update the child view's offset to match the dependency's collapsing behaviour.
     */
    public boolean updateMenuOffset(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int fabBottomMargin = params.bottomMargin;
            int offset = fabBottomMargin + child.findViewById(R.id.fab_expand_menu_button).getHeight();
            float percentOffset = dependency.getY() / dependency.getHeight();
            // For example, a bottom margin of 16 and a 56 px button give an offset of 72; an app
            // bar 200 high at y -100 gives a fraction of -0.5, so the menu moves down by 36.
            menuOffset = -offset * percentOffset;

            // send the event
            BusProvider.getBus().post((new FloatEvent(percentOffset)));
        } else if (dependency instanceof Snackbar.SnackbarLayout) {
            // Snackbars narrower than the screen are ignored
            if (!isBelowScreenWidth(dependency)) {
                // Capped at 0 so the menu only moves up: a fully shown 48 px snackbar gives -48,
                // and one translated down by its full height gives 0.
                snackbarOffset = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
            }
        }
        final float translationY = snackbarOffset + menuOffset;
        child.setTranslationY(translationY);
        return true;
    }

    private boolean isBelowScreenWidth(View view) {
        DisplayMetrics display = view.getContext().getResources().getDisplayMetrics();
        return view.getWidth() < display.widthPixels ? true : false;
    }

    public float getMenuOffset() {
        return menuOffset;
    }

    /**
     * Without a call here, the snackbar part keeps its last value until the next snackbar change.
     */
    public void setSnackbarOffset(float snackbarOffset) {
        this.snackbarOffset = snackbarOffset;
    }
}
