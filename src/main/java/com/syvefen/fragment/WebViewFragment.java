/*
 * Shows a page of the base site in a WebView, built from a relative path passed in the arguments,
 * with pull-to-refresh, a loading spinner and a retry button. onCreate reads the path, then
 * onCreateView copies the stored account cookie into the cookie store before it builds the views
 * and starts the load. When a page finishes, the client injects script that applies padding, a
 * theme background and subclass script, then hands the page's HTML back through the object
 * registered as Android. The same callback writes any session cookie it finds back to the current
 * account, which initCookies reads on the next start.
 */
package com.syvefen.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.syvefen.R;
import com.syvefen.model.Account;
import com.syvefen.util.LinkUtils;
import com.syvefen.util.Settings;
import com.syvefen.util.Store;
import com.syvefen.util.ThemeUtils;
import com.syvefen.util.Utils;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Every load joins this with mUrl, so a path such as "/accounts/edit/" yields the full
     * address.
     */
    public static final String BASE_URL = "https://instagram.com";
    public static final String EXTRA_URL = "url";

    /**
     * Padding in pixels for the page body, read in onPageFinished, so subclasses must set these
     * before a load ends; zero adds no rule and the page keeps its own padding.
     */
    protected int mPaddingTop, mPaddingBottom, mPaddingLeft, mPaddingRight;
    /**
     * Script spliced inside the injected function, only on the page whose address equals the base
     * plus mUrl; null adds nothing.
     */
    protected String mJavaScript;

    protected String mUrl;

    protected WebView mWebView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mProgressBar;
    private Button mRetryButton;

    /**
     * The path goes into the arguments bundle so it survives fragment recreation and is read back
     * in onCreate.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrl = getArguments().getString(EXTRA_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cookies are set before the views start the first load; in the other order the first
        // request would go out without the saved session.
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        // init cookies
        initCookies();

        // init Views
        initViews(view);
        // load page
        loadWebView();

        return view;
    }

    private void initViews(View view) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // The refresh indicator starts hidden above the top and travels down to one and a half
        // status bar heights.
        mSwipeRefreshLayout.setProgressViewOffset(false, -Utils.px(48), (int) (Utils.getStatusBarHeight() * 1.5));
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

        mRetryButton = (Button) view.findViewById(R.id.retry);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden before reloading; onReceivedError shows it again if this
                // attempt fails too.
                mRetryButton.setVisibility(View.GONE);
                loadWebView();
            }
        });

        mWebView = (WebView) view.findViewById(R.id.web);
        initWebView();
    }

    private void loadWebView() {
        mWebView.loadUrl(BASE_URL + mUrl);
    }

    protected void initWebView() {
        // The script bridge and all injected styling rely on JavaScript being on; wide viewport
        // with overview mode fits the page width to the view.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setInitialScale(98);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        JavascriptInterface javascriptInterface = new JavascriptInterface(getActivity());
        // Injected scripts reach this object as window.Android and call its html and showSnackBar
        // methods.
        mWebView.addJavascriptInterface(javascriptInterface, "Android");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("instagram://user")) {
                    String username = url.substring(url.lastIndexOf("=") + 1);
                    LinkUtils.searchAndOpenProfile(view.getContext(), username);
                } else if (url.startsWith("instagram://media")) {
                    String mediaId = url.substring(url.lastIndexOf("=") + 1);
                    LinkUtils.searchAndOpenMedia(view.getContext(), mediaId);
                } else {
                    // Other URLs get the default answer, so the WebView loads them itself.
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // Returning true marks the link as handled, so the WebView does not navigate to
                // it.
                return true;
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                // The callback can arrive after the fragment is detached, and the steps below need
                // an attached activity.
                if (!isAdded()) return;

                // Refresh was turned off in onPageStarted; it is turned back on and its spinner
                // stopped once loading ends.
                mSwipeRefreshLayout.setEnabled(true);
                mSwipeRefreshLayout.setRefreshing(false);

                String js = "javascript:(function() { ";
                // Styling and subclass script apply only to the fragment's own page, not to pages
                // reached by links or redirects, such as the login page.
                if (url.equals(BASE_URL + mUrl)) {
                    if (mJavaScript != null)
                        js += mJavaScript;
                    if (mPaddingLeft != 0)
                        js += "document.body.style.paddingLeft=\"" + mPaddingLeft + "px\";";
                    if (mPaddingTop != 0)
                        js += "document.body.style.paddingTop=\"" + mPaddingTop + "px\";";
                    if (mPaddingRight != 0)
                        js += "document.body.style.paddingRight=\"" + mPaddingRight + "px\";";
                    if (mPaddingBottom != 0)
                        js += "document.body.style.paddingBottom=\"" + mPaddingBottom + "px\";";

                    if (Settings.isDarkTheme(getActivity())) {
                        String backgroundColor = Utils.toHex(ThemeUtils.getThemeColor(getActivity(), android.R.attr.windowBackground));
                        js += "document.body.style.background=\"" + backgroundColor + "\";";
                    }
                }

                // Appended outside the check above, so html receives every finished page,
                // including the login failure it watches for.
                js += "window.Android.html('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');";
                js += "})()";
                loadJavaScript(view, js);

                // The page stays hidden for another 250 ms after the script is sent, then replaces
                // the spinner.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 250);

                // Runs only when isFree() returns false and on the fragment's own page: 500 ms
                // later it compares the page's username field with the stored account and calls
                // showSnackBar when they differ; a missing field gives undefined and is ignored.
                if (!isFree() && url.equals(BASE_URL + mUrl)) {
                    // check if user is the same as current account
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The activity can be gone by the time the delayed task runs.
                            if (getActivity() != null) {
                                String username = Store.getCurrentAccount(getActivity()).user.username;
                                // The check relies on a $ function defined by the page itself.
                                String getUserNameJS = "javascript:(function() { var displayName = $('input[name=username]').val();if(displayName != undefined && displayName!='" + username + "')Android.showSnackBar();\n})()";
                                loadJavaScript(view, getUserNameJS);
                            }
                        }
                    }, 500);
                }

                // store session cookie
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie(url);
                if (cookies != null) {
                    // The cookie string is split on ';' and each part trimmed: "csrftoken=x;
                    // sessionid=abc" yields "sessionid=abc", stored whole as the account cookie.
                    // If several parts match, the last one written wins.
                    String[] cookieParts = cookies.split(";");
                    for (String cookie : cookieParts) {
                        if (cookie.contains("sessionid=")) {
                            String sessionId = cookie.trim();
                            Account account = Store.getCurrentAccount(getActivity());
                            account.cookie = sessionId;
                            Store.updateAccount(getActivity(), account);
                        }
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Pull-to-refresh stays off until onPageFinished; when the load came from a pull,
                // the page stays visible and only the refresh spinner shows.
                mSwipeRefreshLayout.setEnabled(false);
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A blank page replaces the error page, and the retry button reloads the
                // fragment's own address.
                mWebView.loadUrl("about:blank");
                mWebView.setVisibility(View.INVISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
                mRetryButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initCookies() {
        Account currentAccount = Store.getCurrentAccount(getActivity());
        String cookie = currentAccount.cookie;
        // With no saved cookie nothing is set, and whatever cookies the WebView already holds are
        // left as they are.
        if (!TextUtils.isEmpty(cookie)) { // cookie not empty, use it
            // CookieSyncManager must be created before getInstance is called; sync then writes the
            // new cookie to storage.
            CookieSyncManager.createInstance(getActivity());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(BASE_URL + mUrl, cookie);
            CookieSyncManager.getInstance().sync();
        }
    }

    protected void loadJavaScript(WebView view, String javaScript) {
        // evaluateJavascript exists from KitKat on; older versions run script by loading a
        // javascript: URL, which is why callers build strings with that prefix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(javaScript, null);
        } else {
            view.loadUrl(javaScript);
        }
    }

    @Override
    public void onRefresh() {
        // Reloads the same address as the first load, so the styling in onPageFinished applies
        // again.
        mWebView.loadUrl(BASE_URL + mUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mWebView is null if no view was ever created.
        if (mWebView != null)
            mWebView.stopLoading();
    }

    public class JavascriptInterface {
        Context mContext;

        JavascriptInterface(Context context) {
            mContext = context;
        }

        @android.webkit.JavascriptInterface
        public void showSnackBar() {
            // Bridge methods are called on a WebView background thread, so the UI work is posted
            // to the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar snackbar = Snackbar.with(getActivity())
                            .text(R.string.edit_profile_warning)
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .type(SnackbarType.MULTI_LINE)
                            .actionColorResource(R.color.blue_light)
                            .actionLabel(R.string.login)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    // Every cookie is cleared before the reload, so the page loads
                                    // with no session at all.
                                    CookieManager.getInstance().removeAllCookie();
                                    loadWebView();
                                }
                            })
                            .swipeToDismiss(true);
                    SnackbarManager.show(snackbar, getActivity());
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void html(String html) {
            // When the page holds the site's login_required failure JSON, it loads the login page
            // with the fragment's path passed as next; that address differs from the base plus
            // mUrl, so no styling is injected there.
            if (html.contains("{\"status\":\"fail\",\"message\":\"login_required\"}")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(BASE_URL + "/accounts/login/?next=" + mUrl);
                    }
                });
            }
        }
    }

}
