/*
 * Adds a heart-style overlay and gesture handling to a view group so that a double tap plays a
 * grow-and-fade animation and reports a like. A single tap reports a plain tap. The double-tap
 * setting is checked at each event. When it is on, taps go through the GestureDetector, whose
 * confirmed single tap waits until a double tap is ruled out. When it is off, the ordinary click
 * listener reports single taps at once. The Handler, detector and indicator are created once per
 * addTo call and shared by the listeners.
 */
package com.syvefen.util;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvefen.R;

public class DoubleTapToLike {
    /**
     * The indicator animates between these scale and alpha endpoints, starting invisible at half
     * size and showing at full size, 90% opaque.
     */
    private static final float FROM_SCALE = 0.5f;
    private final static float TO_SCALE = 1.0f;
    private final static float FROM_ALPHA = 0.0f;
    private final static float TO_ALPHA = 0.9f;

    /**
     * Delay in milliseconds from the tap to the start of the hide. With a 300 ms show, the
     * indicator holds for 700 ms, then fades out over 300 ms, ending about 1300 ms after the tap.
     */
    private final static long DURATION_STILL = 1000;
    private final static long DURATION_ANIMATION = 300;

    public static void addTo(final ViewGroup viewGroup, final Listener listener) {
        // The indicator is inflated with the group as layout parent, so its layout params fit the
        // group, but it is attached manually on the next line.
        final View indicator = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_double_tap_to_like, viewGroup, false);
        viewGroup.addView(indicator);
        // new Handler() binds to the calling thread's Looper, so addTo must run on a thread that
        // has one, normally the main thread.
        final Handler handler = new Handler();

        final GestureDetector gestureDetector = new GestureDetector(viewGroup.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (Settings.isDoubleTapToLikeEnabled(viewGroup.getContext())) {
                    // The indicator is reset to the start values before each run, so a second
                    // double tap restarts the show from the beginning.
                    indicator.setAlpha(FROM_ALPHA);
                    indicator.setScaleX(FROM_SCALE);
                    indicator.setScaleY(FROM_SCALE);

                    final Runnable animateOut = new Runnable() {
                        @Override
                        public void run() {
                            indicator.animate().withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    indicator.setVisibility(View.GONE);
                                }
                            }).alpha(FROM_ALPHA).scaleX(FROM_SCALE).scaleY(FROM_SCALE).setDuration(DURATION_ANIMATION).start();
                        }
                    };
                    indicator.animate().withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            indicator.setVisibility(View.VISIBLE);
                        }
                    }).alpha(TO_ALPHA).scaleX(TO_SCALE).scaleY(TO_SCALE).setDuration(DURATION_ANIMATION).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The like is reported when the show animation ends, not at the moment
                            // of the tap.
                            listener.onLike();
                        }
                    }).start();
                    // The hide is timed from the tap, not from the end of the show animation. A hide
                    // still pending from an earlier tap is dropped, so it cannot cut this one short.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(animateOut, DURATION_STILL);
                }
                // The indicator is still reset and animated only when the setting is on. When it
                // is off, a double tap does nothing here.
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (Settings.isDoubleTapToLikeEnabled(viewGroup.getContext())) {
                    listener.onSingleTap();
                }
                return super.onSingleTapConfirmed(e);
            }
        });

        viewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the setting is on, single taps are reported only through
                // onSingleTapConfirmed, and this check keeps them from being reported twice.
                if (!Settings.isDoubleTapToLikeEnabled(viewGroup.getContext())) {
                    listener.onSingleTap();
                }
            }
        });
        viewGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets the view go on handling the touch itself, which is what
                // still fires the click listener above.
                return false;
            }
        });
    }

    /**
     * Both callbacks are empty, so callers override only the ones they need.
     */
    public static class Listener {
        public void onLike() {

        }

        public void onSingleTap() {

        }
    }
}
