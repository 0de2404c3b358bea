/*
 * Checks the first launch of MainActivity while the API warning is still unanswered. A launcher
 * shortcut extra starts its picker at once, and the drawer is built behind the dialog. Confirming
 * with the box ticked stores the choice and then opens LoginActivity. Cancelling finishes the
 * activity and leaves the choice unstored, even with the box ticked.
 */
package com.syvefen;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import api.LoginActivity;

import com.syvefen.dialog.ApiWarningDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @Test
    public void launcherStartRunsTheShortcutAsksOnceAndOpensLoginWithTheDrawerBuilt() {
        // pick_photo should start an image picker before the warning is answered.
        Intent launcher = launcher().putExtra("shortcut", "pick_photo");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // The picker is the first started activity, so the login screen can only come after the
        // dialog.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertNotNull(TestSupport.findText(activity.findViewById(R.id.navigation), activity.getString(R.string.feed)));

        // The warning is the latest dialog. Its checkbox is found by its label text inside the
        // dialog window.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) TestSupport.findText(dialog.getWindow().getDecorView(), activity.getString(R.string.dont_show_this_again))).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper, so it is run before the assertions.
        TestSupport.idle();

        assertTrue(ApiWarningDialog.isDontShowAgain(activity));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelClosesTheAppAndKeepsAsking() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) TestSupport.findText(dialog.getWindow().getDecorView(), activity.getString(R.string.dont_show_this_again))).setChecked(true);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();

        assertTrue(activity.isFinishing());
        // Ticking the box counts only when confirming, never when cancelling.
        assertFalse(ApiWarningDialog.isDontShowAgain(activity));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
}
