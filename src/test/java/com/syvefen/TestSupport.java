package com.syvefen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import api.LoginActivity;
import api.PrivateApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: the replacement service, logging in through the login screen, waiting
 * for replies on the main looper and finding views by their text.
 */
public class TestSupport {

    /**
     * Reseeds the replacement service (started before any test by ServiceListener).
     */
    public static ReplacementServer freshServer() {
        ReplacementServer server = ReplacementServer.shared();
        server.reset();
        return server;
    }

    public static void logIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        for (int i = 0; i < 500 && !PrivateApi.with(RuntimeEnvironment.getApplication()).isLoggedIn(); i++) {
            idle();
        }
        assertTrue("not logged in", PrivateApi.with(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    /**
     * Runs what the main looper has, then gives the network threads a moment.
     */
    public static void idle() {
        shadowOf(getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lays the view out on a phone-sized screen, so lists create their rows.
     */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * The first text view under root whose text is exactly this text, or null.
     */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
