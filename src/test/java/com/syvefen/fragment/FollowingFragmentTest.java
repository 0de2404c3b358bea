/*
 * Checks alice's activity news opened from the drawer. It waits until the list holds items, lays
 * it out, and then taps a user link, an avatar and a post thumbnail. opened waits for each
 * resulting screen and decodes the JSON extra that the screen was handed.
 */
package com.syvefen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import api.model.Media;
import api.model.User;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.TestSupport;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.activity.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FollowingFragmentTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("alice", "wonderland1");
    }

    /**
     * Job: the drawer's Activity item lists the news; a user link or avatar opens that profile and
     * a thumbnail opens the post.
     */
    @Test
    public void newsOpenProfilesAndPosts() {
        // Item 2 of the drawer is the Activity section.
        FollowingFragment news = (FollowingFragment) TestSupport.openFromDrawer(2, null);
        RecyclerView list = (RecyclerView) news.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() == 0; i++) {
            TestSupport.idle();
        }
        // Laying out the list makes its rows available as children, so getChildAt can reach them.
        TestSupport.layout(list);
        Activity main = news.getActivity();

        assertEquals(5, list.getAdapter().getItemCount());
        TextView text = (TextView) list.getChildAt(0).findViewById(R.id.text);
        assertEquals("bob mentioned you in a comment: @alice good shot", text.getText().toString());
        ((Spanned) text.getText()).getSpans(0, 3, ClickableSpan.class)[0].onClick(text);
        assertEquals(2, opened(main, ProfileActivity.class, "user", User.class).pk);

        list.getChildAt(3).findViewById(R.id.profile_image).performClick();
        assertEquals(3, opened(main, ProfileActivity.class, "user", User.class).pk);

        ((ViewGroup) list.getChildAt(0).findViewById(R.id.media)).getChildAt(0).performClick();
        assertEquals(107, opened(main, MediumDetailActivity.class, "medium", Media.class).pk);
    }

    /**
     * Waits for the screen the tap asks for (after its request) and returns the JSON extra it got.
     */
    private static <T> T opened(Activity from, Class<?> screen, String extra, Class<T> type) {
        // The tap first sends a request, so the screen starts only after replies have been
        // processed. The loop waits up to 500 idle passes.
        for (int i = 0; i < 500 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            TestSupport.idle();
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The extra holds the object as JSON, so Gson rebuilds it as the given type.
        return new Gson().fromJson(intent.getStringExtra(extra), type);
    }
}
