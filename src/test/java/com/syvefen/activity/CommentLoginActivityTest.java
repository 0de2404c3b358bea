/*
 * Checks the web login used for commenting, with a selected account already saved. On start the
 * activity clears old web cookies and loads the login page. Each finished page is then looked at:
 * with no session cookies it keeps going. Once csrftoken and sessionid are set, it finishes and
 * writes them into the account, each followed by a semicolon.
 */
package com.syvefen.activity;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.syvefen.R;
import com.syvefen.model.Account;
import com.syvefen.util.AccountStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentLoginActivityTest {

    @Test
    public void webLoginStoresTheSessionCookiesAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("token", null, null);
        account.selected = true;
        // The stored cookie is read back from this selected account at the end.
        AccountStore.saveAccounts(app, Collections.singletonList(account));
        // A cookie on another host. Its absence after setup shows the activity cleared existing
        // cookies when it started.
        CookieManager.getInstance().setCookie("https://example.com/", "old=1");

        CommentLoginActivity activity = Robolectric.buildActivity(CommentLoginActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.web);
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        assertTrue(url, url.endsWith("/accounts/login/"));
        assertEquals(null, CookieManager.getInstance().getCookie("https://example.com/"));

        // The page finishes before the user signs in, then after: the session cookies are kept.
        shadow.getWebViewClient().onPageFinished(web, url);
        assertFalse(activity.isFinishing());
        CookieManager.getInstance().setCookie(url, "csrftoken=abc");
        CookieManager.getInstance().setCookie(url, "sessionid=s1");
        CookieManager.getInstance().setCookie(url, "other=x");
        shadow.getWebViewClient().onPageFinished(web, url);

        assertTrue(activity.isFinishing());
        // other=x is left out, and the kept pair comes in a fixed order.
        assertEquals("csrftoken=abc;sessionid=s1;", AccountStore.getSelectedAccount(app).cookie);
    }
}
