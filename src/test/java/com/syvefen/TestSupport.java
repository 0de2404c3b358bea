package com.syvefen;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import api.LoginActivity;
import api.PrivateApi;
import api.model.Tag;
import api.model.User;

import com.google.gson.Gson;
import com.syvefen.activity.TagActivity;
import com.syvefen.dialog.ApiWarningDialog;
import com.syvefen.fragment.NavDrawerFragment;
import com.syvefen.util.BusProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;

import java.time.Duration;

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
     * Starts MainActivity and picks a drawer item as the drawer does, with its DrawerSelectedEvent on
     * the bus (1 profile of user, 2 activity, 3 likes, 4 what's hot); returns the section shown.
     */
    public static Fragment openFromDrawer(int type, User user) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        NavDrawerFragment drawer = (NavDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.drawer_container);
        NavDrawerFragment.DrawerSelectedEvent event = drawer.new DrawerSelectedEvent(type);
        event.user = user;
        BusProvider.getBus().post(event);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        return main.getSupportFragmentManager().findFragmentByTag("frag");
    }

    /**
     * Starts MainActivity from the launcher with the API warning already answered, and waits for
     * the feed (log in first) and the drawer header.
     */
    public static MainActivity openMain() {
        ApiWarningDialog.setDontShowAgain(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().visible().get();
        TextView name = (TextView) main.findViewById(R.id.drawer_container).findViewById(R.id.username);
        for (int i = 0; i < 500 && name.length() == 0; i++) {
            idle();
        }
        return main;
    }

    /**
     * Clicks the row holding this view, as a finger on it would: the nearest view with a click
     * listener.
     */
    public static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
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
     * Opens the grid of #name (TagActivity) and waits for its first page.
     */
    public static TagActivity openTagGrid(String name) {
        Tag tag = new Tag();
        tag.name = name;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagActivity.class);
        intent.putExtra("TAG", new Gson().toJson(tag));
        TagActivity grid = Robolectric.buildActivity(TagActivity.class, intent).setup().visible().get();
        for (int i = 0; i < 500 && grid.getCurrentMediaFragment().getMedia().isEmpty(); i++) {
            idle();
        }
        layout(grid.getWindow().getDecorView());
        return grid;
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
