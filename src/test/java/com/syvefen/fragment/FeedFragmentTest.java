/*
 * Drives bob's timeline inside a real MainActivity against the test server. The tests cover
 * paging, scroll to top, refresh, the new-posts bar over a stored feed, the grid switch, liking by
 * heart and by double tap, a refused like, sharing, and downloading with its notifications.
 * startFeed builds the activity and waits for a given number of posts. The waits idle the app a
 * bounded number of times and leave the checking to the assertions that follow. likedOnService and
 * waitFor call the service directly and poll a one-element array that the callback fills.
 */
package com.syvefen.fragment;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import api.model.FriendshipStatus;
import api.model.Media;
import api.model.MediaResponse;

import com.syvefen.MainActivity;
import com.syvefen.R;
import com.syvefen.TestSupport;
import com.syvefen.adapter.MediaGridAdapter;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ResultCallback;
import com.syvefen.cache.CacheEntry;
import com.syvefen.cache.CacheManager;
import com.syvefen.dialog.ApiWarningDialog;
import com.syvefen.util.AppPreferences;
import com.syvefen.view.ImageViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The timeline and its cards as bob sees them after login: his posts and those of the two users he
 * follows, three per page, newest first (108 ... 101).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startFeed, which every test calls, and closed down in tearDown.
     */
    private ActivityController<MainActivity> controller;
    private FeedFragment feed;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        CacheManager.getInstance().clearAll(app);
        TestSupport.logIn("bob", "builder22");
        // Marks the API warning as not to be shown again before any activity starts.
        ApiWarningDialog.setDontShowAgain(app);
    }

    @After
    public void tearDown() {
        // Runs the rest of the activity lifecycle so that each test ends its own activity.
        controller.pause().stop().destroy();
    }

    private void startFeed(int items) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The feed is looked up by the tag it is added under, so it is available once setup has
        // returned.
        feed = (FeedFragment) controller.get().getSupportFragmentManager().findFragmentByTag("FeedFragment");
        waitForItems(items);
    }

    private void waitForItems(int count) {
        // Gives up after 500 idle passes; a count that is never reached then shows up as a failed
        // assertion instead of a hang.
        for (int i = 0; i < 500 && feed.getMedia().size() != count; i++) {
            TestSupport.idle();
        }
        // The extra 100 ms on the main looper lets the list lay out the new items before cards are
        // read.
        advance(100);
    }

    private static String ids(List<Media> media) {
        StringBuilder ids = new StringBuilder();
        for (Media medium : media) {
            // Keeps the part of each id before the underscore, so "108_3" gives "108". Every id
            // must contain an underscore.
            ids.append(medium.id, 0, medium.id.indexOf('_')).append(' ');
        }
        return ids.toString().trim();
    }

    private void advance(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ImageViewHolder firstCard() {
        // Position 0 is the newest post, 108, once the list has been laid out.
        return (ImageViewHolder) feed.getRecyclerView().findViewHolderForAdapterPosition(0);
    }

    /**
     * Whether the service has the post liked, asked until it says the expected answer (the like
     * request may still be on its way), a bounded number of times.
     */
    private boolean likedOnService(String id, boolean expected) {
        final Media[] found = new Media[1];
        // The loop repeats while there is no reply or the reply disagrees, at most 50 requests.
        // found is reset each round so that waitFor waits for the fresh answer.
        for (int i = 0; i < 50 && (found[0] == null || found[0].hasLiked != expected); i++) {
            found[0] = null;
            ApiRequests.getMedia(id, new ResultCallback.EmptyCallback<Media>() {
                @Override
                public void onResult(Media media) {
                    found[0] = media;
                }
            });
            waitFor(found);
        }
        return found[0].hasLiked;
    }

    private void waitFor(Object[] reply) {
        // The callback fills slot 0. The loop stops at the first reply or after 500 idle passes.
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            TestSupport.idle();
        }
    }

    private PopupMenu.OnMenuItemClickListener openCardMenu() {
        // The share button on the first card opens its popup menu. The shadow's listener is
        // returned so that tests can pick an item as a click would.
        firstCard().itemView.findViewById(R.id.feed_item_share).performClick();
        return shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener();
    }

    @Test
    public void loadsPagesScrollsToTopAndRefreshes() {
        // Three posts per page: six posts means two pages have loaded.
        startFeed(6);
        // The first load chains into the second page.
        assertEquals("108 107 106 105 104 103", ids(feed.getMedia()));

        RecyclerView list = feed.getRecyclerView();
        // Scrolling to the last loaded card asks for the next page. It holds only 102 and 101, so
        // the count stops at 8.
        list.smoothScrollToPosition(5);
        waitForItems(8);
        assertEquals("108 107 106 105 104 103 102 101", ids(feed.getMedia()));
        advance(2000);

        // -1 asks about upward scrolling: true means the list is not at its top.
        assertTrue(list.canScrollVertically(-1));
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
        // Tapping the toolbar title scrolls the list back to the top, after 2000 ms of smooth
        // scrolling.
        TestSupport.findText(toolbar, "Feed").performClick();
        advance(2000);
        assertFalse(list.canScrollVertically(-1));

        // A refresh reloads from the first page, so the third page is dropped and the count
        // returns to 6.
        feed.onRefresh();
        waitForItems(6);
        assertEquals("108 107 106 105 104 103", ids(feed.getMedia()));
    }

    @Test
    public void offersPostsNewerThanTheStoredFeed() {
        // The feed stored by an earlier session holds only the second page.
        final MediaResponse[] page = new MediaResponse[1];
        // Asking with "106" returns the page after 106, namely 105, 104 and 103, along with the id
        // for the following page.
        ApiRequests.getTimeline("106", new ResultCallback.EmptyCallback<MediaResponse>() {
            @Override
            public void onResult(MediaResponse response) {
                page[0] = response;
            }
        });
        waitFor(page);
        CacheEntry stored = new CacheEntry("feed_cache");
        stored.media.addAll(page[0].items);
        stored.maxId = page[0].nextMaxId;
        CacheManager.getInstance().store(app, stored);

        // The fragment shows the stored three posts first. The newer 108, 107 and 106 are offered
        // in a bar rather than shown.
        startFeed(3);
        // The bar appears only after the fragment has heard back from the service, so the test
        // polls for its text.
        for (int i = 0; i < 500 && TestSupport.findText(controller.get().getWindow().getDecorView(), "3 new posts") == null; i++) {
            TestSupport.idle();
        }
        assertEquals("105 104 103", ids(feed.getMedia()));
        View bar = TestSupport.findText(controller.get().getWindow().getDecorView(), "3 new posts");
        assertNotNull(bar);

        ((View) bar.getParent()).findViewById(R.id.snackbar_action).performClick();
        waitForItems(6);
        assertEquals("108 107 106 105 104 103", ids(feed.getMedia()));
    }

    @Test
    public void switchesToGridAndKeepsTheChoice() {
        // Written before the activity starts so that the feed reads it when it builds its cards.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_full_width_cards_key), true).commit();
        startFeed(6);
        // Full-width cards: no side padding and square cards.
        assertEquals(0, feed.getRecyclerView().getPaddingLeft());
        assertEquals(0f, firstCard().card.getRadius(), 0f);

        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
        // Fires the toolbar's display-mode action, which rebuilds the list, so the test waits for
        // the six posts again.
        toolbar.getMenu().performIdentifierAction(R.id.action_display_mode, 0);
        waitForItems(6);

        assertTrue(feed.getRecyclerView().getAdapter() instanceof MediaGridAdapter);
        // The switch is saved: the feed display mode is now off in the preferences.
        assertFalse(AppPreferences.isFeedDisplayModeEnabled(app));
        assertTrue(feed.getRecyclerView().getChildCount() > 0);
    }

    @Test
    public void heartLikesAndUnlikes() {
        startFeed(6);
        ImageViewHolder card = firstCard();
        assertEquals("0", card.likes.getText().toString());

        // The count changes on screen within 300 ms. The service is then polled, because the
        // request may still be in flight.
        card.likes.performClick();
        advance(300);
        assertEquals("1", card.likes.getText().toString());
        assertTrue(likedOnService("108_3", true));

        card.likes.performClick();
        advance(300);
        assertEquals("0", card.likes.getText().toString());
        assertFalse(likedOnService("108_3", false));
    }

    @Test
    public void doubleTapOnTheImageLikes() {
        startFeed(6);
        ImageViewHolder card = firstCard();
        // The touch events go to the image's parent view, which handles the taps.
        View image = (View) card.image.getParent();
        long t = SystemClock.uptimeMillis();
        // Down at t, up at t+50, down at t+150 and up at t+200 make two short taps 150 ms apart,
        // quick enough to count as one double tap.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100, 0));
        // 400 ms moves the looper past the double-tap window, so the gesture is settled before the
        // count is read.
        advance(400);

        assertEquals("1", card.likes.getText().toString());
        assertTrue(likedOnService("108_3", true));
    }

    @Test
    public void likeIsTakenBackWhenRefused() {
        startFeed(6);
        // bob stops following carol, so her private post 108 is no longer his to like.
        final Object[] done = new Object[1];
        // User 3 is carol, per the test's own comment. Once the unfollow answers, the card's like
        // is refused by the service.
        ApiRequests.unfollowUser(3, new ResultCallback.EmptyCallback<FriendshipStatus>() {
            @Override
            public void onResult(FriendshipStatus status) {
                done[0] = status;
            }
        });
        waitFor(done);

        ImageViewHolder card = firstCard();
        card.likes.performClick();
        advance(300);
        // The count may show 1 until the refusal arrives, so the test polls until it returns to 0.
        for (int i = 0; i < 500 && !"0".equals(card.likes.getText().toString()); i++) {
            TestSupport.idle();
        }
        assertEquals("0", card.likes.getText().toString());
        // The refused like is also taken back in the feed's own copy of the post, not just in the
        // view.
        assertFalse(feed.getMedia().get(0).hasLiked);
    }

    @Test
    public void sharesThePostLink() {
        startFeed(6);
        openCardMenu().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_share));

        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent as its extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The text itself is the assertion message, so a failure shows the link that was built.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/p/" + feed.getMedia().get(0).code));
    }

    @Test
    public void downloadsAfterPermissionAndNotifies() throws Exception {
        startFeed(6);
        // Choosing download first requests storage permission; nothing is queued yet.
        openCardMenu().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_download));
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting in the shadow alone does not resume the action. The result callback must be
        // delivered, which queues the download.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor queued = downloads.query(new DownloadManager.Query());
        queued.moveToFirst();
        // The queued request's id is read back from the manager's cursor. It also serves as the
        // notification id.
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // The download uses the URL of the first image candidate of post 108.
        assertEquals(feed.getMedia().get(0).imageVersions2.candidates.get(0).url, shadowOf(request).getUri().toString());

        // The picture is at its destination, as after every real download.
        File picture = new File(shadowOf(request).getDestination().getPath());
        // The shadow manager writes no file, so a small PNG is placed at the destination for the
        // notification to load as its picture.
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the download id. The app handles it on idle and posts a
        // notification under that id cast to int.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestSupport.idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(notifications).getNotification((int) id);
        assertEquals(app.getString(R.string.download_image_completed), shadowOf(done).getContentTitle().toString());
        assertNotNull(done.extras.get(Notification.EXTRA_PICTURE));
        // Tapping the notification opens the downloaded file itself.
        Intent view = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(shadowOf(request).getDestination(), view.getData());

        // A second finished download shares its own file, and the first notification keeps its own.
        DownloadManager.Request next = new DownloadManager.Request(shadowOf(request).getUri())
                .setDestinationUri(android.net.Uri.fromFile(new java.io.File(app.getExternalCacheDir(), "Pictures/second.png")));
        // The second download is queued directly with its own destination, bypassing the menu.
        long nextId = downloads.enqueue(next);
        shadowOf(next).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, nextId));
        TestSupport.idle();
        Notification second = shadowOf(notifications).getNotification((int) nextId);
        // Each notification's first action shares the file of its own download. The first one
        // still points at its own file after the second is posted.
        assertEquals(shadowOf(next).getDestination(), shadowOf(second.actions[0].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(shadowOf(request).getDestination(), shadowOf(done.actions[0].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
