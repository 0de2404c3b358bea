package com.syvefen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvefen.R;
import com.syvefen.util.HtmlUtil;
import com.syvefen.util.MiscUtils;

/**
 * Presents the premium feature list with a button that opens the Play Store page for the app's own
 * package. Created with a feature name, the header says that this feature is premium and the list
 * leaves it out. Created plainly, the header is a bold generic title instead. The list comes from
 * the premium_features string array, filtered by the header feature and by platform version, and
 * each kept entry gets a star prefix.
 */
public class PremiumInfoDialog extends DialogFragment
{
    public static PremiumInfoDialog create()
    {
        return new PremiumInfoDialog();
    }

    /**
     * The feature string must equal an entry of premium_features exactly for that entry to be left
     * out of the list.
     */
    public static PremiumInfoDialog createForFeature(String premiumFeature)
    {
        PremiumInfoDialog premiumInfoDialog = new PremiumInfoDialog();
        Bundle args = new Bundle();
        args.putString("feature", premiumFeature);
        premiumInfoDialog.setArguments(args);
        return premiumInfoDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_premium_info, null);
        builder.setView(contentView);
        TextView premiumHeader = (TextView) contentView.findViewById(R.id.premium_header);
        TextView premiumDescription = (TextView) contentView.findViewById(R.id.premium_description);
        String feature = null;
        Bundle args = getArguments();

        if (args != null && args.containsKey("feature"))
        {
            feature = args.getString("feature");
            // is_a_premium_feature is a format string that receives the feature name and is turned
            // from HTML into styled text; the added space separates it from the "also includes"
            // text appended next.
            premiumHeader.append(HtmlUtil.toSpanned(String.format(getString(R.string.is_a_premium_feature) + " ", feature)));
            premiumHeader.append(getString(R.string.premium_also_includes));
        }
        else
        {
            // The bold style is applied to the description's typeface, so the header and the list
            // share one font family.
            premiumHeader.setTypeface(premiumDescription.getTypeface(), Typeface.BOLD);
            premiumHeader.append(getString(R.string.premium_features));
        }

        String[] features = getResources().getStringArray(R.array.premium_features);

        // When feature is null, equals never matches, so only the navigation-bar rule can drop an
        // entry.
        for (int i = 0; i < features.length; i++)
        {
            // Skip the feature named in the header, and the colored navigation bar before Lollipop
            if (!features[i].equals(feature) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || !features[i].equals(getString(R.string.premium_feature_colored_navigation_bar))))
            {
                // U+2605 is a black star, used here as a bullet.
                premiumDescription.append("\u2605 " + features[i]);

                // Newlines separate entries rather than end them: with three entries, index 0 and
                // index 1 get one and index 2 gets none.
                if (i < features.length - 1)
                {
                    premiumDescription.append("\n");
                }
            }
        }

        builder.setPositiveButton(getActivity().getString(R.string.get_premium), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Opens the store page for this app's own package id, then closes the dialog.
                MiscUtils.openPlayStore(getActivity(), "com.syvefen");
                dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
