/*
 * Routes taps on a container to a GestureCallback, reading the double-tap-to-like preference
 * afresh on every event. When it is on, a GestureDetector fed by the touch listener reports
 * confirmed single taps and double taps, and a double tap also animates the target in and out.
 * When it is off, the click listener reports each tap at once as a single tap. A tap reaches both
 * the detector and the click listener, and only the one matching the preference acts.
 */
package com.syvefen.util;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A utility class that provides methods to detect single or double tap gesture events
 */
public class GestureUtil {

    /**
     * Creates the right listeners to detect single or double tap events
     *
     * @param container The root component
     * @param target The view to show as an animation of 'like' when liked with double tap
     */
    public static void setupTapGestures(final ViewGroup container, final View target, final GestureCallback callback) {
        GestureDetector gestureDetector = new GestureDetector(container.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (AppPreferences.isDoubleTapToLikeEnabled(container.getContext())) {

                    // animate the target
                    target.setAlpha(0.f);
                    target.setScaleX(0.5f);
                    target.setScaleY(0.5f);
                    // The target starts invisible at half size and grows to 90% opacity and full
                    // size over 300 ms; onDoubleTap fires when that growth ends.
                    target.animate()
                            .withStartAction(new Runnable() {
                                @Override
                                public void run() {
                                    target.setVisibility(View.VISIBLE);
                                }
                            })
                            .alpha(0.9f)
                            .scaleX(1.f)
                            .scaleY(1.f)
                            .setDuration(300)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onDoubleTap();
                                }
                            })
                            .start();

                    // The fade-out is scheduled 1000 ms after the tap, not after the pop-in, so
                    // the target stays shown for about 700 ms before shrinking over 300 ms and
                    // being hidden.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            target.animate()
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            target.setVisibility(View.GONE);
                                        }
                                    })
                                    .alpha(0.0f)
                                    .scaleX(0.5f)
                                    .scaleY(0.5f)
                                    .setDuration(300)
                                    .start();
                        }
                    }, 1000);
                }

                return super.onDoubleTap(e);
            }

            // Called only once the double-tap window has passed without a second tap, so a single
            // tap arrives later here than through the click listener.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (AppPreferences.isDoubleTapToLikeEnabled(container.getContext())) {
                    callback.onSingleTap();
                }
                return super.onSingleTapConfirmed(e);
            }
        });


        // Setting a click listener also makes the container clickable, so it receives clicks even
        // if it was not clickable before.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppPreferences.isDoubleTapToLikeEnabled(container.getContext())) {
                    callback.onSingleTap();
                }
            }
        });

        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets the event continue to the view's own handling, which is
                // what still fires the click listener.
                return false;
            }
        });
    }

    /**
     * Its methods are empty, so callers override only the taps they care about.
     */
    public static class GestureCallback {

        /**
         * A double tap has been done on the container
         */
        public void onDoubleTap() {

        }

        /**
         * A single tap has been done on the container
         */
        public void onSingleTap() {

        }

    }
}
