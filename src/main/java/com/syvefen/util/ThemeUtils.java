/*
 * Resolves theme attributes and applies theme-aware colors to the window's navigation bar and to
 * snackbars. Colors resolve against the context's current theme. Which color is used follows the
 * stored theme and navigation-bar settings read through AppPreferences.
 */
package com.syvefen.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.syvefen.R;

public class ThemeUtils {

    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue tv = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, tv, true);
        // Returns the raw data word, which for a color attribute is the color itself.
        return tv.data;
    }

    public static int resolveThemeAttributeResId(Context context, int attr) {
        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(new int[]{ attr });
        int resId = typedArray.getResourceId(0, 0);
        // The TypedArray is recycled after reading. The result is 0 when the attribute has no
        // resource.
        typedArray.recycle();
        return resId;
    }

    public static void applyNavigationBarColor(Activity activity) {
        // Passing 0 selects the theme's colorPrimaryDark.
        setNavigationBarColor(activity, 0);
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        // The navigation bar color can only be set from Lollipop on; earlier versions are left
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (AppPreferences.isColoredNavigationBarEnabled(activity)) {
                // 0 means "use the theme color", so fully transparent black cannot be requested
                // directly.
                if (color == 0)
                    color = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimaryDark);
                activity.getWindow().setNavigationBarColor(color);
            } else {
                // When coloring is disabled, including under the dark theme, the bar is black and
                // the color argument is ignored.
                int black = activity.getResources().getColor(android.R.color.black);
                activity.getWindow().setNavigationBarColor(black);
            }
        }
    }

    public static void styleSnackbar(Snackbar snackbar) {
        // The light theme gets a light background, dark text and the primary color for the action;
        // other themes only change the action text color.
        if (AppPreferences.isLightTheme(snackbar.getView().getContext())) {
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundResource(R.color.image_background);
            TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            // The text view is looked up by the design library's id and skipped if absent.
            if (tv != null)
                tv.setTextColor(Color.parseColor("#333333"));
            int primary = ThemeUtils.resolveThemeAttribute(snackbar.getView().getContext(), R.attr.colorPrimary);
            snackbar.setActionTextColor(primary);
        } else {
            int color = ContextCompat.getColor(snackbar.getView().getContext(), R.color.blue_light);
            snackbar.setActionTextColor(color);
        }
    }

}
