/*
 * Inflates the about screen and fills in its version line and HTML body.
 */
package com.syvefen.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvefen.R;
import com.syvefen.util.HtmlUtil;
import com.syvefen.util.MiscUtils;

public class AboutFragment extends Fragment {
    public AboutFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        populateViews(view);
        return view;
    }

    private void populateViews(View view) {
        TextView version = (TextView) view.findViewById(R.id.version);
        // Joins the version label and the installed app version with one space.
        version.setText(getString(R.string.version) + " " + MiscUtils.getAppVersion(view.getContext()));
        TextView body = (TextView) view.findViewById(R.id.body);
        // The body string is HTML; converting it to spanned text and setting LinkMovementMethod
        // makes its links tappable.
        body.setText(HtmlUtil.toSpanned(getString(R.string.about_body)));
        body.setMovementMethod(new LinkMovementMethod());
    }
}
