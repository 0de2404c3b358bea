/*
 * Shows a web login page with all cookies cleared and closes as soon as a RefreshEvent arrives on
 * the shared bus. Cookies are wiped on every create, but the web fragment is added only on first
 * creation. The activity listens for the event only between resume and pause.
 */
package com.syvefen.activity;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.squareup.otto.Subscribe;
import com.syvefen.R;
import com.syvefen.event.RefreshEvent;
import com.syvefen.fragment.WebFragment;
import com.syvefen.util.BusProvider;

public class CommentLoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_login);

        // The CookieSyncManager instance must exist before sync is called. Removing every cookie
        // and then syncing makes the page load with no cookies from an earlier session.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();

        if (savedInstanceState == null) {
            WebFragment fragment = WebFragment.newInstance("https://instagram.com/accounts/login/");
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, WebFragment.class.getSimpleName()).commit();
        }
    }

    /**
     * Any RefreshEvent received while resumed ends the activity, and the event's contents are
     * never read.
     */
    @Subscribe
    public void onCookieUpdate(RefreshEvent event) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getBus().unregister(this);
        super.onPause();
    }
}
