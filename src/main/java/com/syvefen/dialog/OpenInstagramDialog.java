package com.syvefen.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvefen.R;
import com.syvefen.activity.BaseActivity;

import java.util.List;

/**
 * Shows a fixed error message and, when built with a link, an OK button that opens that link in
 * the Instagram app only. The link travels in the fragment arguments, and onCreateDialog reads it
 * back. On OK, the package manager is asked which activities can view the URI, and the first one
 * whose package name contains the Instagram package id is started. If activities resolve but none
 * belongs to Instagram, the host is asked to show its missing-app dialog, so the host activity
 * must be a BaseActivity.
 */
public class OpenInstagramDialog extends DialogFragment
{
    public static OpenInstagramDialog createForLink(String link)
    {
        OpenInstagramDialog fragment = new OpenInstagramDialog();
        Bundle args = new Bundle();
        args.putString("link", link);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_info, null);
        CheckBox dontShowAgain = (CheckBox) contentView.findViewById(R.id.dont_show_this_again);
        // The shared info layout carries a checkbox this dialog does not use, so it is hidden.
        dontShowAgain.setVisibility(View.GONE);
        final TextView dialogText = (TextView) contentView.findViewById(R.id.dialog_text);
        builder.setView(contentView);
        dialogText.setText(R.string.like_error);
        Bundle args = getArguments();

        // Without a link the dialog gets no buttons and only shows the text.
        if (args != null && args.containsKey("link"))
        {
            final String link = args.getString("link");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    // Lists the activities able to view the URI, so one can be chosen explicitly
                    // instead of through a chooser.
                    List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);

                    // When nothing resolves, the click does nothing more, and the dialog closes
                    // through the button's default behaviour.
                    if (!activities.isEmpty())
                    {
                        // Open the link only in the Instagram app
                        for (ResolveInfo info : activities)
                        {
                            String packageName = info.activityInfo.packageName;
                            if (packageName.contains("com.instagram.android"))
                            {
                                // An explicit component makes startActivity open exactly this
                                // activity; the return leaves the loop, so only the first match is
                                // launched.
                                intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                                startActivity(intent);
                                dismiss();
                                return;
                            }
                        }

                        ((BaseActivity) getActivity()).showInstagramMissingDialog();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
