package com.syvefen.util;

import android.text.style.URLSpan;

/**
 * A tappable web or mail link in a text.
 */
public class ClickableUrlSpan extends URLSpan {
    public ClickableUrlSpan(String url) {
        super(url);
    }
}
