/*
 * Builds a repost screen that lays a translucent panel, holding the poster's name and round
 * profile picture, over a post's image, lets the user move the panel to any edge, and shares the
 * result. onCreate parses the post from a JSON extra, fills the caption and starts an async chain:
 * image, then Palette tint, then profile picture, whose callback composes the first preview.
 * panelPosition, tintColor and sourceBitmap are shared state read by applyPanelBackground and
 * composeBitmap, so every change sets state, restyles, then recomposes. Sharing copies the
 * caption, counts the repost and sends the saved PNG, or for video a downloaded file.
 */
package com.syvefen.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.model.Media;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.dialog.PremiumInfoDialog;
import com.syvefen.dialog.RepostDialog;
import com.syvefen.transform.CircleTransformation;
import com.syvefen.util.AccountStore;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.MediaUtil;
import com.syvefen.util.MiscUtils;
import com.syvefen.util.ThemeUtils;
import com.syvefen.view.InstagramVideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class RepostActivity extends BaseActivity {

    /**
     * Used only when saving the composed image fails.
     */
    private static final String TAG = RepostActivity.class.getSimpleName();

    /**
     * Menu item that switches the panel between the palette tint and black; it stays null until
     * the options menu is created, and while it is null applyPanelBackground uses tintColor.
     */
    private MenuItem coloredItem;
    private Media media;
    /**
     * Mutable ARGB_8888 copy of the loaded image. Each composition copies it again, so the panel
     * is never drawn onto it; null means the image has not arrived yet.
     */
    private Bitmap sourceBitmap;
    private FrameLayout imageContainer;
    /**
     * The horizontal panel is used for TOP and BOTTOM and the vertical one for LEFT and RIGHT;
     * only the one matching panelPosition is styled and drawn.
     */
    private RelativeLayout topBottomPanel;
    private RelativeLayout leftRightPanel;

    /**
     * Chosen in the Palette callback; stays 0 until then.
     */
    private int tintColor;
    private int defaultColor;

    private ImageButton leftButton;
    private ImageButton topButton;
    private ImageButton rightButton;
    private ImageButton bottomButton;

    private ImageView imageView;
    private InstagramVideoView videoView;
    private EditText captionField;
    private Transformation transformation;
    private Typeface typeface;
    private View rootView;

    /**
     * Milliseconds for the video download: 5 s per read, 30 s to connect.
     */
    private final int readTimeout = 5000;
    private final int connectTimeout = 30000;

    /**
     * One of the four Gravity edge constants; starts at BOTTOM to match the button highlighted in
     * initViews.
     */
    private int panelPosition = Gravity.BOTTOM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_repost);
        setTitle(R.string.repost);

        typeface = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The post arrives as JSON in the "medium" extra and is read by the view setup, the
        // caption and both image loads below.
        media = new Gson().fromJson(getIntent().getStringExtra("medium"), Media.class);
        transformation = new CircleTransformation(this);
        // Black is both the Palette fallback and the panel color when the colored option is off.
        defaultColor = getResources().getColor(android.R.color.black);

        // Must run before updateCaption and showUserName, which use the views it looks up.
        initViews();

        updateCaption();
        showUserName(topBottomPanel);
        showUserName(leftRightPanel);

        // Starts the async chain; the preview appears only after both the image and the profile
        // picture have loaded.
        loadImage();
    }

    private void initViews() {
        rootView = findViewById(R.id.root);
        imageView = (ImageView) findViewById(R.id.image);
        topBottomPanel = (RelativeLayout) findViewById(R.id.repost_panel_top_bottom_small);
        leftRightPanel = (RelativeLayout) findViewById(R.id.repost_panel_left_right_small);
        captionField = (EditText) findViewById(R.id.repost_caption);
        leftButton = (ImageButton)findViewById(R.id.panel_left_btn);
        topButton = (ImageButton)findViewById(R.id.panel_top_btn);
        rightButton = (ImageButton)findViewById(R.id.panel_right_btn);
        bottomButton = (ImageButton)findViewById(R.id.panel_bottom_btn);
        imageContainer = (FrameLayout)findViewById(R.id.image_container);

        // The container's width is known only after layout, so the height is set from the media's
        // aspect ratio on the first pre-draw; the listener removes itself so this runs once.
        if (isPortrait()) {
            imageContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    imageContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    MiscUtils.setHeightFromAspect(imageContainer, imageContainer.getWidth(), media);
                    return true;
                }
            });
        }

        // In landscape the image gets fixed dp bounds instead of an aspect-based height.
        if (isLandscape()) {
            imageView.setMinimumWidth(MiscUtils.dpToPx(480));
            imageView.setMinimumHeight(MiscUtils.dpToPx(320));
            imageView.setMaxHeight(MiscUtils.dpToPx(640));
        }

        // For video the still image is hidden behind the video view and the panel position buttons
        // are removed.
        if (MediaUtil.isVideo(media)) {
            imageView.setVisibility(View.INVISIBLE);

            videoView = (InstagramVideoView) findViewById(R.id.instagram_video_view);
            videoView.setVisibility(View.VISIBLE);
            videoView.setMedia(media);
            findViewById(R.id.panel_buttons).setVisibility(View.GONE);
        }

        // Taps only do something for video, where they toggle playback.
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MediaUtil.isVideo(media)) {
                    videoView.togglePlayback();
                }
            }
        });

        highlightPanelButton(Gravity.BOTTOM);
    }

    /**
     * Each panel has its own user_name view, so this is called once per panel.
     */
    private void showUserName(RelativeLayout container) {
        TextView textView = (TextView) container.findViewById(R.id.user_name);
        textView.setTypeface(typeface);
        textView.setText(media.user.username);
    }

    /**
     * Called from both onCreate and onResume, so each return to the screen replaces whatever the
     * user typed with the default caption.
     */
    private void updateCaption() {
        String username = media.user.username;

        String defaultCaption = "#repost @" + username + " with @imagineapps: ";
        // Without a caption only the fixed prefix naming the user remains; with one, its text and
        // a trailing space are appended.
        String caption = defaultCaption + (media.caption != null ? (media.caption.text + " ") : "");

        captionField.setText(caption);

        // The remaining repost count is shown only when isPaidVersion is true.
        if (isPaidVersion()) {
            showRepostCountSnackbar();
        }
    }

    private void showRepostCountSnackbar() {
        // With none left the no_reposts string fills the count slot, while the plural is still
        // chosen for 0.
        int remainingReposts = AccountStore.getRemainingReposts(this);
        String text = String.format(getString(R.string.repost_free_count),
                remainingReposts > 0 ? remainingReposts : getString(R.string.no_reposts),
                getResources().getQuantityString(R.plurals.reposts, remainingReposts));

        Snackbar snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.get_premium, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPremiumDialog();
            }
        });

        ThemeUtils.styleSnackbar(snackbar);

        snackbar.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCaption();
    }

    public void showPremiumDialog() {
        PremiumInfoDialog dialog = PremiumInfoDialog.createForFeature(getString(R.string.premium_feature_repost));
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    private void loadImage() {
        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // A mutable ARGB_8888 copy is kept so later compositions do not write into the
                // bitmap Glide handed over.
                sourceBitmap = resource.copy(Bitmap.Config.ARGB_8888, true);

                // For video the uncomposed image is given to the video view.
                if (MediaUtil.isVideo(media)) {
                    videoView.setImageBitmap(sourceBitmap);
                }

                Palette.PaletteAsyncListener listener = new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        // The vibrant swatch is preferred; if it comes back as the default, the
                        // muted swatch is tried, and if that also falls back the panel is black.
                        tintColor = palette.getVibrantColor(defaultColor);
                        if (tintColor == defaultColor) {
                            tintColor = palette.getMutedColor(defaultColor);
                        }

                        // Background first, then sizes, then the profile picture load, whose
                        // callback composes the first preview.
                        applyPanelBackground();
                        updatePanelLayout();
                        loadProfilePics();
                    }
                };

                // Palette analyses Glide's bitmap, not the copy.
                Palette.generateAsync(resource, listener);
            }
        };

        Glide.with(this).load(MediaUtil.getFirstImageUrl(media))
                .asBitmap()
                .into(target);
    }

    /**
     * Loads the poster's picture through CircleTransformation and puts the same bitmap into both
     * panels, so either can be drawn later.
     */
    private void loadProfilePics() {
        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // panel left
                ImageView profilePic = (ImageView) leftRightPanel.findViewById(R.id.profile_image);
                profilePic.setImageBitmap(resource);

                // panel top
                profilePic = (ImageView) topBottomPanel.findViewById(R.id.profile_image);
                profilePic.setImageBitmap(resource);

                // The first preview waits for the picture so it already contains it; toBottom
                // ignores its argument.
                toBottom(imageView);
            }
        };

        Glide
                .with(this)
                .load(media.user.profilePicUrl)
                .asBitmap()
                .transform(transformation)
                .into(target);
    }

    /**
     * Panel thickness is a fixed 64 raw pixels, not dp: the top/bottom panel is 64 high and wraps
     * its width, the left/right panel is 64 wide and wraps its height.
     */
    private void updatePanelLayout() {
        // top bottom panel
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 64);
        topBottomPanel.setLayoutParams(params);

        // left right panel
        params = new FrameLayout.LayoutParams(64, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftRightPanel.setLayoutParams(params);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (MediaUtil.isVideo(media)) {
            videoView.pause(true);
        }
    }

    /**
     * Uses tintColor unless the colored menu item exists and is unchecked, in which case black is
     * used.
     */
    private void applyPanelBackground() {
        int color = tintColor;
        if (coloredItem != null && !coloredItem.isChecked()) {
            color = defaultColor;
        }

        GradientDrawable backgroundColorDrawable = new GradientDrawable();
        // Example: an opaque color keeps its RGB and gets alpha round(255 × 0.7) = 179.
        backgroundColorDrawable.setColor(withAlpha(color, 0.7f));

        // Each edge rounds different corners through MiscUtils.setRoundedCorners with radius 8;
        // any other panelPosition value leaves both backgrounds unchanged.
        switch (panelPosition) {
            case Gravity.BOTTOM:
                MiscUtils.setRoundedCorners(backgroundColorDrawable, 0, 8, 0, 0);
                topBottomPanel.setBackground(backgroundColorDrawable);
                break;
            case Gravity.TOP:
                MiscUtils.setRoundedCorners(backgroundColorDrawable, 0, 0, 8, 0);
                topBottomPanel.setBackground(backgroundColorDrawable);
                break;
            case Gravity.LEFT:
                MiscUtils.setRoundedCorners(backgroundColorDrawable, 0, 0, 8, 0);
                leftRightPanel.setBackground(backgroundColorDrawable);
                break;
            case Gravity.RIGHT:
                MiscUtils.setRoundedCorners(backgroundColorDrawable, 0, 0, 0, 8);
                leftRightPanel.setBackground(backgroundColorDrawable);
                break;
        }
    }

    /**
     * Scales only the alpha channel and keeps RGB. Example: opaque black with 0.7 gives alpha
     * round(178.5) = 179, i.e. 0xB3000000; an already half-transparent color gets 70% of its own
     * alpha.
     */
    public int withAlpha(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * alpha);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }

    /**
     * Until sourceBitmap is loaded there is nothing to compose, and null is returned. The panel is
     * drawn at its on-screen pixel size with no scaling. Example: a 1080 px high bitmap and a 64 px
     * panel give a BOTTOM translation of 1016.
     */
    public Bitmap composeBitmap() {
        if (sourceBitmap == null) {
            return null;
        }
        // A fresh copy each time means moving the panel never leaves an earlier panel drawn in the
        // image.
        Bitmap resultBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        View panelView = null;

        Canvas canvas = new Canvas(resultBitmap);
        // The translation is undone by restore after drawing.
        canvas.save();

        // TOP and LEFT draw at the origin; RIGHT offsets by bitmap width minus panel width, e.g.
        // 1080 − 64 = 1016.
        switch (panelPosition) {
            case Gravity.BOTTOM:
                panelView = topBottomPanel;
                canvas.translate(0, resultBitmap.getHeight() - panelView.getHeight());
                break;
            case Gravity.TOP:
                panelView = topBottomPanel;
                canvas.translate(0, 0);
                break;
            case Gravity.LEFT:
                panelView = leftRightPanel;
                canvas.translate(0, 0);
                break;
            case Gravity.RIGHT:
                panelView = leftRightPanel;
                canvas.translate(resultBitmap.getWidth() - panelView.getWidth(), 0);
                break;
        }

        // Draws the panel's current background and children at their laid-out size; panelPosition
        // is only ever set to the four handled edges, so panelView is assigned.
        panelView.draw(canvas);

        canvas.restore();
        return resultBitmap;
    }

    /**
     * The composed image is saved even for video media, where shareRepost ignores the uri. While
     * the image is still loading nothing is shared. On an IOException the error is shown and
     * nothing is shared.
     */
    public void share() {
        Bitmap composed = composeBitmap();
        if (composed == null) {
            return;
        }
        try {
            // The image is saved before the dialog so both paths get the same file uri and
            // caption.
            final Uri uri = saveBitmap(composed);
            final String caption = captionField.getText().toString();

            // When the dialog is suppressed the repost goes out directly; otherwise it is sent
            // from the dialog's onConfirm.
            if (RepostDialog.isDontShowAgain(this)) {
                shareRepost(uri, caption);
            } else {
                RepostDialog dialog = RepostDialog.create(uri, caption, this.media);
                dialog.setListener(new RepostDialog.RepostListener() {
                    @Override
                    public void onConfirm() {
                        shareRepost(uri, caption);
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialog");
            }

        } catch (IOException e) {
            Log.d(TAG, "Could not save the repost image", e);
            Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The caption is copied and the used-repost count raised before sending, so a repost is
     * counted even if the later video download fails.
     */
    private void shareRepost(Uri uri, String caption) {
        MiscUtils.copyToClipboard(this, R.string.clipboard_caption_label, caption);

        AccountStore.incrementUsedReposts(this);

        if (MediaUtil.isVideo(media)) {
            // The video is fetched off the main thread; the toast and the share follow in
            // onVideoDownloaded.
            new VideoDownloadTask().execute();
        } else {
            shareImageWithText(uri, caption);

            Toast.makeText(this, R.string.repost_caption_copied, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on the background thread. Streams the URL in 5 KB chunks into repost.mp4 in the
     * external cache, overwriting any earlier download, and returns its file uri.
     */
    private Uri downloadVideo(String videoUrl) throws IOException {
        URL url = new URL(videoUrl);
        URLConnection connection = url.openConnection();
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);

        File outputFile = new File(getExternalCacheDir(), "repost.mp4");
        // Connecting happens before the try, so a connection failure throws before the file is
        // opened; once inside, both streams are closed even if copying fails.
        InputStream inputStream = connection.getInputStream();

        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 1024 * 5);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outputFile);

            byte[] data = new byte[1024 * 5];
            int bytesRead;
            while((bytesRead = bufferedInputStream.read(data)) != -1){
                outputStream.write(data, 0, bytesRead);
            }

            outputStream.flush();
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            bufferedInputStream.close();
        }

        return Uri.fromFile(outputFile);
    }

    /**
     * Writes a PNG to repost.png in the external cache, overwriting the last one; the quality
     * argument does not affect PNG output.
     */
    private Uri saveBitmap(Bitmap bitmap) throws IOException {
        File sharedImageFile = new File(getExternalCacheDir(), "repost.png");

        OutputStream os = new FileOutputStream(sharedImageFile);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
        } finally {
            os.close();
        }

        return Uri.fromFile(sharedImageFile);
    }

    /**
     * Each of the four position handlers sets panelPosition first, because applyPanelBackground
     * and composeBitmap both read it; before the image loads composeBitmap returns null, which
     * clears the preview.
     */
    public void toTop(View view) {
        panelPosition = Gravity.TOP;
        applyPanelBackground();
        Bitmap bitmap = composeBitmap();
        imageView.setImageBitmap(bitmap);
        highlightPanelButton(Gravity.TOP);
    }

    /**
     * Also called from the profile picture callback to show the first preview.
     */
    public void toBottom(View view) {
        panelPosition = Gravity.BOTTOM;
        applyPanelBackground();
        Bitmap bitmap = composeBitmap();
        imageView.setImageBitmap(bitmap);
        highlightPanelButton(Gravity.BOTTOM);
    }

    public void toLeft(View view) {
        panelPosition = Gravity.LEFT;
        applyPanelBackground();
        Bitmap bitmap = composeBitmap();
        imageView.setImageBitmap(bitmap);
        highlightPanelButton(Gravity.LEFT);
    }

    public void toRight(View view) {
        panelPosition = Gravity.RIGHT;
        applyPanelBackground();
        Bitmap bitmap = composeBitmap();
        imageView.setImageBitmap(bitmap);
        highlightPanelButton(Gravity.RIGHT);
    }

    /**
     * All four buttons get the theme color at 30% opacity, then the chosen one returns to full
     * opacity; any other gravity leaves all four dimmed.
     */
    private void highlightPanelButton(int gravity) {
        int panelButtonColor;
        if (AppPreferences.isDarkTheme(this)) {
            panelButtonColor = Color.WHITE;
        } else {
            panelButtonColor = getResources().getColor(R.color.blue);
        }

        // reset all first
        leftButton.setColorFilter(panelButtonColor);
        topButton.setColorFilter(panelButtonColor);
        rightButton.setColorFilter(panelButtonColor);
        bottomButton.setColorFilter(panelButtonColor);

        // reset alpha
        leftButton.setAlpha(0.3f);
        topButton.setAlpha(0.3f);
        rightButton.setAlpha(0.3f);
        bottomButton.setAlpha(0.3f);

        if (gravity == Gravity.LEFT) {
            leftButton.setAlpha(1.0f);
        } else if (gravity == Gravity.TOP) {
            topButton.setAlpha(1.0f);
        } else if (gravity == Gravity.RIGHT) {
            rightButton.setAlpha(1.0f);
        } else if (gravity == Gravity.BOTTOM) {
            bottomButton.setAlpha(1.0f);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.repost, menu);
        // Kept so applyPanelBackground can read its checked state.
        coloredItem = menu.findItem(R.id.action_colored);

        if (MediaUtil.isVideo(media)) {
            // The color toggle is hidden for video, where the panel buttons are also removed.
            coloredItem.setVisible(false);
        }

        if (AppPreferences.isLightTheme(this)) {
            int colorAccent = ThemeUtils.resolveThemeAttribute(this, R.attr.colorAccent);
            MenuItem itemShare = menu.findItem(R.id.action_send);
            Drawable icon = DrawableCompat.wrap(itemShare.getIcon());
            // mutate keeps the tint from spreading to other users of the same icon drawable.
            DrawableCompat.setTint(icon.mutate(), colorAccent);
            itemShare.setIcon(icon);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            // When isPaidVersion is false sharing is unrestricted; otherwise it needs a free
            // repost left, else the premium dialog opens.
            if (!isPaidVersion() || AccountStore.hasFreeReposts(this)) {
                share();
            } else {
                showPremiumDialog();
            }
        } else if (item.getItemId() == R.id.action_colored) {
            // The checked state is toggled by hand, then the panel is restyled and the preview
            // recomposed.
            item.setChecked(!item.isChecked());
            applyPanelBackground();
            Bitmap bitmap = composeBitmap();
            imageView.setImageBitmap(bitmap);
        } else {
            // Any other item, including home/up, closes the screen.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads the first video version in the background; any IOException is printed and turns
     * into a null result.
     */
    private class VideoDownloadTask extends AsyncTask<Void, Void, Uri> {
        @Override
        protected Uri doInBackground(Void... voids) {
            Uri uri = null;
            try {
                uri = downloadVideo(media.video_versions[0].url);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);
            onVideoDownloaded(uri);
        }

        /**
         * The uri is null when the download failed: the error is shown and nothing is shared.
         */
        protected void onVideoDownloaded(Uri uri) {
            if (uri == null) {
                Toast.makeText(RepostActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(RepostActivity.this, R.string.repost_caption_copied, Toast.LENGTH_LONG).show();

            shareVideo(uri);
        }
    }
}
