/*
 * Checks the place detail screen. A Location is built in the test, passed through
 * PlaceDetailActivity.start from a bare host activity, and the queued intent builds the place
 * screen. The test waits for the feed fragment's media list, then checks the title, three posts
 * tagged with the place, and a pixel drawn by the map. Native graphics mode lets the map draw real
 * pixels into a bitmap.
 */
package com.syvefen.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import api.model.Location;
import api.model.Media;

import com.syvefen.R;
import com.syvefen.TestSupport;
import com.syvefen.util.MediaFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceDetailActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("alice", "wonderland1");
    }

    /**
     * Job: a post's place opens with its name, a map marked at its spot and a grid of its posts.
     */
    @Test
    public void showsPlaceMarkerAndItsPosts() {
        // The expected title and the three posts depend on the service knowing this place id.
        Location place = new Location();
        place.facebookPlacesId = 1001;
        place.name = "Rose Garden";
        place.lat = 51.752;
        place.lng = -1.2577;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlaceDetailActivity.start(host, place);
        PlaceDetailActivity activity = Robolectric.buildActivity(PlaceDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().visible().get();
        // The loop below re-checks this same list object, so it only ends if the fragment fills
        // the list in place.
        List<Media> media = ((MediaFeed) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getMedia();
        for (int i = 0; i < 500 && media.isEmpty(); i++) {
            TestSupport.idle();
        }

        assertEquals("Rose Garden", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(3, media.size());
        for (Media medium : media) {
            assertEquals("Rose Garden", medium.location.name);
        }
        // Layout comes first so the map has a size; Bitmap.createBitmap throws when the width or
        // height is zero.
        TestSupport.layout(activity.getWindow().getDecorView());
        View map = activity.findViewById(R.id.mapview);
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        // the camera is on the place, so its marker sits in the middle
        assertEquals(Color.RED, bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2));
    }
}
