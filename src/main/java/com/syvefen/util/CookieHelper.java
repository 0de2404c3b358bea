/*
 * Collects the session and CSRF cookies that the WebView cookie store holds for a URL into one
 * header-style string.
 */
package com.syvefen.util;

import android.webkit.CookieManager;

public class CookieHelper {
    public static String getSessionCookies(String url) {
        StringBuilder builder = new StringBuilder();
        String all = CookieManager.getInstance().getCookie(url);
        if (all != null) {
            String[] cookies = all.split(";");
            for (String cookie : cookies) {
                // Pieces are matched by substring, so "a=1; sessionid=x; csrftoken=y" gives
                // "sessionid=x;csrftoken=y;", and no cookies give an empty string.
                if (cookie.contains("sessionid")) {
                    builder.append(cookie.trim()).append(";");
                } else if (cookie.contains("csrftoken")) {
                    builder.append(cookie.trim()).append(";");
                }
            }
        }
        return builder.toString();
    }
}
