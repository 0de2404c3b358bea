/*
 * Sets up a web view fragment for an activity page, built through newInstance with the page url in
 * its arguments. onCreate sets equal padding on all sides and builds a JavaScript string that
 * hides friend-request elements. In the dark theme, onCreate appends rules that recolour
 * thumbnails, text, links, timestamps and dividers. initWebView and onActivityCreated then adjust
 * text zoom, the top margin and the title depending on orientation and API level.
 */
package com.syvefen.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.syvefen.R;
import com.syvefen.util.Settings;
import com.syvefen.util.ThemeUtils;
import com.syvefen.util.Utils;

public class ActivityPagerFragment extends WebViewFragment {

    /**
     * Factory that stores the url in the arguments bundle under the key "url", so it is kept when
     * the fragment is recreated.
     */
    public static ActivityPagerFragment newInstance(String url) {
        ActivityPagerFragment fragment = new ActivityPagerFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One pixel value, from Utils.px(4), is given to all four padding fields.
        final int FOUR_DP = Utils.px(4);
        mPaddingLeft = mPaddingTop = mPaddingRight = mPaddingBottom = FOUR_DP;

        // Hide friend requests.
        mJavaScript = "var friendRequests = document.getElementsByClassName(\"friend-requests\"), l = friendRequests.length; while(l--) {friendRequests[l].style.display = \"none\";}";

        // The dark-theme snippets are appended after the friend-request snippet, so the script
        // runs in that order: hide, borders, text and links, timestamps, dividers.
        if (Settings.isDarkTheme(getActivity())) {
            // Each color is turned into a hex string before it is put into the script, because the
            // page styles take string literals.
            String dividerColor = Utils.toHex(ThemeUtils.getThemeColor(getActivity(), R.attr.dividerColor));
            String borderColor = Utils.toHex(getResources().getColor(android.R.color.black));
            String textColor = "#CCCCCC";
            String textLinkColor = Utils.toHex(ThemeUtils.getThemeColor(getActivity(), R.attr.textColorUsername));
            String timeStampColor = Utils.toHex(getResources().getColor(R.color.text_grey));

            // Thumbnail border color.
            mJavaScript += "var thumbnails = document.getElementsByClassName(\"thumbnail\"), i = thumbnails.length; while(i--) {thumbnails[i].style.border = \"1px solid" + borderColor + "\";}";
            // Text color.
            mJavaScript += "var text = document.getElementsByClassName(\"content-wrapper\"), j = text.length; while(j--) " +
                    "{var elem = text[j];elem.style.color = \"" + textColor + "\";" +
                    "var links = elem.getElementsByTagName('a'), k = links.length; while(k--) {links[k].style.color = \"" + textLinkColor + "\";}}";
            // Timestamp color.
            mJavaScript += "var timestamps = document.getElementsByClassName(\"timestamp\"), l = timestamps.length; while(l--) {timestamps[l].style.color = \"" + timeStampColor + "\";}";
            // Dividers.
            mJavaScript += "var group = document.getElementsByClassName(\"group\"), l = group.length; while(l--) {group[l].style.borderColor = \"" + dividerColor + "\";}";
        }
    }

    @Override
    protected void initWebView() {
        super.initWebView();

        if (isLandscape()) {
            // A zoom of 50 shows text at half its default size in landscape.
            mWebView.getSettings().setTextZoom(50);
        }

        // Runs only below API 17 (JELLY_BEAN_MR1).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Adjust the top margin for WebView to account for ActionBar.
            ((ViewGroup.MarginLayoutParams) ((View) mWebView.getParent()).getLayoutParams()).topMargin = getResources().getDimensionPixelSize(
                    R.dimen.abc_action_bar_default_height_material);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Same API check as in initWebView, so the title is set only on those older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Set activity title.
            getActivity().setTitle(R.string.activity);
        }
    }
}
