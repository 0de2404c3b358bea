package com.syvefen.util;

import android.text.style.ClickableSpan;

/**
 * A tappable user, tag or mention in a text; the creator says what a tap does.
 */
public abstract class UserLinkSpan extends ClickableSpan {
}
