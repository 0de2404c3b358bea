/*
 * Draws tappable username labels over a photo container at each tag's fractional position, hidden
 * at first behind a single show button. Layout waits for a pre-draw pass, so that the container's
 * measured size can turn fractions into pixel margins. The button and a full-size hide area toggle
 * the labels with fade animations, and tapping a label opens that user's profile. The container
 * must use FrameLayout params, because each inflated label's params are cast to them.
 */
package com.syvefen.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import api.model.In;
import api.model.User;
import api.model.Usertags;

import com.syvefen.R;
import com.syvefen.activity.ProfileActivity;

import java.util.ArrayList;
import java.util.List;

public class UserTagsOverlay {

    /**
     * Clears the container and makes it visible right away, while children are added only on its
     * next draw.
     */
    public static void showUserTags(final Usertags usertags, final ViewGroup parent) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View.OnClickListener tagClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                // Each label carries its User as the view tag, so one listener serves all of them.
                if (tag != null && tag instanceof User) {
                    ProfileActivity.start(context, (User) tag);
                }
            }
        };
        final List<View> tagViews = new ArrayList<>();

        parent.setVisibility(View.VISIBLE);
        parent.removeAllViews();
        parent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes this layout run only once; returning true lets
                // the frame draw.
                parent.getViewTreeObserver().removeOnPreDrawListener(this);

                // Added before the labels and the button, so it sits beneath them and gets only
                // taps that miss them. It stays gone until the tags are shown.
                final View hideArea = new View(context);
                hideArea.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                hideArea.setVisibility(View.GONE);
                parent.addView(hideArea);

                // Inflate each user tag
                for (In photoTag: usertags.in) {
                    // Positions are fractions of the container: index 0 is x and index 1 is y.
                    double x = photoTag.position.get(0).doubleValue(), y = photoTag.position.get(1).doubleValue();

                    TextView textView = (TextView) inflater.inflate(R.layout.view_user_in_photo, parent, false);
                    textView.setText(photoTag.user.username);

                    int containerWidth = parent.getWidth(),
                            containerHeight = parent.getHeight();
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                            textView.getLayoutParams();
                    // Labels right of 75% anchor to the end edge with the right-side background.
                    // Width 1000 and x 0.9 give a right margin of 1000 - 900 = 100.
                    if (x > 0.75) {
                        layoutParams.gravity = Gravity.END;
                        layoutParams.rightMargin = containerWidth - (int) (containerWidth * x);
                        textView.setBackgroundResource(R.drawable.user_in_photo_right);
                    } else {
                        layoutParams.leftMargin = (int) (containerWidth * x);
                        textView.setBackgroundResource(R.drawable.user_in_photo_left);
                    }
                    // y is capped at 0.8: height 1000 and y 0.95 give a top margin of 800.
                    if (y > 0.8)
                        y = 0.8;
                    layoutParams.topMargin = (int) (containerHeight * y);
                    textView.setLayoutParams(layoutParams);
                    textView.setOnClickListener(tagClickListener);
                    textView.setTag(photoTag.user);
                    // Every label starts gone until the show button reveals it.
                    textView.setVisibility(View.GONE);

                    parent.addView(textView);
                    tagViews.add(textView);
                }

                // Inflate and bind listeners for the actions view
                final View showButton = inflater.inflate(R.layout.view_users_in_photo_button, parent, false);
                // Added after the labels, so the button draws above them.
                showButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        showTags(tagViews, showButton, hideArea);
                    }
                });
                parent.addView(showButton);

                hideArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideTags(tagViews, showButton, hideArea);
                    }
                });

                return true;
            }
        });
    }

    /**
     * Fades each label in from 0, making it visible as the fade starts. Meanwhile the button fades
     * out, is then removed from layout, and the hide area is switched on.
     */
    private static void showTags(List<View> tagViews, final View controlButton, final View hideArea) {
        for (final View tag: tagViews) {
            tag.setAlpha(0);
            tag.animate().alpha(1).withStartAction(new Runnable() {
                @Override
                public void run() {
                    tag.setVisibility(View.VISIBLE);
                }
            });
        }
        controlButton.animate().alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                controlButton.setVisibility(View.GONE);
                hideArea.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reverses showTags: labels fade out and are set gone at the end, while the button becomes
     * visible and the hide area gone as the button's fade-in starts.
     */
    private static void hideTags(List<View> tagViews, final View controlButton, final View hideArea) {
        for (final View tag: tagViews) {
            tag.animate()
                    .alpha(0)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            tag.setVisibility(View.GONE);
                        }
                    });
        }
        controlButton.animate()
                .alpha(1)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        // showTags leaves the button at alpha 0, so its visibility must return
                        // before it fades back to 1.
                        controlButton.setVisibility(View.VISIBLE);
                        hideArea.setVisibility(View.GONE);
                    }
                });
    }

}
