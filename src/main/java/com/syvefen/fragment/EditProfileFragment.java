/*
 * Shows an account-edit web page inside the app as a stripped-down form. onCreate fills the
 * padding and injectedScript fields inherited from WebFragment, then clears every WebView cookie.
 * The script hides the page's navigation, footer, header, form actions and some sections, and in
 * dark theme it recolors the form controls. The options menu supplies a save action that clicks
 * the page's own submit button, while any other item closes the activity.
 */
package com.syvefen.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.syvefen.R;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.MiscUtils;
import com.syvefen.util.ThemeUtils;

public class EditProfileFragment extends WebFragment {
    public EditProfileFragment() {
    }

    /**
     * The page address travels in the "url" argument, so the WebFragment base reads it from the
     * arguments rather than from a field set here.
     */
    public static EditProfileFragment newInstance() {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://www.instagram.com/accounts/edit/");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Top, right and bottom get 6 dp each, converted to pixels for the device density; left
        // padding is not assigned here.
        paddingTop = paddingRight = paddingBottom = MiscUtils.dpToPx(6);

        // Each statement takes element [0] of a selector result, so it touches only the first
        // match on the page.
        injectedScript = "" +
                "$('.top-bar')[0].style.display='none';\n" +//Hide the top navigation bar
                "$('.sidebar')[0].style.display='none';\n" +//Hide the sidebar
                "$('.page-footer')[0].style.display='none';\n" +//Hide the page footer
                "$('.nav-page-content')[0].style.paddingBottom='0';\n" +//Get rid of the bottom padding
                "$('.nav-page-content header')[0].style.display='none';\n" +//Hide the page header
                "$('.form-actions')[0].style.display='none';\n" +//Hide the form actions
                "$('.remove-account')[0].style.display='none';\n" +//Hide the remove account button
                "$('.root')[0].style.minHeight='0';\n" +//Remove the minimum height of the root container
                "$(\"p[name='gender_section']\")[0].style.display='none';\n" +//Hide the gender chooser
                "$(\"p[name='chaining_enabled_section']\")[0].style.display='none';\n";//Hide the chaining section

        //Apply dark theme styles if dark theme is enabled
        if (AppPreferences.isDarkTheme(getActivity())) {
            String borderColor = MiscUtils.toHexColor(ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.dividerColor));
            String backgroundColor = MiscUtils.toHexColor(ThemeUtils.resolveThemeAttribute(getActivity(), android.R.attr.windowBackground));
            String textColor = MiscUtils.toHexColor(Color.WHITE);
            String labelColor = MiscUtils.toHexColor(getResources().getColor(R.color.text_grey));

            // The while(m--) loop walks the elements backwards; with 3 labels it colors indices 2,
            // 1 and 0, then stops when m reaches 0.
            injectedScript += "var labels = document.getElementsByTagName(\"label\"), m = labels.length; while(m--) {labels[m].style.color = \"" +
                    labelColor + "\";}";

            // Inputs and textareas get white text, the window background color and a border in the
            // theme divider color, so typed text stays readable on the dark background.
            injectedScript += "var items = document.getElementsByTagName(\"input\"), n = items.length; while(n--) {items[n].style.color = \"" +
                    textColor + "\";items[n].style.background = \"" + backgroundColor + "\";items[n].style.border = \"1px solid" + borderColor + "\";}";

            injectedScript += "var items = document.getElementsByTagName(\"textarea\"), n = items.length; while(n--) {items[n].style.color = \"" +
                    textColor + "\";items[n].style.background = \"" + backgroundColor + "\";items[n].style.border = \"1px solid" + borderColor + "\";}";
        }

        //Clear all web view cookies
        CookieSyncManager.createInstance(getActivity());
        // CookieSyncManager must exist before sync() is called; createInstance above sets it up,
        // and sync() then pushes the cookie removal through.
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_profile, menu);
        //Set the color of the save icon to the theme's accent color
        if (AppPreferences.isLightTheme(getActivity())) {
            int accentColor = ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.colorAccent);
            MenuItem saveIcon = menu.findItem(R.id.action_save);

            // The icon is wrapped and mutated before tinting, so the accent tint changes only this
            // menu item's drawable and not other users of the same resource.
            Drawable icon = DrawableCompat.wrap(saveIcon.getIcon());
            DrawableCompat.setTint(icon.mutate(), accentColor);
            saveIcon.setIcon(icon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            //Trigger the click handler for the save button
            String script = "" +
                    "javascript:(function() { " +
                    "$('.button-green')[0].click();\n" +
                    "})()";
            // The action works by clicking the first element with class button-green on the loaded
            // page, which submits the form through the page's own handler.
            runScript(webView, script);
            // RESULT_OK is set as soon as the click is scripted, before the page reports whether
            // the save succeeded.
            getActivity().setResult(Activity.RESULT_OK);
        } else {
            //Any other item finishes the activity
            getActivity().finish();
        }
        // Both branches fall through to the base class, whose return value is passed back
        // unchanged.
        return super.onOptionsItemSelected(item);
    }
}
