package com.syvefen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.syvefen.R;
import com.syvefen.util.MiscUtils;

/**
 * Has no factory or arguments. Install sends the user to the Play Store listing for the Instagram
 * package, then closes the dialog.
 */
public class InstagramInstallDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_instagram, null);
        builder.setView(contentView);
        builder.setPositiveButton(getActivity().getString(R.string.install), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                MiscUtils.openPlayStore(getActivity(), "com.instagram.android");
                dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
