package com.syvefen.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import api.LoginActivity;
import api.PrivateApi;

import com.syvefen.R;
import com.syvefen.search.TagSearchFragment;
import com.syvefen.search.UserSearchFragment;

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
public class SearchActivityTest {

    @Before
    public void setUp() {
        ReplacementServer.shared().reset();
        logIn("alice", "wonderland1");
    }

    @Test
    public void searchShowsMatchingUsersAndTagsAndATagOpensItsFeed() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView users = results(activity, TagSearchFragment.class);
        RecyclerView tags = results(activity, UserSearchFragment.class);

        EditText input = (EditText) activity.findViewById(R.id.search_input);
        input.setText("b");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < 500 && (rowWith(users, "bob") == null || rowWith(tags, "#build") == null); i++) {
            idle();
        }

        assertTrue(rowWith(users, "bob") != null);
        assertTrue(rowWith(users, "alice") == null);
        assertTrue(rowWith(tags, "#tea") == null);

        rowWith(tags, "#build").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("TAG").contains("\"build\""));
    }

    private static RecyclerView results(SearchActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (RecyclerView) fragment.getView().findViewById(R.id.fragment_search_results);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The list row holding a text view with exactly this text, or null.
     */
    private static View rowWith(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static void logIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        for (int i = 0; i < 500 && !PrivateApi.with(RuntimeEnvironment.getApplication()).isLoggedIn(); i++) {
            idle();
        }
        assertTrue("not logged in", PrivateApi.with(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
