/*
 * Reads the user's display and gesture settings from the default shared preferences. Preference
 * keys and defaults come from string, bool and integer resources, so a missing preference falls
 * back to the resource default. Some settings are gated by build or layout resources or by the
 * theme choice, and getTheme maps base theme IDs to their dark versions.
 */
package com.syvefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvefen.R;

public class Settings {
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isDoubleTapToLikeEnabled(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_double_tap_to_like_key), context.getResources().getBoolean(R.bool.pref_double_tap_to_like_default));
    }

    public static boolean isColoredNavigationBarEnabled(Context context) {
        // Free builds and the dark theme force this off, and in those cases the stored preference
        // is not even read.
        boolean enabled = !context.getResources().getBoolean(R.bool.free) && !isDarkTheme(context);
        if (enabled) {
            enabled = getPreferences(context).getBoolean(context.getString(R.string.pref_colored_navigation_bar_key), context.getResources().getBoolean(R.bool.pref_colored_navigation_bar_default));
        }
        return enabled;
    }

    public static boolean canUseWideCards(Context context) {
        // Wide cards depend on a resource that can vary by screen configuration, and they are
        // allowed only when the feed uses exactly one column.
        return context.getResources().getInteger(R.integer.feed_columns) == 1;
    }

    public static boolean isWideCardsEnabled(Context context) {
        // Both conditions must hold, so a stored true preference is ignored on layouts with more
        // than one column.
        return canUseWideCards(context) && getPreferences(context).getBoolean(context.getString(R.string.pref_wide_cards_key), context.getResources().getBoolean(R.bool.pref_wide_cards_default));
    }

    /**
     * In the light theme the given ID is returned unchanged. In the dark theme the three known
     * variants map to their dark counterparts, and any other ID becomes the plain dark theme.
     */
    public static int getTheme(Context context, int id) {
        if (isDarkTheme(context)) {
            switch (id) {
                case R.style.Theme_Instagram_TransparentStatusBar:
                    id = R.style.Theme_Instagram_Dark_TransparentStatusBar;
                    break;
                case R.style.Theme_Instagram_TranslucentStatusBar:
                    id = R.style.Theme_Instagram_Dark_TranslucentStatusBar;
                    break;
                case R.style.Theme_Instagram_Drawer:
                    id = R.style.Theme_Instagram_Dark_Drawer;
                    break;
                default:
                    id = R.style.Theme_Instagram_Dark;
                    break;
            }
        }
        return id;
    }

    public static boolean isDarkTheme(Context context) {
        // An unset preference defaults to the light value, so only an explicit dark choice returns
        // true.
        String theme = getPreferences(context).getString(context.getString(R.string.pref_theme_key), context.getString(R.string.pref_theme_light));
        return context.getString(R.string.pref_theme_dark).equals(theme);
    }
}
