/*
 * Shows a confirmation alert with a "don't show this again" checkbox, reports the button choice to
 * an optional listener, and stores the opt-out in the default shared preferences. Callers can
 * check isDontShowAgain before creating the dialog. Only the continue button can write the flag,
 * and only when the box is ticked, so cancelling never changes it. The listener is set apart from
 * create and must be in place before a button is pressed for the choice to be delivered.
 */
package com.syvefen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import com.syvefen.R;
import com.syvefen.util.MiscUtils;

public class ApiWarningDialog extends DialogFragment
{
    /**
     * Callback for the two buttons; when no listener is set, pressing either button reports
     * nothing.
     */
    public interface ApiWarningListener
    {
        void onCancel();

        void onContinue();
    }

    public static ApiWarningDialog create()
    {
        return new ApiWarningDialog();
    }

    private ApiWarningListener listener;

    public void setListener(ApiWarningListener listener)
    {
        this.listener = listener;
    }

    /**
     * Reads the opt-out flag, which is false until setDontShowAgain has run because false is the
     * default.
     */
    public static boolean isDontShowAgain(Context context)
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean("dont_show_api_warning_dialog_again", false);
    }

    public static void setDontShowAgain(Context context)
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk asynchronously; nothing in this class ever resets the flag to
        // false.
        p.edit().putBoolean("dont_show_api_warning_dialog_again", true).apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The layout root is cast straight to CheckBox, so view_dont_show_this_again must have a
        // CheckBox as its root; it is final so the click handler can read it.
        final CheckBox checkBox = (CheckBox) LayoutInflater.from(getActivity()).inflate(R.layout.view_dont_show_this_again, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The checkbox is inset by 16dp on the left, top and right, with no bottom padding.
        builder.setTitle(R.string.api_warning_title).setMessage(R.string.api_warning).setView(checkBox, MiscUtils.dpToPx(16), MiscUtils.dpToPx(16), MiscUtils.dpToPx(16), 0);
        builder.setPositiveButton(R.string.api_warning_continue, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The flag is saved before the listener runs, so a listener that calls
                // isDontShowAgain already sees the new value.
                if (checkBox.isChecked())
                {
                    ApiWarningDialog.setDontShowAgain(getActivity());
                }

                if (listener != null)
                {
                    listener.onContinue();
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null)
                {
                    listener.onCancel();
                }
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
