/*
 * Shows a premium upsell dialog listing the premium features from a string array, each prefixed
 * with a star. When a feature name is passed, the header says that feature is premium, and that
 * name is left out of the list below. Otherwise a bold generic header is used and every feature is
 * listed. The positive button opens the app's store page.
 */
package com.syvefen.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvefen.R;
import com.syvefen.util.MiscUtils;

public class PremiumInfoFragment extends DialogFragment {
    public static final String ARG_FEATURE = "feature";


    public static PremiumInfoFragment newInstance() {
        return new PremiumInfoFragment();
    }

    public static PremiumInfoFragment newInstance(String feature) {
        PremiumInfoFragment fragment = new PremiumInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FEATURE, feature);
        fragment.setArguments(args);
        return fragment;
    }

    public PremiumInfoFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_premium_info, null);
        builder.setView(view);


        TextView premiumHeader = (TextView) view.findViewById(R.id.premium_header);
        TextView premiumDescription = (TextView) view.findViewById(R.id.premium_description);

        // Stays null when no feature argument exists, which makes the equality test in the loop
        // false for every entry, so all features are listed.
        String feature = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_FEATURE)) {
            feature = args.getString(ARG_FEATURE);

            // The feature name is substituted into the format string first, and the result is then
            // parsed as HTML so any markup in the string is styled. The trailing space separates
            // it from the text appended next.
            premiumHeader.append(Html.fromHtml(String.format(getString(R.string.is_a_premium_feature) + " ", feature)));
            premiumHeader.append(getString(R.string.premium_also_includes));

        } else {
            // The description view's typeface is reused as the base, so only the weight changes to
            // bold.
            premiumHeader.setTypeface(premiumDescription.getTypeface(), Typeface.BOLD);
            premiumHeader.append(getString(R.string.premium_features));
        }


        String[] features = getResources().getStringArray(R.array.premium_features);

        for (int i = 0; i < features.length; i++) {
            // The match is exact and case-sensitive. A name that differs in any character from the
            // array entries leaves every feature in the list.
            if (!features[i].equals(feature)) {

                premiumDescription.append("\u2605 " + features[i]);


                // The newline is added after each entry except the final array index, so the
                // separator depends on the array position rather than on what has been appended.
                if (i < features.length - 1) {
                    premiumDescription.append("\n");
                }
            }
        }


        builder.setPositiveButton(getActivity().getString(R.string.get_premium), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store listing for this package name, then closes the dialog.
                MiscUtils.openPlayStore(getActivity(), "com.syvefen");
                dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);


        return builder.create();
    }
}
