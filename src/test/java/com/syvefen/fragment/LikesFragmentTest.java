/*
 * Opens the drawer's Likes section as alice, waits until her three liked posts have loaded, and
 * taps the second one. It checks that the detail screen is told to read from the likes cache entry
 * at that position.
 */
package com.syvefen.fragment;

import android.content.Intent;
import android.view.View;

import com.syvefen.R;
import com.syvefen.TestSupport;
import com.syvefen.activity.MediumDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LikesFragmentTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("alice", "wonderland1");
    }

    /**
     * Job: the drawer's Likes item shows the posts one liked; a tap opens the detail on that post
     * over the likes grid's entry.
     */
    @Test
    public void showsLikedPostsAndOpensOne() {
        LikesFragment likes = (LikesFragment) TestSupport.openFromDrawer(3, null);
        // Waits until at least three posts are present, at most 500 idle passes.
        for (int i = 0; i < 500 && likes.getMedia().size() < 3; i++) {
            TestSupport.idle();
        }
        TestSupport.layout(likes.recyclerView);

        // alice likes 102, 104 and 106
        assertEquals("106 104 102", likes.getMedia().get(0).pk + " " + likes.getMedia().get(1).pk + " " + likes.getMedia().get(2).pk);
        ((View) likes.recyclerView.getChildAt(1).findViewById(R.id.image_view).getParent()).performClick();
        Intent detail = shadowOf(likes.getActivity()).getNextStartedActivity();
        assertEquals(MediumDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail reads posts from the likes grid's cache entry rather than receiving them in
        // the intent.
        assertEquals("likes_grid_cache", detail.getStringExtra("mediacache"));
        assertEquals(1, detail.getIntExtra("extra_current_item_position", -1));
    }
}
