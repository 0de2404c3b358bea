/*
 * Shows one place. The location travels as JSON in the intent, is parsed on first creation and is
 * handed to a place detail fragment.
 */
package com.syvefen.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import api.model.Location;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.fragment.PlaceDetailFragment;

public class PlaceDetailActivity extends TransitionActivity {

    public static void start(Context context, Location location) {
        Intent intent = new Intent(context, PlaceDetailActivity.class);
        intent.putExtra("location", new Gson().toJson(location));
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_detail);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Content is laid out behind the status bar. In landscape the bar gets a translucent
            // black tint, and in portrait it is fully transparent.
            int color = isLandscape() ? Color.parseColor("#33000000") : Color.TRANSPARENT;
            getWindow().setStatusBarColor(color);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Skipped after recreation because the fragment manager restores the fragment that was
        // already added.
        if (savedInstanceState == null) {
            String jsonLocation = getIntent().getStringExtra("location");
            PlaceDetailFragment fragment = PlaceDetailFragment.newInstance(new Gson().fromJson(jsonLocation, Location.class));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
