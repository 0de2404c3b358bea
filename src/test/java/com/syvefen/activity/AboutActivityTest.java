/*
 * Checks that the version line of AboutActivity ends with the versionName read from the package
 * manager.
 */
package com.syvefen.activity;

import android.widget.TextView;

import com.syvefen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersion() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

        String shown = ((TextView) activity.findViewById(R.id.version)).getText().toString();

        // The length check stops an empty versionName from passing, since endsWith would then
        // match any text.
        assertTrue(shown, versionName.length() > 0 && shown.endsWith(versionName));
    }
}
