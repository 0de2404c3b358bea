/*
 * Builds a login-help dialog whose body is HTML text with tappable links, plus a support button
 * that starts a feedback email about logging in.
 */
package com.syvefen.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvefen.R;
import com.syvefen.util.MiscUtils;

public class CantLogInFragment extends DialogFragment {
    public static CantLogInFragment newInstance() {
        return new CantLogInFragment();
    }

    public CantLogInFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_cant_log_in, null);
        TextView text = (TextView) view.findViewById(R.id.dialog_text);
        builder.setView(view);


        // Html.fromHtml turns the string's markup into styled spans, including any link spans.
        text.setText(Html.fromHtml(getString(R.string.login_help)));
        // Without a LinkMovementMethod, link spans in the text render but do not respond to taps.
        text.setMovementMethod(new LinkMovementMethod());


        builder.setPositiveButton(R.string.support, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the login title and explanation strings as the content of the feedback
                // email.
                MiscUtils.sendFeedbackEmail(getActivity(), getString(R.string.login), getString(R.string.login_help_explain));
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);


        return builder.create();
    }
}
