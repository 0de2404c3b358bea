/*
 * Opens Settings from the drawer as alice and taps rows by their title text. Each row's effect is
 * checked through AppPreferences, the window, broadcasts or started screens. Choosing a new theme
 * recreates MainActivity; the new instance is found among resumed activities and inspected. The
 * tapRow helpers look the settings fragment up again on every call. list lays out the preference
 * list so that rows exist to be found, and pickLast chooses the last entry of the dialog that
 * opened.
 */
package com.syvefen.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.syvefen.MainActivity;
import com.syvefen.R;
import com.syvefen.TestSupport;
import com.syvefen.activity.AboutActivity;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.ThemeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("alice", "wonderland1");
        main = TestSupport.openMain();
        TestSupport.tap(TestSupport.findText(main.findViewById(R.id.navigation), main.getString(R.string.settings)));
        TestSupport.idle();
    }

    @Test
    public void settingsFromTheDrawerApplyAndNotificationsAreRefused() {
        // Notifications cannot be turned on: a dialog shows the api_removed text and the
        // preference stays off.
        tapRow(R.string.pref_notifications_title);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertTrue(TestSupport.findText(refused.getWindow().getDecorView(), main.getString(R.string.api_removed)) != null);
        assertFalse(AppPreferences.areNotificationsEnabled(main));

        tapRow(R.string.pref_colored_navigation_bar_title);
        // With the coloured bar on, the navigation bar takes the theme's colorPrimaryDark.
        assertEquals(ThemeUtils.resolveThemeAttribute(main, R.attr.colorPrimaryDark), main.getWindow().getNavigationBarColor());
        tapRow(R.string.pref_full_width_cards_title);
        assertTrue(AppPreferences.isFullWidthCards(main));
        // One tap turns it off, so double tap to like starts on.
        tapRow(R.string.pref_double_tap_to_like_title);
        assertFalse(AppPreferences.isDoubleTapToLikeEnabled(main));

        // Earlier broadcasts are cleared so that the last remaining one comes from the interval
        // choice.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        tapRow(R.string.pref_notification_interval_title);
        pickLast();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Choosing an interval broadcasts the start action for the notification service.
        assertEquals("com.syvefen.NOTIFICATION_SERVICE_START", broadcasts.get(broadcasts.size() - 1).getAction());

        // The row title is "About" and the app name joined by a space.
        tapRow(main.getString(R.string.about) + " " + main.getString(R.string.app_name));
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewThemeRecreatesTheScreen() {
        tapRow(R.string.pref_theme_title);
        pickLast();
        TestSupport.idle();

        assertTrue(AppPreferences.isDarkTheme(main));
        // A theme change destroys the old activity and recreates it.
        assertTrue(main.isDestroyed());
        MainActivity recreated = null;
        for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            // Keeps the last resumed MainActivity found, which must be a new instance.
            if (resumed instanceof MainActivity) recreated = (MainActivity) resumed;
        }
        assertNotSame(main, recreated);
        SettingsFragment settings = (SettingsFragment) recreated.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // the dark theme has no coloured navigation bar
        assertNull(TestSupport.findText(list(settings), main.getString(R.string.pref_colored_navigation_bar_title)));
    }

    private void tapRow(int title) {
        tapRow(main.getString(title));
    }

    private void tapRow(String title) {
        // Looked up again on each call, since the fragment can change when the activity is
        // recreated.
        RecyclerView list = list((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        TestSupport.tap(TestSupport.findText(list, title));
        TestSupport.idle();
    }

    private static RecyclerView list(SettingsFragment settings) {
        RecyclerView list = settings.getListView();
        TestSupport.layout(list);
        return list;
    }

    /**
     * Picks the last entry of the list dialog the preference opened.
     */
    private static void pickLast() {
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        TestSupport.layout(entries);
        int last = entries.getCount() - 1;
        // getChildAt(last) relies on the layout having created every row. Position and id are both
        // the last index.
        entries.performItemClick(entries.getChildAt(last), last, last);
        TestSupport.idle();
    }
}
