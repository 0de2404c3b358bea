/*
 * Opens TagActivity directly with a JSON Tag in the "TAG" extra, the same extra SearchActivityTest
 * reads. It checks that the title is the tag name with a leading # and that every loaded post's
 * caption contains that hashtag.
 */
package com.syvefen.activity;

import android.content.Intent;

import api.model.Media;
import api.model.Tag;

import com.google.gson.Gson;
import com.syvefen.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("bob", "builder22");
    }

    @Test
    public void showsTheTagsPosts() {
        Tag tag = new Tag();
        tag.name = "tea";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagActivity.class);
        // The key "TAG" and the JSON form must match what TagActivity reads.
        intent.putExtra("TAG", new Gson().toJson(tag));
        TagActivity activity = Robolectric.buildActivity(TagActivity.class, intent).setup().get();

        List<Media> media = activity.getCurrentMediaFragment().getMedia();
        // The fragment's list object is polled in place until the service's posts arrive.
        for (int i = 0; i < 500 && media.isEmpty(); i++) {
            TestSupport.idle();
        }

        assertEquals("#tea", activity.getTitle().toString());
        assertFalse(media.isEmpty());
        for (Media medium : media) {
            // The caption is the failure message, so a mismatch shows which post broke the rule.
            assertTrue(medium.caption.text, medium.caption.text.contains("#tea"));
        }
    }
}
