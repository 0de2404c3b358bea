/*
 * Exercises the profile screen in three cases: another user, a private user, and one's own profile
 * opened from the drawer. Each case starts from a fresh server and a login. open builds a User
 * with only pk, username and privacy, starts ProfileActivity through its start method, and builds
 * the screen from the queued intent. The screen fetches the remaining data itself, so each test
 * polls until the media, counts or follow button settle. text reads a TextView's text by view id.
 */
package com.syvefen.activity;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import api.model.Media;
import api.model.User;

import com.syvefen.R;
import com.syvefen.TestSupport;
import com.syvefen.fragment.ProfileFragment;
import com.syvefen.view.FollowButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Used to resolve the expected labels from string resources rather than hard-coding them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("alice", "wonderland1");
    }

    /**
     * Job: a tap on a user's name opens their profile with their info, counts, posts and follow state.
     */
    @Test
    public void showsAUsersInfoPostsAndFollowState() {
        ProfileActivity profile = open(2, "bob", false);
        ProfileFragment fragment = (ProfileFragment) profile.getSupportFragmentManager().findFragmentByTag("ProfileFragment");
        FollowButton follow = (FollowButton) profile.findViewById(R.id.follow_button);
        // The loop stops only when all three hold: at least three posts, an enabled follow button,
        // and a non-empty post count.
        for (int i = 0; i < 500 && (fragment.getMedia().size() < 3 || !follow.isEnabled() || text(profile, R.id.user_detail_post_count).isEmpty()); i++) {
            TestSupport.idle();
        }

        assertEquals("Bob Mason \u2022 Bricks, sheds and tea.", text(profile, R.id.description));
        // The three counts are joined with spaces: 3 posts, 1 follower and 2 following give "3 1
        // 2".
        assertEquals("3 1 2", text(profile, R.id.user_detail_post_count) + " " + text(profile, R.id.user_detail_follower_count)
                + " " + text(profile, R.id.user_detail_following_count));
        assertEquals(3, fragment.getMedia().size());
        for (Media medium : fragment.getMedia()) {
            // Every loaded post must belong to the profile's user, pk 2.
            assertEquals(2, medium.user.pk);
        }
        assertEquals(app.getString(R.string.following), follow.getText().toString());
    }

    /**
     * A private user one doesn't follow shows as private; follow then sends a request.
     */
    @Test
    public void privateUserShowsAsPrivateAndFollowAsksToFollow() {
        ProfileActivity profile = open(3, "carol", true);
        FollowButton follow = (FollowButton) profile.findViewById(R.id.follow_button);
        // An enabled follow button is the signal that the follow state has loaded.
        for (int i = 0; i < 500 && !follow.isEnabled(); i++) {
            TestSupport.idle();
        }

        // Because the account is private and not followed, the empty view shows the private
        // message instead of posts.
        assertEquals(app.getString(R.string.user_is_private), text(profile, R.id.empty));
        follow.performClick();
        // The button is awaited again after the click, until it is enabled with the new state.
        for (int i = 0; i < 500 && !follow.isEnabled(); i++) {
            TestSupport.idle();
        }
        assertEquals(app.getString(R.string.requested), follow.getText().toString());
    }

    /**
     * The drawer's Profile item shows one's own profile in the main screen: own posts, no follow
     * button, an edit item.
     */
    @Test
    public void drawerShowsOwnProfile() {
        User alice = new User();
        alice.pk = 1;
        alice.username = "alice";
        // The User passed in carries only pk and username; the return value is cast to
        // ProfileFragment.
        ProfileFragment fragment = (ProfileFragment) TestSupport.openFromDrawer(1, alice);
        for (int i = 0; i < 500 && fragment.getMedia().size() < 3; i++) {
            TestSupport.idle();
        }

        assertEquals(3, fragment.getMedia().size());
        // On one's own profile the follow button is gone and the toolbar menu holds an edit item.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.follow_button).getVisibility());
        assertNotNull(((Toolbar) fragment.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_edit));
    }

    /**
     * Opens the profile as a tap on a user does, with the user as the service lists them.
     */
    private ProfileActivity open(long pk, String username, boolean isPrivate) {
        User user = new User();
        user.pk = pk;
        user.username = username;
        user.isPrivate = isPrivate;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileActivity.start(host, user);
        // Built with setup() but without visible(); the checks only read view state.
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Throws ClassCastException if the id does not name a TextView.
     */
    private static String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }
}
