package com.syvefen.view;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import api.LoginActivity;
import api.model.User;

import com.syvefen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FollowButtonTest {

    private Application app;

    @Before
    public void setUp() {
        ReplacementServer.shared().reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void tapUnfollowsAndFollowsOnTheService() {
        // alice follows bob in the seed data
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("wonderland1");
        login.findViewById(R.id.login).performClick();
        for (int i = 0; i < 500 && !login.isFinishing(); i++) {
            idle();
        }
        assertTrue(login.isFinishing());

        FollowButton own = new FollowButton(app, null);
        own.setUser(user(1));
        assertEquals(View.GONE, own.getVisibility());

        FollowButton button = new FollowButton(app, null);
        button.setUser(user(2));
        awaitText(button, R.string.following);

        button.performClick();
        awaitText(button, R.string.follow);
        FollowButton reloaded = new FollowButton(app, null);
        reloaded.setUser(user(2));
        awaitText(reloaded, R.string.follow);

        button.performClick();
        awaitText(button, R.string.following);
    }

    private static User user(long pk) {
        User user = new User();
        user.pk = pk;
        return user;
    }

    private void awaitText(FollowButton button, int text) {
        for (int i = 0; i < 500 && !(button.isEnabled() && app.getString(text).equals(button.getText().toString())); i++) {
            idle();
        }
        assertEquals(app.getString(text), button.getText().toString());
        assertTrue(button.isEnabled());
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
