/*
 * Exercises MediumDetailActivity against the replacement service, with bob logged in before each
 * test. Posts are opened as the app opens them. Either a grid cell is clicked in TagActivity or in
 * the what's hot section, or MediumDetailActivity.start is called. In both cases the test then
 * builds the activity from the intent the host started. The checks cover the pager over a grid's
 * posts and the caption, location and photo links. They also cover ZoomImageActivity loading and
 * failing, a not-found post, the next-page load, user tag overlays and video playback.
 */
package com.syvefen.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import api.model.Media;
import api.model.Tag;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.TestSupport;
import com.syvefen.adapter.MediaPagerAdapter;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;
import com.syvefen.cache.CacheManager;
import com.syvefen.fragment.WhatsHotFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediumDetailActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("bob", "builder22");
    }

    /**
     * Job: a tap on a post of the #garden grid opens the detail on that post, paging over the
     * grid's entry; caption tag, location row and a photo tap open their screens.
     */
    @Test
    public void tappedGridPostShowsItsDetailAndLinks() {
        // Position 1 is the grid's second cell, so the pager must open at index 1 of the grid's
        // three posts.
        MediumDetailActivity detail = openFromGrid(TestSupport.openTagGrid("garden"), 1);

        ViewPager pager = (ViewPager) detail.findViewById(R.id.fragment_pager);
        MediaPagerAdapter adapter = (MediaPagerAdapter) pager.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(1, pager.getCurrentItem());
        View page = adapter.getCurrentFragment().getView();
        TextView caption = (TextView) page.findViewById(R.id.caption);
        assertEquals("Down the rabbit hole #rabbit #garden", caption.getText().toString());
        assertEquals("0 likes", ((TextView) page.findViewById(R.id.likers)).getText().toString());
        page.findViewById(R.id.like).performClick();
        assertTrue(page.findViewById(R.id.likers).isEnabled());
        assertEquals("Rose Garden", ((TextView) page.findViewById(R.id.where)).getText().toString());

        Spanned text = (Spanned) caption.getText();
        // Takes the clickable span found from #garden onward and clicks it. The opened TagActivity
        // gets the tag as Gson JSON under TAG.
        text.getSpans(text.toString().indexOf("#garden"), text.length(), ClickableSpan.class)[0].onClick(caption);
        Intent tag = shadowOf(detail).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("garden", new Gson().fromJson(tag.getStringExtra("TAG"), Tag.class).name);

        page.findViewById(R.id.where_container).performClick();
        assertEquals(PlaceDetailActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Uses the gesture-style tap below instead of performClick.
        tap(page.findViewById(R.id.image_container));
        Intent zoom = shadowOf(detail).getNextStartedActivity();
        assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
        SubsamplingScaleImageView zoomed = (SubsamplingScaleImageView) Robolectric.buildActivity(ZoomImageActivity.class, zoom)
                .setup().get().findViewById(R.id.zoom_image);
        // The zoom view's source width stays 0 until its image is decoded, so the loop waits on
        // that.
        for (int i = 0; i < 500 && zoomed.getSWidth() == 0; i++) {
            TestSupport.idle();
        }
        assertEquals(640, zoomed.getSWidth());

        // An image that cannot be had is told.
        Media gone = new Gson().fromJson(zoom.getStringExtra("medium"), Media.class);
        // Appending /gone gives an image address the service does not serve, so the zoom screen
        // must show the network error toast.
        gone.imageVersions2.candidates.get(0).url += "/gone";
        Robolectric.buildActivity(ZoomImageActivity.class, zoom.putExtra("medium", new Gson().toJson(gone))).setup();
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            TestSupport.idle();
        }
        assertEquals(detail.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A post the service no longer shows comes back with no items: it is not found.
     */
    @Test
    public void postWithNoItemsIsNotFound() {
        // A one-slot array lets the anonymous callback hand its result back to the test.
        final ErrorType[] error = new ErrorType[1];
        // Only onError is overridden. A success leaves error[0] null, so the loop runs all 500
        // rounds and the assertion fails.
        ApiRequests.getMedia("999_1", new ResultCallback.EmptyCallback<Media>() {
            @Override
            public void onError(ErrorType errorType) {
                error[0] = errorType;
            }
        });
        for (int i = 0; i < 500 && error[0] == null; i++) {
            TestSupport.idle();
        }
        assertEquals(ErrorType.NOT_FOUND, error[0]);
    }

    /**
     * Paging to the next-to-last post opened from the what's hot grid asks for that grid's next
     * page (the popular feed after its key), not the timeline's, and adds it to the pager and the
     * grid's entry.
     */
    @Test
    public void gridPagerLoadsThatGridsNextPage() {
        // Type 4 is the what's hot drawer item, which needs no user.
        WhatsHotFragment hot = (WhatsHotFragment) TestSupport.openFromDrawer(4, null);
        for (int i = 0; i < 500 && hot.getMedia().isEmpty(); i++) {
            TestSupport.idle();
        }
        // Laying the window out makes the RecyclerView create the cells that openFromGrid clicks.
        TestSupport.layout(hot.getActivity().getWindow().getDecorView());
        MediumDetailActivity detail = openFromGrid(hot.getActivity(), 0);

        ViewPager pager = (ViewPager) detail.findViewById(R.id.fragment_pager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        // The pager starts with 3 posts, and the loop ends once the next page is added. The 20
        // further idles let remaining replies land before both lists are read.
        for (int i = 0; i < 500 && pager.getAdapter().getCount() == 3; i++) {
            TestSupport.idle();
        }
        for (int i = 0; i < 20; i++) {
            TestSupport.idle();
        }

        // bob's timeline would bring carol's post 103 next; the popular feed holds only public posts
        assertEquals("[107, 106, 105, 104, 102, 101]", pks(((MediaPagerAdapter) pager.getAdapter()).getCache().media));
        // The same six keys must appear in the cache entry whatshot_grid_cache.
        assertEquals("[107, 106, 105, 104, 102, 101]", pks(CacheManager.getInstance().get(detail, "whatshot_grid_cache").media));
    }

    /**
     * Opened without a transition (as links do), a post with a tagged user shows the tag overlay,
     * and a tap on a video starts playing it.
     */
    @Test
    public void showsUserTagsAndPlaysVideoOnTap() {
        TagActivity grid = TestSupport.openTagGrid("garden");
        List<Media> garden = grid.getCurrentMediaFragment().getMedia();
        MediumDetailActivity.start(grid, garden.get(1));
        // start only asks the grid to start an activity. The test builds MediumDetailActivity from
        // that intent itself.
        MediumDetailActivity photo = Robolectric.buildActivity(MediumDetailActivity.class,
                shadowOf(grid).getNextStartedActivity()).setup().visible().get();
        TestSupport.layout(photo.getWindow().getDecorView());
        TestSupport.idle();
        // The overlay has a label per tagged user. Its last child is clicked, and after one second
        // of looper time bob's label must be visible.
        ViewGroup tags = (ViewGroup) photo.findViewById(R.id.users_in_photo);
        TextView bob = TestSupport.findText(tags, "bob");
        assertNotNull(bob);
        tags.getChildAt(tags.getChildCount() - 1).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, bob.getVisibility());

        MediumDetailActivity.start(grid, garden.get(0));
        MediumDetailActivity video = Robolectric.buildActivity(MediumDetailActivity.class,
                shadowOf(grid).getNextStartedActivity()).setup().visible().get();
        TestSupport.layout(video.getWindow().getDecorView());
        tap(video.findViewById(R.id.image_container));
        // The VideoView is the first child of the video container. Its shadow records the start
        // and the URI it was given.
        ShadowVideoView player = shadowOf((VideoView) ((ViewGroup) video.findViewById(R.id.instagram_video_view)).getChildAt(0));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(garden.get(0).video_versions[0].url, player.getVideoURIString());
    }

    /**
     * Taps the grid's cell at this position and starts the detail activity it asks for.
     */
    private static MediumDetailActivity openFromGrid(android.app.Activity host, int position) {
        // The cell's click listener sits on the parent of image_view. position counts laid-out
        // children, so the host must be laid out before this is called.
        RecyclerView grid = (RecyclerView) host.findViewById(R.id.grid);
        ((View) grid.getChildAt(position).findViewById(R.id.image_view).getParent()).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Skips any activities the host started before the detail's intent.
        while (!intent.getComponent().getClassName().equals(MediumDetailActivity.class.getName())) {
            intent = shadowOf(host).getNextStartedActivity();
        }
        MediumDetailActivity detail = Robolectric.buildActivity(MediumDetailActivity.class, intent).setup().visible().get();
        // Laid out at phone size so the pager's pages get their views.
        TestSupport.layout(detail.getWindow().getDecorView());
        return detail;
    }

    /**
     * A single tap as the gesture detector sees it: down, up, then the double-tap timeout.
     */
    private static void tap(View view) {
        // Both events share one down time, and the up comes 50 ms later at the same point. This
        // makes a short press rather than a long one.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Lists the posts' pk values in order; two posts with pk 107 and 106 give [107, 106].
     */
    private static String pks(List<Media> media) {
        List<Long> pks = new ArrayList<>();
        for (Media medium : media) {
            pks.add(medium.pk);
        }
        return pks.toString();
    }
}
