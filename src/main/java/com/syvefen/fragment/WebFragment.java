/*
 * Hosts a WebView page for the selected account. The account's saved cookie is copied into the web
 * cookie store, the page is loaded, and a WebViewClient swaps the spinner, retry button and page
 * as loads start, finish or fail. After each finished load, a script can add padding, a dark
 * background and a subclass script to the main page, then hands the page HTML back through
 * JsBridge. The client also intercepts custom-scheme user and media links, and saves new session
 * cookies on the account, posting a RefreshEvent when they change.
 */
package com.syvefen.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.syvefen.R;
import com.syvefen.event.RefreshEvent;
import com.syvefen.model.Account;
import com.syvefen.util.AccountStore;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.BusProvider;
import com.syvefen.util.CookieHelper;
import com.syvefen.util.MiscUtils;
import com.syvefen.util.TextLinkifier;
import com.syvefen.util.ThemeUtils;

public class WebFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The page this fragment was created for; only loads of exactly this URL get padding,
     * background and injectedScript.
     */
    protected String url;
    /**
     * Extra JavaScript from subclasses, placed inside the function run after the main page loads;
     * null adds nothing.
     */
    protected String injectedScript;
    /**
     * Body padding in pixels for each side; a side is set only when its value is non-zero.
     */
    protected int paddingLeft;
    protected int paddingTop;
    protected int paddingRight;
    protected int paddingBottom;
    protected WebView webView;
    protected View rootView;

    private Button retryButton;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;

    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        // Cookies are copied before the first load, so the request carries the account's session.
        syncCookies();
        bindViews(view);
        loadPage();

        return view;
    }

    private void bindViews(View view) {
        rootView = view.findViewById(R.id.root);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // The refresh spinner starts 48dp above the top and settles at 1.5 times the status bar
        // height; for example, a 24px status bar gives an end offset of 36px.
        swipeRefresh.setProgressViewOffset(false, -MiscUtils.dpToPx(48), (int) (MiscUtils.getStatusBarHeight() * 1.5));
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.colorPrimary));

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        retryButton = (Button) view.findViewById(R.id.retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryButton.setVisibility(View.GONE);
                loadPage();
            }
        });

        webView = (WebView) view.findViewById(R.id.web);
        setupWebView();
    }

    private void loadPage() {
        webView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // A 98 percent initial scale with a wide viewport and overview mode fits the page to the
        // view's width.
        webView.setInitialScale(98);
        webView.getSettings().setLoadWithOverviewMode(true);

        JsBridge jsBridge = new JsBridge(getActivity());
        // Exposes JsBridge to page scripts as window.Android, which the scripts built in
        // onPageFinished call.
        webView.addJavascriptInterface(jsBridge, "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("instagram://user")) {
                    // Everything after the last '=' is taken as the id; for example, a link ending
                    // in "?x=42" opens profile "42".
                    String userId = url.substring(url.lastIndexOf("=") + 1);
                    TextLinkifier.openUserProfile(view.getContext(), userId);
                } else if (url.startsWith("instagram://media")) {
                    String mediaId = url.substring(url.lastIndexOf("=") + 1);
                    TextLinkifier.openMediaDetail(view.getContext(), mediaId);
                } else {
                    // Other URLs get the default handling; handled custom links return true, so
                    // the WebView does not try to load them.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                return true;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);

                // Callbacks can arrive after the fragment is detached, so isAdded() guards every
                // later use of getActivity() and the views.
                if (isAdded()) {
                    swipeRefresh.setEnabled(true);
                    swipeRefresh.setRefreshing(false);

                    String js = "javascript:(function() { ";

                    // Other pages, such as redirects, get no styling, but the HTML hand-off below
                    // runs for every finished page.
                    if (url.equals(WebFragment.this.url)) {
                        if (injectedScript != null) js += injectedScript;

                        if (paddingLeft != 0) js += "document.body.style.paddingLeft=\"" + paddingLeft + "px\";";
                        if (paddingTop != 0) js += "document.body.style.paddingTop=\"" + paddingTop + "px\";";
                        if (paddingRight != 0) js += "document.body.style.paddingRight=\"" + paddingRight + "px\";";
                        if (paddingBottom != 0) js += "document.body.style.paddingBottom=\"" + paddingBottom + "px\";";

                        if (AppPreferences.isDarkTheme(getActivity())) {
                            // Under the dark theme, the body background is set to the window
                            // background color written as hex.
                            js += "document.body.style.background=\"" + MiscUtils.toHexColor(ThemeUtils.resolveThemeAttribute(getActivity(), android.R.attr.windowBackground)) + "\";";
                        }
                    }

                    // Delegate the generated html to the JavaScript interface
                    js += "window.Android.html('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');";

                    js += "})()";

                    runScript(view, js);


                    // Waits 250 ms after running the script before showing the page and hiding the
                    // spinner.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 250);

                    // On the profile edit page, a second script runs 500 ms later. It compares the
                    // username field with the selected account's username and calls showSnackBar
                    // through the bridge if they differ.
                    if (url.contains("/accounts/edit/")) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The activity can be gone by the time the delay ends, so it is
                                // checked again inside the runnable.
                                if (getActivity() != null) {
                                    String js = "javascript:(function() { " +
                                            "var displayName = $('input[name=username]').val();" +
                                            "if(displayName != undefined && displayName!='" + AccountStore.getSelectedAccount(getActivity()).user.username + "')Android.showSnackBar();\n" +
                                            "})()";

                                    runScript(view, js);
                                }
                            }
                        }, 500);
                    }

                    // User did log in -> refresh feed; a page of the same session changes nothing
                    String cookie = CookieHelper.getSessionCookies(url);
                    // A cookie counts as a login only if it holds both a session id and a CSRF
                    // token; it is saved and a refresh posted only when it differs from the stored
                    // cookie.
                    if (cookie.contains("sessionid") && cookie.contains("csrftoken")) {
                        Account account = AccountStore.getSelectedAccount(getActivity());
                        if (!cookie.equals(account.cookie)) {
                            account.cookie = CookieHelper.getSessionCookies(url);
                            AccountStore.updateAccount(getActivity(), account);

                            BusProvider.getBus().post(new RefreshEvent());
                        }
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Pull-to-refresh is disabled while a page loads and enabled again in
                // onPageFinished.
                swipeRefresh.setEnabled(false);

                // A pull-to-refresh keeps the old page visible with its own spinner; any other
                // load hides the page behind the progress bar.
                if (!swipeRefresh.isRefreshing()) {
                    progressBar.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the error page with a blank one and shows the retry button, which hides
                // itself and reloads url.
                webView.loadUrl("about:blank");

                webView.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(false);
                retryButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void syncCookies() {
        Account activeAccount = AccountStore.getSelectedAccount(getActivity());

        String activeAccountCookie = activeAccount.cookie;
        // A null or empty cookie leaves the cookie store untouched.
        if (!TextUtils.isEmpty(activeAccountCookie)) {
            CookieSyncManager.createInstance(getActivity());

            CookieManager cookieManager = CookieManager.getInstance();

            // The stored cookie is a semicolon-separated list, and each piece is set separately
            // for this fragment's URL; for example, "a=1;b=2" sets "a=1" and "b=2".
            String[] cookies = activeAccountCookie.split(";");
            for (String cookie : cookies) cookieManager.setCookie(url, cookie);

            CookieSyncManager.getInstance().sync();
        }
    }

    protected void runScript(WebView view, String js) {
        // evaluateJavascript exists from API 19; older versions run the "javascript:" URL through
        // loadUrl instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(js, null);
        } else {
            view.loadUrl(js);
        }
    }

    @Override
    public void onRefresh() {
        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webView.stopLoading();
        }
    }

    /**
     * Methods called from page scripts run off the main thread, so each one posts its UI work with
     * runOnUiThread.
     */
    public class JsBridge {

        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showSnackBar() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar snackbar = Snackbar.make(rootView, R.string.edit_profile_warning, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.login, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears every cookie before reloading, which drops the session so the
                            // page is loaded without it.
                            CookieManager.getInstance().removeAllCookie();
                            loadPage();
                        }
                    });

                    ThemeUtils.styleSnackbar(snackbar);
                    snackbar.show();
                }
            });
        }

        /**
         * Called from the page script with the page's HTML.
         */
        @JavascriptInterface
        public void html(final String html) {
            // Detects the JSON login-required error in the page text and sends the WebView to the
            // login page, with this fragment's URL as the next target.
            if (html.contains("{\"status\":\"fail\",\"message\":\"login_required\"}")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("https://instagram.com/accounts/login/?next=" + url);
                    }
                });
            }
        }
    }
}
