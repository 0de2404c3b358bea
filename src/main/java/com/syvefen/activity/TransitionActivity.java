/*
 * Keeps a grid of media in step with a detail screen when the user returns to it through a
 * shared-element transition. onActivityReenter copies the returned extras, scrolls the current
 * feed to the returned item position and postpones the enter transition. It then starts the
 * transition 100 ms later. During that transition, sharedElementCallback remaps the shared element
 * to the image of the returned item and clears the stored extras. Fragments are tracked through
 * weak references as they attach, so the visible MediaFeed can be found. Before Lollipop,
 * onActivityResult only scrolls, without animation.
 */
package com.syvefen.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.SharedElementCallback;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.util.Range;
import android.view.View;

import api.model.Media;

import com.syvefen.R;
import com.syvefen.util.MediaFeed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TransitionActivity extends BaseActivity {
    /**
     * Holds a copy of the extras from the last reenter. onActivityReenter sets it and the shared
     * element callback clears it once used, so null means no remap is pending.
     */
    private Bundle reenterExtras;

    private void clearReenterExtras() {
        reenterExtras = null;
    }

    /**
     * Kept in attach order, which getCurrentMediaFragment relies on when it scans from the end.
     * Weak references let detached fragments be garbage-collected.
     */
    private List<WeakReference<Fragment>> fragmentRefs = new ArrayList<>();
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate so that, when this activity is returned to, the shared-element
        // mapping goes through sharedElementCallback.
        setExitSharedElementCallback(sharedElementCallback);
        // Created on the thread that runs onCreate, so the delayed transition start posted in
        // onActivityReenter runs on that thread.
        handler = new Handler();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        fragmentRefs.add(new WeakReference<>(fragment));
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // The transition is postponed so the feed can scroll to the returned item and lay it out
        // before shared elements are mapped and animated.
        supportPostponeEnterTransition();

        // The extras are copied so the callback can read them after this method returns. Without
        // extras, an empty Bundle makes both getInt lookups return -1, so ensureItemVisible does
        // nothing and the callback's containsKey check fails.
        reenterExtras = data != null && data.getExtras() != null ?
                new Bundle(data.getExtras()) : new Bundle();

        ensureItemVisible(reenterExtras.getInt("extra_old_item_position", -1),
                reenterExtras.getInt("extra_current_item_position", -1),
                getCurrentMediaFragment());

        // The postponed transition starts after a fixed 100 ms, whether or not the scroll has
        // finished by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                supportStartPostponedEnterTransition();
            }
        }, 100);
    }

    /**
     * Scrolls only when the item position changed and the new item is not fully visible. Example:
     * a GridLayoutManager fully shows items 3 to 8 and the user opened item 4; returning at 10
     * scrolls, returning at 5 does not. Other layout managers, StaggeredGridLayoutManager among
     * them, always scroll when the position changed. An oldItemPosition of -1 skips everything.
     */
    private void ensureItemVisible(int oldItemPosition,
                                   final int currentItemPosition,
                                   MediaFeed currentFeed) {
        if (oldItemPosition >= 0) {
            boolean smooth = false;
            if (oldItemPosition != currentItemPosition && currentFeed != null) {
                RecyclerView.LayoutManager layoutManager =
                        currentFeed.getRecyclerView().getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager glm = (GridLayoutManager) layoutManager;
                    int first = glm.findFirstCompletelyVisibleItemPosition();
                    int last = glm.findLastCompletelyVisibleItemPosition();
                    // Range.contains includes both ends, so an item at first or at last counts as
                    // visible.
                    Range<Integer> range = new Range<Integer>(first, last);
                    smooth = !range.contains(currentItemPosition);
                } else {
                    smooth = true;
                }
            }
            if (currentFeed != null && smooth) {
                scrollToItem(currentItemPosition);
            }
        }
    }

    /**
     * Needs getCurrentMediaFragment() to be non-null, because the feed is fetched again rather
     * than passed in. Staggered grids jump so the item sits at the top with offset 0, plain grids
     * scroll smoothly, and any other manager jumps with scrollToPosition.
     */
    protected void scrollToItem(int itemPosition) {
        RecyclerView.LayoutManager layoutManager =
                getCurrentMediaFragment().getRecyclerView().getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).scrollToPositionWithOffset(itemPosition,
                    0);
        } else {
            if (layoutManager instanceof GridLayoutManager) {
                getCurrentMediaFragment().getRecyclerView()
                        .smoothScrollToPosition(itemPosition);
            } else {
                layoutManager.scrollToPosition(itemPosition);
            }
        }
    }

    /**
     * Returns the most recently attached visible fragment that is a MediaFeed, or null if there is
     * none; the backward loop makes the latest one win.
     */
    public MediaFeed getCurrentMediaFragment() {
        List<Fragment> fragments = getVisibleFragments();
        for (int i = fragments.size() - 1; i > -1; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment instanceof MediaFeed) {
                return (MediaFeed) fragment;
            }
        }
        return null;
    }

    /**
     * The list is rebuilt on every call from the weak references, dropping fragments that were
     * collected or are not visible.
     */
    private List<Fragment> getVisibleFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (WeakReference<Fragment> ref : fragmentRefs) {
            Fragment fragment = ref.get();
            if (fragment != null && fragment.isVisible()) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    private final SharedElementCallback sharedElementCallback = new SharedElementCallback() {
        @Override
        public void onMapSharedElements(List<String> names,
                               Map<String, View> sharedElements) {
            // Runs only after a reenter that supplied the current position; otherwise the
            // framework's own mapping is left untouched.
            if (reenterExtras != null && reenterExtras
                    .containsKey("extra_current_item_position")) {
                int position = reenterExtras.getInt("extra_current_item_position");

                MediaFeed feed = getCurrentMediaFragment();
                // Each exit from this block calls clearReenterExtras(), so a stale position is
                // never reused.
                if (feed == null) {
                    clearReenterExtras();
                    return;
                }

                // Example: with 20 media loaded, position 25 skips the remap, but the extras are
                // still cleared below.
                if (position < feed.getMedia().size()) {
                    Media media = feed.getMedia().get(position);
                    String transitionName = media.id;
                    // Item views are tagged with their media id, which also serves as the
                    // transition name, so this finds the item view only while that item is in the
                    // recycler view's hierarchy.
                    View newSharedElement = feed.getRecyclerView()
                            .findViewWithTag(transitionName);
                    if (newSharedElement == null) {
                        clearReenterExtras();
                        return;
                    }

                    // The item view stores the id of its image view as a tag
                    newSharedElement = newSharedElement.findViewById(
                            (Integer) newSharedElement.getTag(R.string.image_view_id));

                    Log.d("feed", "new shared view: " + newSharedElement);

                    // Both collections are replaced by this single pair, so the return animation
                    // targets the returned item's image rather than the element that started the
                    // transition.
                    if (newSharedElement != null) {
                        names.clear();
                        names.add(transitionName);
                        sharedElements.clear();
                        sharedElements.put(transitionName, newSharedElement);
                    }
                }
                clearReenterExtras();
            }
        }

        @Override
        public void onSharedElementStart(List<String> names,
                               List<View> sharedElements, List<View> sharedElementSnapshots) {
            updateLocations(sharedElements);
        }

        @Override
        public void onSharedElementEnd(List<String> names,
                                List<View> sharedElements, List<View> sharedElementSnapshots) {
            updateLocations(sharedElements);
        }

        private void updateLocations(List<View> sharedElements) {
            for (View view : sharedElements) {
                int[] location = new int[2];
                view.getLocationInWindow(location);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityReenter is not called before Lollipop. The returned position is applied here
        // instead, without animation. -1 means the extra is absent; without a media feed there is
        // nothing to scroll.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && data != null) {

            int pos = data.getIntExtra("extra_current_item_position", -1);
            MediaFeed feed = getCurrentMediaFragment();
            if (pos > -1 && feed != null) {
                feed.getRecyclerView().scrollToPosition(pos);
            }
        }
    }
}
