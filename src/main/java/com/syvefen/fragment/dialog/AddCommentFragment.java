/*
 * Shows an information dialog with a "don't show this again" checkbox, and the static helpers let
 * callers read or set that opt-out flag in the default shared preferences before showing the
 * dialog. When created with a link, the OK button looks for an installed activity from one
 * specific package that can view the link, and launches it directly. If none is found, it hands
 * off to the host activity's fallback dialog. Without a link argument the dialog has no buttons at
 * all.
 */
package com.syvefen.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvefen.R;
import com.syvefen.activity.BaseActivity;

import java.util.List;

public class AddCommentFragment extends DialogFragment {
    public final static String ARG_LINK = "link";
    public final static String PREF_DONT_SHOW_AGAIN = "dont_show_add_comment_dialog_again";

    public static AddCommentFragment newInstance(String link) {
        AddCommentFragment fragment = new AddCommentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LINK, link);
        fragment.setArguments(args);
        return fragment;
    }

    public AddCommentFragment() {
    }

    /**
     * Returns false until setDontShowAgain has run; nothing here resets the flag, so the opt-out
     * is one-way.
     */
    public static boolean dontShowAgain(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_DONT_SHOW_AGAIN, false);
    }

    public static void setDontShowAgain(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The root is null because the AlertDialog supplies the parent once the view is passed to
        // setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_info, null);
        final CheckBox dontShowThisAgain = (CheckBox) view.findViewById(R.id.dont_show_this_again);
        TextView text = (TextView) view.findViewById(R.id.dialog_text);
        builder.setView(view);


        text.setText(R.string.add_comment_not_available);


        Bundle args = getArguments();
        // Buttons are only added when a link was passed, so an instance made with the plain
        // constructor shows only the text and checkbox.
        if (args != null && args.containsKey(ARG_LINK)) {
            final String link = args.getString(ARG_LINK);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Asks the package manager for every activity that can handle a VIEW intent
                    // for this URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                    // The opt-out is saved before the app lookup, so it is stored even when the
                    // fallback dialog ends up shown.
                    if (dontShowThisAgain.isChecked()) {
                        setDontShowAgain(getActivity());
                    }
                    if (!resInfos.isEmpty()) {
                        for (ResolveInfo resInfo : resInfos) {
                            String packageName = resInfo.activityInfo.packageName;
                            // This is a substring match, so any package whose name contains the
                            // string qualifies, and the first such entry in the query result is
                            // used.
                            if (packageName.contains("com.instagram.android")) {
                                // Pinning the component sends the intent straight to that
                                // activity, skipping the system chooser.
                                intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                                startActivity(intent);
                                dismiss();
                                // Returning here is what skips the fallback call below after a
                                // successful launch.
                                return;
                            }
                        }
                    }
                    ((BaseActivity) getActivity()).showInstagramMissingDialog();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        }


        return builder.create();
    }
}
