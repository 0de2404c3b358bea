package com.syvefen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import api.model.Media;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.util.HtmlUtil;

/**
 * Asks the user to confirm a repost, naming the author of the original medium, and offers a
 * checkbox that stops the prompt from coming back. create stores the caption, the image URI as a
 * string and the medium serialised as JSON in the arguments. onCreateDialog rebuilds the Media
 * with Gson and picks the author's display name. The content view and buttons are set only when
 * all three arguments are present. OK saves the opt-out when the box is ticked, then calls the
 * listener, which must already be set.
 */
public class RepostDialog extends DialogFragment
{
    public interface RepostListener
    {
        void onConfirm();
    }

    /**
     * image must be non-null because toString is called on it; Media is stored as a JSON string,
     * so the Bundle holds only string values.
     */
    public static RepostDialog create(Uri image, String caption, Media medium)
    {
        RepostDialog fragment = new RepostDialog();
        Bundle args = new Bundle();
        args.putString("caption", caption);
        args.putString("uri", image.toString());
        args.putString("medium", new Gson().toJson(medium));
        fragment.setArguments(args);
        return fragment;
    }

    private RepostListener listener;

    public void setListener(RepostListener listener)
    {
        this.listener = listener;
    }

    /**
     * Stays false until OK has been pressed with the box ticked, since false is the default.
     */
    public static boolean isDontShowAgain(Context context)
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean("dont_show_repost_dialog_again", false);
    }

    public static void setDontShowAgain(Context context)
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putBoolean("dont_show_repost_dialog_again", true).apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_info, null);
        final CheckBox dontShowAgain = (CheckBox) contentView.findViewById(R.id.dont_show_this_again);
        TextView dialogText = (TextView) contentView.findViewById(R.id.dialog_text);
        Bundle args = getArguments();

        // If any key is missing, neither the view nor any button is added to the builder.
        if (args != null && args.containsKey("caption") && args.containsKey("uri") && args.containsKey("medium"))
        {
            String mediumJson = args.getString("medium");
            Media media = new Gson().fromJson(mediumJson, Media.class);
            String user;

            // TextUtils.isEmpty treats null and "" alike, so a missing or blank full name falls
            // back to the username.
            if (TextUtils.isEmpty(media.user.fullName))
            {
                user = media.user.username;
            }
            else
            {
                user = media.user.fullName;
            }

            // repost_info is an HTML format string that receives the user name and is turned into
            // styled text.
            dialogText.setText(HtmlUtil.toSpanned(String.format(getString(R.string.repost_info), user)));
            builder.setView(contentView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The flag is saved before onConfirm, so the listener already sees it through
                    // isDontShowAgain.
                    if (dontShowAgain.isChecked())
                    {
                        RepostDialog.setDontShowAgain(getActivity());
                    }

                    listener.onConfirm();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
