/*
 * Shows a post's first image full screen with pinch zoom. open() passes the post as JSON and, on
 * Lollipop and later with a source view, starts a shared-element transition from the tapped
 * ImageView. onCreate postpones that transition until Glide delivers the bitmap or fails, and the
 * zoom view's transition name is the post id, which must equal the source view's name for the two
 * views to pair.
 */
package com.syvefen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import api.model.Media;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.util.MediaUtil;
import com.syvefen.util.MiscUtils;

public class ZoomImageActivity extends BaseActivity{

    private SubsamplingScaleImageView imageView;

    public static void open(Activity sourceActivity, Media medium, ImageView imageView) {
        Intent intent = new Intent(sourceActivity, ZoomImageActivity.class);
        intent.putExtra("medium", new Gson().toJson(medium));

        // The transition needs Lollipop and a source view; otherwise the screen opens without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && imageView != null) {
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(sourceActivity,
                            imageView,
                            imageView.getTransitionName());

            ActivityCompat.startActivity(sourceActivity, intent, options.toBundle());
        } else {
            sourceActivity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zoom_image);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View toolbarContainer = findViewById(R.id.toolbar_container);
        // From KitKat on, the toolbar container is made action-bar height plus status-bar height;
        // on Lollipop and later the content is also laid out behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            toolbarContainer.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material) + MiscUtils.getStatusBarHeight();
        }

        Media medium = new Gson().fromJson(getIntent().getStringExtra("medium"), Media.class);

        imageView = (SubsamplingScaleImageView) findViewById(R.id.zoom_image);
        // Caps zooming at a scale of 5.
        imageView.setMaxScale(5f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setTransitionName(medium.id);
            imageView.setTag(medium.id);
        }

        // Must come before the load, because both imageTarget callbacks resume the transition.
        supportPostponeEnterTransition();
        Glide.with(this).load(MediaUtil.getFirstImageUrl(medium))
                .asBitmap()
                .into(imageTarget);
    }

    /**
     * Created as a field initializer, so it exists before onCreate starts the load.
     */
    private Target imageTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            imageView.setImage(ImageSource.cachedBitmap(resource));

            // Resumed only once the image is set, so the transition lands on a filled view.
            supportStartPostponedEnterTransition();
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // Without the image the screen still opens, and the error is shown.
            supportStartPostponedEnterTransition();
            // Without the image the screen still opens, with a network error toast.
            Toast.makeText(ZoomImageActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onBackPressed() {
        // Calling finish directly skips the default back handling, so no return transition runs.
        finish();
    }
}
