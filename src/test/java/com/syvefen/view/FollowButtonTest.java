/*
 * Runs FollowButton against the replacement server as alice. For pk 1 the button hides itself, and
 * for pk 2 it shows Following. Each tap flips the relationship on the server. A newly made button
 * for pk 2 reads Follow after the first tap, which shows the change was stored on the server and
 * not just in the first button.
 */
package com.syvefen.view;

import android.app.Application;
import android.view.View;

import api.model.User;

import com.syvefen.R;
import com.syvefen.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FollowButtonTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void tapUnfollowsAndFollowsOnTheService() {
        // alice follows bob in the seed data
        TestSupport.logIn("alice", "wonderland1");

        FollowButton own = new FollowButton(app, null);
        own.setUser(user(1));
        // The test expects pk 1 to be the logged-in user, so the button is hidden for this pk.
        assertEquals(View.GONE, own.getVisibility());

        FollowButton button = new FollowButton(app, null);
        button.setUser(user(2));
        awaitText(button, R.string.following);

        button.performClick();
        awaitText(button, R.string.follow);
        // A new button for the same pk holds nothing from the first one, so its label must come
        // from the server.
        FollowButton reloaded = new FollowButton(app, null);
        reloaded.setUser(user(2));
        awaitText(reloaded, R.string.follow);

        button.performClick();
        awaitText(button, R.string.following);
    }

    private static User user(long pk) {
        // Only pk is set, which is all setUser needs here.
        User user = new User();
        user.pk = pk;
        return user;
    }

    private void awaitText(FollowButton button, int text) {
        // Keeps idling, up to 500 rounds, until both the label matches and the button is enabled,
        // so a right label on a still-disabled button is not enough to stop. The asserts then
        // report whichever condition failed.
        for (int i = 0; i < 500 && !(button.isEnabled() && app.getString(text).equals(button.getText().toString())); i++) {
            TestSupport.idle();
        }
        assertEquals(app.getString(text), button.getText().toString());
        assertTrue(button.isEnabled());
    }
}
