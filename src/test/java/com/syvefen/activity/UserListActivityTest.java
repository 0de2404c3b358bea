/*
 * Covers the user list screen, opened two ways: from a profile's following count and from a post's
 * likers text. Each test builds the source screen from a start intent, clicks the view that opens
 * the list, and builds UserListActivity from the intent that click queued. It then lays out and
 * idles the RecyclerView until enough rows exist. name reads a row's username text by position.
 */
package com.syvefen.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import api.model.Media;
import api.model.User;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.TestSupport;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("alice", "wonderland1");
    }

    /**
     * Job: a profile's following count opens that list with each user's follow state (none for
     * oneself); a row opens that user's profile.
     */
    @Test
    public void followingCountListsUsersWithFollowButtons() {
        // Only pk and username are set; the profile loads the rest.
        User bob = new User();
        bob.pk = 2;
        bob.username = "bob";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileActivity.start(host, bob);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The click queues the list's start intent on the profile, which is read on the next line.
        profile.findViewById(R.id.user_detail_following_count_lin_layout).performClick();
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, shadowOf(profile).getNextStartedActivity()).setup().visible().get();

        RecyclerView users = (RecyclerView) list.findViewById(R.id.user_list);
        // Stops once there are two rows and the second row's follow button is enabled, meaning its
        // follow state has loaded. Layout runs each step because rows appear only after layout.
        for (int i = 0; i < 500 && (users.getChildCount() < 2 || !users.getChildAt(1).findViewById(R.id.follow_button).isEnabled()); i++) {
            TestSupport.idle();
            TestSupport.layout(users);
        }

        assertEquals("Following", list.getTitle().toString());
        // The logged-in user comes first, and that row's follow button is hidden.
        assertEquals("alice carol", name(users, 0) + " " + name(users, 1));
        assertEquals(View.GONE, users.getChildAt(0).findViewById(R.id.follow_button).getVisibility());
        // The second user is not followed, so the button reads Follow.
        assertEquals(app.getString(R.string.follow), ((TextView) users.getChildAt(1).findViewById(R.id.follow_button)).getText().toString());
        users.getChildAt(1).findViewById(R.id.user_item_clickable).performClick();
        Intent carol = shadowOf(list).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), carol.getComponent().getClassName());
        // The row opens a profile whose user extra carries pk 3.
        assertEquals(3, new Gson().fromJson(carol.getStringExtra("user"), User.class).pk);
    }

    /**
     * The likers text of a post lists who liked it, without follow buttons.
     */
    @Test
    public void likersOfAPostHaveNoFollowButtons() {
        final List<Media> found = new ArrayList<>();
        // EmptyCallback needs only onResult. If the fetch fails, found stays empty and get(0)
        // below throws.
        ApiRequests.getMedia("101_1", new ResultCallback.EmptyCallback<Media>() {
            @Override public void onResult(Media result) {
                found.add(result);
            }
        });
        for (int i = 0; i < 500 && found.isEmpty(); i++) {
            TestSupport.idle();
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MediumDetailActivity.start(host, found.get(0));
        MediumDetailActivity detail = Robolectric.buildActivity(MediumDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().visible().get();
        detail.findViewById(R.id.likers).performClick();
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, shadowOf(detail).getNextStartedActivity()).setup().visible().get();

        RecyclerView users = (RecyclerView) list.findViewById(R.id.user_list);
        // Only the row count is awaited here, since no follow state is checked beyond the first
        // row.
        for (int i = 0; i < 500 && users.getChildCount() < 2; i++) {
            TestSupport.idle();
            TestSupport.layout(users);
        }

        assertEquals("Likers", list.getTitle().toString());
        assertEquals("bob carol", name(users, 0) + " " + name(users, 1));
        // Row 0's follow button is hidden.
        assertEquals(View.GONE, users.getChildAt(0).findViewById(R.id.follow_button).getVisibility());
    }

    /**
     * Throws if the row index has no laid-out child.
     */
    private static String name(RecyclerView users, int row) {
        return ((TextView) users.getChildAt(row).findViewById(R.id.user_item_user_name)).getText().toString();
    }
}
