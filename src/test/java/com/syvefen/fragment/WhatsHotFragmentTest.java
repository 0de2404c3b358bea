package com.syvefen.fragment;

import api.model.Media;

import com.syvefen.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WhatsHotFragmentTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("alice", "wonderland1");
    }

    /**
     * Job: the drawer's What's hot item shows the popular posts (public ones only), and a scroll at
     * the end of the grid loads the next page.
     */
    @Test
    public void showsPopularPostsAndLoadsTheNextPageOnScroll() {
        WhatsHotFragment hot = (WhatsHotFragment) TestSupport.openFromDrawer(4, null);
        for (int i = 0; i < 500 && hot.getMedia().size() < 3; i++) {
            TestSupport.idle();
        }
        assertEquals("[107, 106, 105]", pks(hot.getMedia()));

        TestSupport.layout(hot.recyclerView);
        hot.recyclerView.smoothScrollBy(0, 100);
        for (int i = 0; i < 500 && hot.getMedia().size() == 3; i++) {
            TestSupport.idle();
        }
        // carol's post 103 is private
        assertEquals("[107, 106, 105, 104, 102, 101]", pks(hot.getMedia()));
    }

    private static String pks(List<Media> media) {
        List<Long> pks = new ArrayList<>();
        for (Media medium : media) {
            pks.add(medium.pk);
        }
        return pks.toString();
    }
}
