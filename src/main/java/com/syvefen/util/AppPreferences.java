/*
 * Reads and writes user settings in the default shared preferences, taking each key and default
 * value from app resources. Some answers also depend on a resource value alone, such as the column
 * count, or on another setting. The theme choice, for example, gates the colored navigation bar
 * and drives getThemeStyle, which maps a base style to its dark or light variant.
 */
package com.syvefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvefen.R;

public class AppPreferences {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isDoubleTapToLikeEnabled(Context context) {
        return getPreferences(context).getBoolean(
                context.getString(R.string.pref_double_tap_to_like_key),
                context.getResources().getBoolean(R.bool.pref_double_tap_to_like_default));
    }

    public static boolean isColoredNavigationBarEnabled(Context context) {
        // The dark theme always disables the colored bar, whatever the stored setting says.
        if ("paid".equals("free") || isDarkTheme(context))
            return false;

        return getPreferences(context).getBoolean(
                context.getString(R.string.pref_colored_navigation_bar_key),
                context.getResources().getBoolean(R.bool.pref_colored_navigation_bar_default));
    }

    public static boolean isSingleColumnFeed(Context context) {
        // Decided only by the resource value; no stored setting affects it.
        int columns = context.getResources().getInteger(R.integer.feed_columns);
        return columns == 1;
    }

    public static boolean isFullWidthCards(Context context) {
        // Full-width cards need both a single-column layout and the stored flag, so on
        // multi-column layouts the flag is ignored.
        return isSingleColumnFeed(context) && getPreferences(context).getBoolean(
                context.getString(R.string.pref_full_width_cards_key),
                context.getResources().getBoolean(R.bool.pref_full_width_cards_default));
    }

    public static boolean isFeedDisplayModeEnabled(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_feed_display_mode),
                context.getResources().getBoolean(R.bool.pref_feed_display_mode_default));
    }

    /**
     * Writes the same key that isFeedDisplayModeEnabled reads, storing listType as given.
     */
    public static void setFeedDisplayMode(Context context, boolean listType) {
        getPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_feed_display_mode), listType)
                .apply();
    }

    public static boolean areNotificationsEnabled(Context context) {
        return getPreferences(context).getBoolean(
                context.getString(R.string.pref_notifications_key),
                context.getResources().getBoolean(R.bool.pref_notifications_enabled));
    }

    public static void setNotificationsEnabled(Context context, boolean enabled) {
        getPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_notifications_key), enabled)
                .apply();
    }

    /**
     * Stored as a string of minutes and returned in milliseconds: "15" becomes 15 * 1000 * 60 =
     * 900000. A non-numeric string makes Integer.valueOf throw NumberFormatException, and values
     * above 35791 minutes overflow int.
     */
    public static int getNotificationInterval(Context context) {
        String interval = getPreferences(context).getString(
                context.getString(R.string.pref_notification_interval_key),
                context.getResources().getString(R.string.pref_notification_interval_default));
        return Integer.valueOf(interval) * 1000 * 60;
    }

    /**
     * Dark is checked before light, so only one mapping applies. The three known base styles map
     * to their matching variant, and any other id maps to the plain dark or light style. The id
     * comes back unchanged when neither theme is chosen.
     */
    public static int getThemeStyle(Context context, int themeId) {
        if (isDarkTheme(context)) {
            switch (themeId) {
                case R.style.Theme_Instagram_TransparentStatusBar:
                    return R.style.Theme_Instagram_Dark_TransparentStatusBar;

                case R.style.Theme_Instagram_TranslucentStatusBar:
                    return R.style.Theme_Instagram_Dark_TranslucentStatusBar;

                case R.style.Theme_Instagram_Drawer:
                    return R.style.Theme_Instagram_Dark_Drawer;
            }
            return R.style.Theme_Instagram_Dark;
        } else if (isLightTheme(context)) {
            switch (themeId) {
                case R.style.Theme_Instagram_TransparentStatusBar:
                    return R.style.Theme_Instagram_Light_TransparentStatusBar;

                case R.style.Theme_Instagram_TranslucentStatusBar:
                    return R.style.Theme_Instagram_Light_TranslucentStatusBar;

                case R.style.Theme_Instagram_Drawer:
                    return R.style.Theme_Instagram_Light_Drawer;
            }
            return R.style.Theme_Instagram_Light;
        }
        return themeId;
    }

    /**
     * Both theme checks compare the stored value with resource strings, so a stored value matching
     * neither counts as neither dark nor light.
     */
    public static boolean isDarkTheme(Context context) {
        String theme = getPreferences(context).getString(
                context.getString(R.string.pref_theme_key),
                context.getString(R.string.pref_theme_default));
        return context.getString(R.string.pref_theme_dark).equals(theme);
    }

    public static boolean isLightTheme(Context context) {
        String theme = getPreferences(context).getString(
                context.getString(R.string.pref_theme_key),
                context.getString(R.string.pref_theme_default));
        return context.getString(R.string.pref_theme_light).equals(theme);
    }

}
