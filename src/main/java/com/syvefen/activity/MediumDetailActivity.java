/*
 * Full-screen pager of media items that can extend its list as the user pages toward the end. It
 * opens either with one item serialized as JSON or with the id of a cached list. onCreate builds
 * the adapter from the launch extras and, for a shared-element launch, keeps paging disabled until
 * a ClearEvent arrives on the bus. On exit the start page and the current page go back to the
 * caller so the return animation can target the right view, and edited items go back as JSON
 * through the same result intent.
 */
package com.syvefen.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import api.model.Media;
import api.model.MediaResponse;

import com.squareup.otto.Subscribe;
import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.adapter.MediaPagerAdapter;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;
import com.syvefen.cache.CacheEntry;
import com.syvefen.cache.CacheManager;
import com.syvefen.event.ClearEvent;
import com.syvefen.fragment.MediumDetailFragment;
import com.syvefen.util.BusProvider;
import com.syvefen.util.MediaUtil;
import com.syvefen.util.ThemeUtils;
import com.syvefen.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediumDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private CustomViewPager viewPager;

    private MediaPagerAdapter adapter;

    /**
     * currentPosition is the page now shown, and oldPosition is the page the activity opened at.
     * The shared-element callback compares the two, and both survive recreation through the saved
     * state.
     */
    private int currentPosition, oldPosition;

    /**
     * Set only in finishAfterTransition. The shared-element callback does nothing until it is
     * true, so only the return mapping is ever changed.
     */
    private boolean exiting;

    /**
     * Becomes true on the first ClearEvent and is read through isAnimationFinished.
     */
    private boolean animationFinished;

    /**
     * True from the moment a next-page request is sent until its callback reports either a result
     * or an error.
     */
    private boolean loadingNextPage;

    /**
     * One result intent is shared by finishAfterTransition and updateMedia, so positions and
     * edited media reach the caller in a single result.
     */
    private Intent resultIntent = new Intent();

    /**
     * Items changed on this screen, in the order they were first changed. An item equal to one
     * already present replaces it rather than being added again.
     */
    private List<Media> mediaList = new ArrayList<>();

    private Handler handler = new Handler();

    /**
     * The no_transition flag keeps onCreate from disabling the pager, so paging works at once.
     */
    public static void start(Context context, Media medium) {
        Intent intent = new Intent(context, MediumDetailActivity.class);
        intent.putExtra("medium", new Gson().toJson(medium));
        intent.putExtra("no_transition", true);
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen. The direct flag, like
     * no_transition, keeps paging enabled from the start.
     */
    public static void startDirect(Context context, Media medium) {
        Intent intent = new Intent(context, MediumDetailActivity.class);
        intent.putExtra("medium", new Gson().toJson(medium));
        intent.putExtra("direct", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Single-item shorthand: no cache entry, position 0, no thumbnail, request code 0, and the
     * item's id as the shared element's transition name.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void startWithTransition(Activity activity, Media medium, View view) {
        startWithTransition(activity, medium, view, null, medium.id, 0, null, 0);
    }

    /**
     * initialItemId becomes the transition name of view, so the target page's image must carry the
     * same name or the shared element has no counterpart. When the navigation bar background view
     * exists it is shared as well. Without cacheEntryId, medium must be set, because onCreate then
     * parses the medium extra.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void startWithTransition(Activity activity, Media medium, View view, String cacheEntryId, String initialItemId, int position, String thumbnailUrl, int requestCode) {
        Intent intent = new Intent(activity, MediumDetailActivity.class);
        if (medium != null) {
            intent.putExtra("medium", new Gson().toJson(medium));
        }
        if (cacheEntryId != null) {
            intent.putExtra("mediacache", cacheEntryId);
        }
        intent.putExtra("extra_current_item_position", position);
        intent.putExtra("thumbnail_url", thumbnailUrl);
        View statusBar = activity.findViewById(android.R.id.navigationBarBackground);
        Pair<View, String>[] pairs = statusBar != null ?
                    new Pair[] {
                        Pair.create(statusBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME),
                        Pair.create(view, initialItemId)
                    } : new Pair[] {
                        Pair.create(view, initialItemId)
                    };
        ActivityCompat.startActivityForResult(
                activity,
                intent,
                requestCode,
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs).toBundle()
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medium_detail);

        // Window transitions are set and the enter transition is postponed before any pager page
        // is built.
        setupTransitions();

        Intent intent = getIntent();

        // On a first launch the start position comes from the intent and also becomes oldPosition.
        // After recreation both values come back from onSaveInstanceState, so the original start
        // page is kept across a rotation.
        if (savedInstanceState == null) {
            currentPosition = intent.getExtras().getInt("extra_current_item_position");
            oldPosition = currentPosition;
        } else {
            currentPosition = savedInstanceState.getInt("state_current_position");
            oldPosition = savedInstanceState.getInt("state_old_position");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        CacheEntry cacheEntry;
        String mediaCacheId = intent.getStringExtra("mediacache");
        // A cache id means the pager shows an already loaded list. Otherwise a one-item entry
        // keyed "other" is built from the medium extra. That key matches no case in
        // onPageSelected's switch, so no page request is ever sent for it.
        if (mediaCacheId != null) {
            cacheEntry = CacheManager.getInstance().get(this, mediaCacheId);
        } else {
            String mediumStr = intent.getStringExtra("medium");
            Media medium = new Gson().fromJson(mediumStr, Media.class);
            cacheEntry = new CacheEntry("other");
            cacheEntry.media.add(medium);
        }

        String thumbnailUrl = getIntent().getStringExtra("thumbnail_url");
        adapter = new MediaPagerAdapter(this, getSupportFragmentManager(),
                cacheEntry, currentPosition, thumbnailUrl);

        viewPager = (CustomViewPager) findViewById(R.id.fragment_pager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(currentPosition);

        // Paging stays disabled until the enter animation has finished
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !getIntent().getBooleanExtra("direct", false)
                && !getIntent().getBooleanExtra("no_transition", false)
                && savedInstanceState == null) {
            // start and startDirect set no_transition or direct, so only a first creation launched
            // through startWithTransition reaches this line. onAnimationFinished turns paging back
            // on.
            viewPager.setEnabled(false);
        }

        if (isPortrait()) {
            showBanner();
        }
    }

    /**
     * On return from an activity this one launched, the re-enter transition is held and then
     * started 100 ms later through the handler, so the shared elements are mapped after that delay
     * rather than at once.
     */
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);

        supportPostponeEnterTransition();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                supportStartPostponedEnterTransition();
            }
        }, 100);
    }

    /**
     * From Lollipop on, the shared image moves over 350 ms. The rest of the window slides from the
     * top in portrait or from the left in landscape, and fades, over 450 ms after a 200 ms delay.
     * The navigation bar background is excluded because it can be a shared element. Leaving uses
     * only the fade.
     */
    private void setupTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getSharedElementEnterTransition().setDuration(350);

            TransitionSet transitionSet = new TransitionSet();

            Slide slideTransition = new Slide();
            slideTransition.setSlideEdge(isPortrait() ? Gravity.TOP : Gravity.LEFT);
            transitionSet.addTransition(slideTransition);

            Fade fadeTransition = new Fade();
            transitionSet.addTransition(fadeTransition);

            transitionSet.excludeTarget(android.R.id.navigationBarBackground, true);

            transitionSet.setDuration(450);
            transitionSet.setStartDelay(200);
            getWindow().setEnterTransition(transitionSet);

            getWindow().setReturnTransition(fadeTransition);
        }

        // These two calls run on every API level, but the callback returns at once below Lollipop.
        supportPostponeEnterTransition();
        setEnterSharedElementCallback(sharedElementCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
        ThemeUtils.setNavigationBarColor(this, Color.parseColor("#999999"));
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause means a ClearEvent posted while the activity is
        // paused does not reach it.
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    /**
     * Re-enables the paging that onCreate disabled for transition launches.
     */
    @Subscribe
    public void onAnimationFinished(ClearEvent event) {
        animationFinished = true;
        viewPager.setEnabled(true);
    }

    /**
     * Also reached by the back key on Lollipop and later. It sets exiting so the shared-element
     * callback remaps, then returns the launch position from the intent together with the current
     * page.
     */
    @Override
    public void finishAfterTransition() {
        exiting = true;

        resultIntent.putExtra("extra_old_item_position", getIntent().getExtras().getInt("extra_current_item_position"));
        resultIntent.putExtra("extra_current_item_position", currentPosition);
        setResult(RESULT_OK, resultIntent);

        super.finishAfterTransition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state_current_position", currentPosition);
        outState.putInt("state_old_position", oldPosition);
    }

    private final SharedElementCallback sharedElementCallback =
            new SharedElementCallback() {
                // Acts only while exiting, and only on Lollipop or later. If the current page has
                // no shared image, the return runs with no shared elements. If the user paged
                // away, the mapping is replaced by the current page's image under its own
                // transition name. For example, opened at 3 and left at 5, the list holds only
                // page 5's name. On the start page the entry mapping is left as it is.
                @Override
                public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                    MediumDetailFragment currentFragment = adapter.getCurrentFragment();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        return;
                    }
                    if (!exiting || currentFragment == null) {
                        return;
                    }

                    ImageView sharedElement = currentFragment.getSharedImageView();

                    if (sharedElement == null) {
                        names.clear();
                        sharedElements.clear();
                    } else if (currentPosition != oldPosition) {
                        names.clear();
                        sharedElements.clear();
                        names.add(sharedElement.getTransitionName());
                        sharedElements.put(sharedElement.getTransitionName(), sharedElement);
                    }
                }

                @Override
                public void onSharedElementStart(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                }

                @Override
                public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                }
            };

    public boolean isAnimationFinished() {
        return animationFinished;
    }

    /**
     * Bus event carrying a selected page index, posted one second after the selection.
     */
    public static class PagePositionEvent {
        private int position;

        public PagePositionEvent(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Called repeatedly during every scroll, so the adapter's selected position is reset to -1 as
     * soon as paging moves.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        adapter.setSelectedPosition(-1);
    }

    @Override
    public void onPageSelected(final int position) {
        currentPosition = position;

        // The post waits 1000 ms and is never cancelled, so quick swipes each post their own
        // event, in order.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BusProvider.getBus().post(new PagePositionEvent(position));
            }
        }, 1000);

        // The next page loads when the second-to-last item is selected and the entry still has a
        // maxId. With 20 items, selecting index 18 triggers it. An empty maxId means there are no
        // more pages. Keys without a case load nothing. While a page is on its way, no second
        // request for it is sent.
        if (position == adapter.getCount() - 2
                && !TextUtils.isEmpty(adapter.getCache().maxId) && !loadingNextPage) {
            CacheEntry entry = adapter.getCache();
            loadingNextPage = true;
            switch (entry.key) {
                case "feed_cache": ApiRequests.getTimeline(entry.maxId, mediaLoadCallback); break;
                // The user id for the feed request is taken from the first cached item.
                case "user_grid_cache": ApiRequests.getUserFeed(String.valueOf(entry.media.get(0).user.pk), entry.maxId, mediaLoadCallback); break;
                case "likes_grid_cache": ApiRequests.getLikedMedia(entry.maxId, mediaLoadCallback); break;
                case "tag_grid_cache": ApiRequests.getTagMedia(entry.cursor, entry.maxId, mediaLoadCallback); break;
                case "locations_grid_cache": ApiRequests.getLocationMedia(entry.location.facebookPlacesId, entry.maxId, mediaLoadCallback); break;
                case "whatshot_grid_cache": ApiRequests.getPopularMedia(entry.maxId, mediaLoadCallback); break;
            }

        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Clears the loading flag in both outcomes, so a later selection can request again. On
     * success, unsupported items are removed before the adapter gets them. maxId then moves to
     * nextMaxId, and an empty value stops further loads. Finally the updated cache entry is posted
     * on the bus.
     */
    private ResultCallback<MediaResponse> mediaLoadCallback = new ResultCallback<MediaResponse>() {
        @Override
        public void onResult(MediaResponse result) {
            loadingNextPage = false;
            MediaUtil.removeUnsupportedMedia(result.items);
            adapter.getCache().maxId = result.nextMaxId;
            adapter.addMedia(result.items);
            BusProvider.getBus().post(adapter.getCache());
        }

        @Override
        public void onError(ErrorType errorType) {
            loadingNextPage = false;
        }
    };

    /**
     * Uses equals to find an earlier version: a match is replaced at its index, otherwise the item
     * is appended. The whole list is then re-serialized into the result. Calling twice with the
     * same item leaves a single entry holding the latest version.
     */
    public void updateMedia(Media newMedia) {
        if (mediaList.contains(newMedia)) {
            mediaList.set(mediaList.indexOf(newMedia), newMedia);
        } else {
            mediaList.add(newMedia);
        }
        resultIntent.putExtra("media", new Gson().toJson(mediaList));
        setResult(RESULT_OK, resultIntent);
    }
}
