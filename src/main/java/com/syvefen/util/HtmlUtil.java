/*
 * Converts an HTML string to styled text, using legacy mode on Android N and later, which matches
 * what the older one-argument call does on earlier versions.
 */
package com.syvefen.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * A simple helper for Html related stuff
 *
 */
public class HtmlUtil {

    public static Spanned toSpanned(String html) {
        Spanned spanned = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(html);
        }

        return spanned;
    }
}
