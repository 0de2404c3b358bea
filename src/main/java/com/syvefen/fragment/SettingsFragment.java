/*
 * Builds the settings screen from the XML preference resource, then removes or rewires individual
 * preferences depending on the feed layout, OS level, theme and premium state. onCreateView places
 * the framework's preference list inside a layout with its own toolbar, whose navigation button
 * posts a PauseEvent on the bus. While resumed, the fragment listens to the default shared
 * preferences. A theme change then recreates the activity, and a navigation-bar color change is
 * applied at once.
 */
package com.syvefen.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvefen.R;
import com.syvefen.activity.AboutActivity;
import com.syvefen.event.BooleanEvent;
import com.syvefen.event.PauseEvent;
import com.syvefen.dialog.ApiRemovedDialog;
import com.syvefen.dialog.PremiumInfoDialog;
import com.syvefen.notification.NotificationStarter;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.BusProvider;
import com.syvefen.util.ThemeUtils;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be loaded first, because every findPreference call below looks up keys
        // defined in it.
        addPreferencesFromResource(R.xml.settings);

        Preference aboutPreference = findPreference(getString(R.string.pref_about_key));
        aboutPreference.setTitle(getString(R.string.about) + " " + getString(R.string.app_name));
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), AboutActivity.class));

                // Returning false reports the click as not handled, but the activity launch above
                // has already happened.
                return false;
            }
        });

        // The full-width-cards option only matters for a single-column feed, so any other layout
        // removes it from the feed category.
        if (!AppPreferences.isSingleColumnFeed(getActivity())) {
            PreferenceCategory feedCategory = (PreferenceCategory) findPreference(getString(R.string.pref_feed_key));
            feedCategory.removePreference(findPreference(getString(R.string.pref_full_width_cards_key)));
        }

        if (isPremium()) {
            Preference themePreference = findPreference(getString(R.string.pref_theme_key));
            // Appends a premium marker to the title from the XML, so a title "Theme" becomes
            // "Theme (Premium)".
            themePreference.setTitle(themePreference.getTitle() + " (Premium)");
            themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    PremiumInfoDialog.createForFeature(getString(R.string.premium_feature_theme))
                            .show(getFragmentManager(), "premium_info");

                    // Returning false rejects the new value, so the stored theme stays as it was
                    // and only the info dialog appears.
                    return false;
                }
            });
        }

        findPreference(getString(R.string.pref_notification_interval_key))
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The notification starter is restarted on every interval change;
                        // returning true lets the preference store the new interval.
                        NotificationStarter.restart(getActivity());

                        return true;
                    }
                });

        findPreference(getString(R.string.pref_notifications_key)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Toggling notifications is refused every time: the dialog is shown, and returning
                // false keeps the stored value unchanged.
                ApiRemovedDialog.create().show(getFragmentManager(), null);
                return false;
            }
        });

        final Preference coloredNavigationBarPreference = findPreference(getString(R.string.pref_colored_navigation_bar_key));
        // The colored navigation bar option is dropped below API 21 and under the dark theme; it
        // can be marked as premium only in the remaining cases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || AppPreferences.isDarkTheme(getActivity())) {
            PreferenceCategory appearanceCategory = (PreferenceCategory) findPreference(getString(R.string.pref_appearance_key));
            appearanceCategory.removePreference(coloredNavigationBarPreference);
        } else if (isPremium()) {
            coloredNavigationBarPreference.setTitle(coloredNavigationBarPreference.getTitle() + " (Premium)");
            coloredNavigationBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    PremiumInfoDialog.createForFeature(getString(R.string.premium_feature_colored_navigation_bar))
                            .show(getFragmentManager(), "premium_info");

                    // As with the theme, false rejects the toggle, so the setting keeps its stored
                    // value.
                    return false;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the preference list view, which is then moved into this fragment's
        // own layout next to a toolbar.
        View preferenceView = super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        FrameLayout fragmentContainer = (FrameLayout) rootView.findViewById(R.id.fragment_container);
        if (preferenceView != null) {
            // Gives the list an opaque background in the window-background color, resolved from
            // the theme of the container's context.
            preferenceView.setBackgroundColor(ThemeUtils.resolveThemeAttribute(container.getContext(), android.R.attr.windowBackground));
            fragmentContainer.addView(preferenceView);
        }

        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        Drawable drawerDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getActivity(), R.drawable.ic_drawer));
        // The drawer icon is tinted with the accent color only under the light theme; mutate()
        // keeps the tint from reaching other users of the same drawable.
        if (AppPreferences.isLightTheme(getActivity())) DrawableCompat.setTint(drawerDrawable.mutate(), ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.colorAccent));
        toolbar.setNavigationIcon(drawerDrawable);
        toolbar.setTitle(R.string.settings);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation button opens nothing itself; it only posts a PauseEvent on the
                // shared bus for its subscribers.
                BusProvider.getBus().post(new PauseEvent());
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts BooleanEvent(false) on every resume, before preference changes are listened to.
        BusProvider.getBus().post(new BooleanEvent(false));
        // This registration is paired with the unregistration in onPause, so changes are handled
        // only while the screen is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A theme change needs the whole activity recreated to apply the new theme, while the
        // navigation bar color can be applied in place.
        if (key.equals(getString(R.string.pref_theme_key))) {
            getActivity().recreate();
        } else if (key.equals(getString(R.string.pref_colored_navigation_bar_key))) {
            ThemeUtils.applyNavigationBarColor(getActivity());
        }
    }

    private boolean isPremium() {
        return "paid".equals("free");
    }
}
