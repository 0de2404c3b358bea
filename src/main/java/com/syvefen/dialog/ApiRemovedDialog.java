package com.syvefen.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.syvefen.R;

/**
 * Informational only: no arguments, no listener, and the OK button's null listener just dismisses
 * the dialog.
 */
public class ApiRemovedDialog extends DialogFragment
{
    public static ApiRemovedDialog create()
    {
        return new ApiRemovedDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.api_removed).setMessage(getString(R.string.api_removed_message)).setPositiveButton(android.R.string.ok, null);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
