/*
 * Feeds ReceiverActivity VIEW intents whose URI is the local test server's URL plus a path, and
 * checks which activity it starts next. A post path opens that post's detail and a user path opens
 * that profile. An unknown user or any other path opens the main screen. A logged-out session only
 * gets the login screen. waitForNextActivity polls the application's shadow, so it sees activities
 * started from any context.
 */
package com.syvefen.activity;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import api.LoginActivity;
import api.model.Media;
import api.model.User;

import com.google.gson.Gson;
import com.syvefen.MainActivity;
import com.syvefen.R;
import com.syvefen.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiverActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // No login happens here; each test logs in itself, which lets one test run logged out.
        TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void postLinkOpensThePost() {
        TestSupport.logIn("bob", "builder22");
        ReceiverActivity activity = open("p/C2T/");

        Intent next = waitForNextActivity();
        assertEquals(MediumDetailActivity.class.getName(), next.getComponent().getClassName());
        // The medium extra is JSON; its id and caption identify the post the path named.
        Media media = new Gson().fromJson(next.getStringExtra("medium"), Media.class);
        assertEquals("101_1", media.id);
        assertTrue(media.caption.text.startsWith("Tea in the rose garden"));
        // After handing off, the receiver finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userLinkOpensTheProfileAnUnknownUserOrOtherLinkTheMainScreen() {
        TestSupport.logIn("bob", "builder22");
        open("_u/alice");
        Intent next = waitForNextActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", new Gson().fromJson(next.getStringExtra("user"), User.class).username);

        // A trailing slash, a query string and a fragment still resolve to the same user.
        open("_u/alice/?utm_source=share#top");
        assertEquals("alice", new Gson().fromJson(waitForNextActivity().getStringExtra("user"), User.class).username);

        open("_u/nobody");
        next = waitForNextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // An unknown user falls back to the main screen, with a user-not-found toast.
        assertEquals(app.getString(R.string.error_user_not_found), ShadowToast.getTextOfLatestToast());

        open("explore");
        assertEquals(MainActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutLinkOnlyAsksToLogIn() {
        ReceiverActivity activity = open("p/C2T/");

        // Read once and directly: the login screen must already have been started, with no idle
        // step in between.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Fifty idle steps give any delayed start the chance to appear; none may appear, and the
        // receiver must stay open.
        for (int i = 0; i < 50; i++) {
            TestSupport.idle();
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    private ReceiverActivity open(String path) {
        // The path is appended directly to the server URL, so it is written without a leading
        // slash.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ReplacementServer.shared().url() + path));
        return Robolectric.buildActivity(ReceiverActivity.class, intent).setup().get();
    }

    /**
     * Returns null if nothing starts within 500 idle steps; the callers then fail with a
     * NullPointerException.
     */
    private Intent waitForNextActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        for (int i = 0; i < 500 && next == null; i++) {
            TestSupport.idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }
}
