/*
 * Screen that shows AboutFragment inside the settings layout, with a toolbar whose up arrow closes
 * the activity.
 */
package com.syvefen.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.syvefen.R;
import com.syvefen.fragment.AboutFragment;

/**
 * Hosts AboutFragment under a toolbar with up navigation.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings layout is reused because it provides the toolbar and fragment_container
        // used below.
        setContentView(R.layout.fragment_settings);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.about);

        // On recreation the fragment manager restores the AboutFragment already added, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new AboutFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button is the only item.
        finish();
        // finish() runs for any selected item; the base handling then still runs, and its result
        // is returned.
        return super.onOptionsItemSelected(item);
    }
}
