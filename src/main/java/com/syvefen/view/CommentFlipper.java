package com.syvefen.view;

import android.content.Context;
import android.widget.AdapterViewFlipper;

/**
 * Flips through a card's latest comments.
 */
public class CommentFlipper extends AdapterViewFlipper {
    public CommentFlipper(Context context) {
        super(context);
    }
}
