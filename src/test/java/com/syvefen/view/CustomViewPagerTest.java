/*
 * Checks that CustomViewPager ignores a swipe while disabled and turns the page while enabled. A
 * three-page adapter creates plain Views. The pager becomes the activity's content and the main
 * looper is idled so the pager has a size. The same synthetic left swipe is then sent twice:
 * disabled, the pager stays on page 0; enabled, it moves to page 1.
 */
package com.syvefen.view;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomViewPagerTest {

    @Test
    public void swipePagesOnlyWhileEnabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomViewPager pager = new CustomViewPager(activity, null);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so a view matches its
                // key by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                // The adapter must add the page to the container itself, because the pager only
                // keeps the returned key.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // the pager fills its pages only once it is attached to a window and laid out
        activity.setContentView(pager);
        // Runs the pending layout so the pager has a real width. Without this, every x in
        // swipeLeft would be 0 and nothing would move.
        shadowOf(getMainLooper()).idle();

        pager.setEnabled(false);
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());

        pager.setEnabled(true);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * Drags from 90% to 10% of the width in ten steps.
     */
    private static void swipeLeft(View view) {
        // Read as float so the fractions of the width below are not truncated.
        float width = view.getWidth();
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move goes 8% of the width further left and 10 ms later, so move 10 lands at 10%
            // of the width, where ACTION_UP is sent at 110 ms. For example, a 480 px pager goes
            // from 432 px to 48 px.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, width * (0.9f - i * 0.08f), y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, width * 0.1f, y, 0));
    }
}
