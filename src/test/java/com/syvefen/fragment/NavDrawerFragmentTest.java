/*
 * Checks the navigation drawer as a whole. Each item swaps the visible section and Back returns to
 * the feed. Feedback starts a mail chooser. Logging out clears the session, cookies, stored user
 * and cached feed, then restarts MainActivity, which sends an unknown user to login. section finds
 * the fragment currently shown in the main container, and waitForFeed polls the feed's post count.
 */
package com.syvefen.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;

import api.LoginActivity;
import api.PrivateApi;
import api.internal.Store;
import api.model.Media;

import com.syvefen.MainActivity;
import com.syvefen.R;
import com.syvefen.TestSupport;
import com.syvefen.cache.CacheManager;
import com.syvefen.util.FileCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavDrawerFragmentTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @Test
    public void itemsOpenTheirSectionsBackReturnsToTheFeedAndFeedbackWritesAMail() {
        TestSupport.logIn("alice", "wonderland1");
        MainActivity main = TestSupport.openMain();
        assertNotNull(TestSupport.findText(main.findViewById(R.id.drawer_container), "Alice Liddell"));

        // The two arrays are parallel: the title at index i must open the section class at the
        // same index.
        int[] titles = {R.string.profile, R.string.activity, R.string.likes, R.string.whats_hot, R.string.settings};
        Class<?>[] sections = {ProfileFragment.class, FollowingFragment.class, LikesFragment.class, WhatsHotFragment.class, SettingsFragment.class};
        for (int i = 0; i < titles.length; i++) {
            TestSupport.tap(TestSupport.findText(main.findViewById(R.id.navigation), main.getString(titles[i])));
            // 500 ms lets the drawer close and the fragment change take effect before the section
            // is checked.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(sections[i], section(main).getClass());

            // Back from any section must return to the feed, so every pass starts from the feed.
            main.onBackPressed();
            TestSupport.idle();
            assertTrue(section(main) instanceof FeedFragment);
        }

        TestSupport.tap(TestSupport.findText(main.findViewById(R.id.navigation), main.getString(R.string.feedback)));
        // The feedback item starts a chooser; the mail intent is its wrapped extra.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void logoutForgetsTheSessionAndTheStartAsksToLogInAgain() {
        // Clears the cache so no earlier feed is stored before carol logs in.
        CacheManager.getInstance().clearAll(RuntimeEnvironment.getApplication());
        TestSupport.logIn("carol", "carol333");
        MainActivity main = TestSupport.openMain();
        // Both pages of carol's timeline (her posts and alice's), so no reply lands after the log out.
        waitForFeed(main, 5);
        // A WebView cookie is set so the test can see logout remove it.
        CookieManager.getInstance().setCookie("https://example.com/", "sessionid=1");
        assertNotNull(FileCache.loadUser(main));

        // Opens the account list, where the logout row is shown.
        main.findViewById(R.id.user_selection).performClick();
        TestSupport.tap(TestSupport.findText(main.findViewById(R.id.accounts), main.getString(R.string.logout)));

        assertTrue(main.isFinishing());
        assertFalse(PrivateApi.with(main).isLoggedIn());
        assertNull(Store.with(main).getCookies());
        assertNull(FileCache.loadUser(main));
        assertFalse(CookieManager.getInstance().hasCookies());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The restart intent is replayed. With no session, the new activity's first started screen
        // is login.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // The next user's feed shows none of carol's cached timeline.
        TestSupport.logIn("alice", "wonderland1");
        // Six posts of alice's timeline, none by carol, show that carol's cached feed was dropped.
        for (Media medium : waitForFeed(TestSupport.openMain(), 6)) {
            assertNotEquals("carol", medium.user.username);
        }
    }

    private static List<Media> waitForFeed(MainActivity main, int count) {
        FeedFragment feed = (FeedFragment) main.getSupportFragmentManager().findFragmentByTag("FeedFragment");
        // Returns the list after 500 idle passes even if the count was not reached, leaving the
        // check to the caller.
        for (int i = 0; i < 500 && feed.getMedia().size() != count; i++) {
            TestSupport.idle();
        }
        return feed.getMedia();
    }

    private static Fragment section(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Only a visible fragment placed in the main container counts. Null means none is
            // shown.
            if (fragment.isVisible() && fragment.getId() == R.id.fragment_container) {
                return fragment;
            }
        }
        return null;
    }
}
