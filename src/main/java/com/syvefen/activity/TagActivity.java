package com.syvefen.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import api.model.Tag;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.fragment.TagFragment;

/**
 * Hosts TagFragment for one tag passed as JSON under "TAG". The fragment hides its own toolbar
 * and sets the title, which this toolbar shows.
 */
public class TagActivity extends TransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_settings);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            Tag tag = new Gson().fromJson(getIntent().getStringExtra("TAG"), Tag.class);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, TagFragment.newInstance(tag)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button is the only item.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
