/*
 * Base activity for the app's screens, bundling shared behaviour that subclasses call or inherit.
 * On each resume it colours the navigation bar, except on three screens. setTheme picks the style
 * through isPaidVersion. Sharing helpers build an ACTION_SEND intent and route it through
 * launchInstagram. The one piece of shared state, bannerController, is created lazily by
 * showBanner or hideBanner, and onResume, onPause and onDestroy forward to it only once it exists.
 */
package com.syvefen.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewStub;

import api.model.Tag;
import api.model.User;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.activity.banner.BannerController;
import com.syvefen.dialog.InstagramInstallDialog;
import com.syvefen.dialog.PremiumInfoDialog;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.ThemeUtils;

import java.util.List;

public class BaseActivity extends AppCompatActivity {

    /**
     * Stays null until showBanner or hideBanner creates it; the lifecycle methods skip it while
     * null, so screens that never touch the banner do no banner work.
     */
    private BannerController bannerController;

    @Override
    protected void onResume() {
        super.onResume();
        // Every other subclass gets ThemeUtils' navigation bar colour again on each resume, so the
        // colour is applied even when the activity returns from the background.
        if (!(this instanceof MediumDetailActivity) && !(this instanceof ProfileActivity) &&
                !(this instanceof ZoomImageActivity)) {
            ThemeUtils.applyNavigationBarColor(this);
        }

        if (bannerController != null)
            bannerController.resume();

    }

    @Override
    public void setTheme(int resId) {
        if (!isPaidVersion()) {
            super.setTheme(AppPreferences.getThemeStyle(this, resId));
        } else {
            super.setTheme(resId);
        }
    }

    protected void openTag(Tag tag) {
        Intent intent = new Intent(this, TagActivity.class);
        // The tag is serialized with Gson into the "TAG" string extra, so the receiving screen has
        // to read that key and parse it back as JSON of Tag.
        intent.putExtra("TAG", new Gson().toJson(tag));
        startActivity(intent);
    }

    protected void showPremiumInfoDialog(String feature) {
        PremiumInfoDialog dialog = null;
        // A null feature shows the general dialog. An existing "premium_info" fragment stops a
        // second copy from being shown.
        if (feature == null) {
            dialog = PremiumInfoDialog.create();
        } else {
            dialog = PremiumInfoDialog.createForFeature(feature);
        }
        if (getSupportFragmentManager().findFragmentByTag("premium_info") == null)
            dialog.show(getSupportFragmentManager(), "premium_info");
    }

    public void showInstagramMissingDialog() {
        new InstagramInstallDialog().show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Same intent as shareImage, with the text added as EXTRA_TEXT; delivery depends on
     * launchInstagram finding a matching app.
     */
    public void shareImageWithText(Uri uri, String text) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        launchInstagram(intent);
    }

    protected void shareImage(Uri uri) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        launchInstagram(intent);
    }

    protected void shareVideo(Uri uri) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "");

        launchInstagram(intent);
    }

    // Sends the intent to the Instagram app, or shows a dialog if it is not installed
    private void launchInstagram(Intent intent) {
        // With flags 0, this lists every activity that accepts this ACTION_SEND type. The loop
        // takes the first one whose package name contains the Instagram package string and sets it
        // as the explicit component, so no chooser is shown. The result comes back to
        // onActivityResult with request code 1.
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
        if (!resolveInfos.isEmpty()) {
            for (ResolveInfo info : resolveInfos) {
                String packageName = info.activityInfo.packageName;
                if (packageName.contains("com.instagram.android")) {
                    intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                    startActivityForResult(intent, 1);
                    return;
                }
            }
        }
        // Reached when the query returns nothing or when no returned package matches, so the user
        // always gets either the app or the install dialog.
        showInstagramMissingDialog();
    }

    /**
     * Acts only when isPaidVersion() is true and the current layout contains banner_stub. Without
     * the stub, nothing happens and bannerController is left as it was.
     */
    protected void showBanner() {
        if (isPaidVersion()) {
            ViewStub stub = (ViewStub) findViewById(R.id.banner_stub);
            if (stub != null) {
                if (bannerController == null)
                    bannerController = new BannerController(this);
                bannerController.attachToStub(stub);
            }
        }
    }

    protected void hideBanner() {
        if (isPaidVersion()) {
            // hideBanner creates the controller even if no banner was shown, so from then on the
            // lifecycle callbacks also reach it.
            if (bannerController == null)
                bannerController = new BannerController(this);
            bannerController.hide();
        }
    }

    @Override
    protected void onPause() {
        // The banner is paused before super.onPause and destroyed before super.onDestroy, so it
        // stops while the activity is still valid.
        if (bannerController != null) bannerController.pause();
        super.onPause();
    }

    /**
     * isPortrait and isLandscape can both be false when the configuration reports an undefined
     * orientation.
     */
    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onDestroy() {
        if (bannerController != null) bannerController.destroy();
        super.onDestroy();
    }

    protected boolean isPaidVersion() {
        return "paid".equals("free");
    }

    /**
     * These four holders each wrap one value in a public mutable field. Each constructor stores
     * the given reference as is.
     */
    public static class TagListHolder {
        public List<Tag> tags;

        public TagListHolder(List<Tag> tags) {
            this.tags = tags;
        }
    }

    public static class TextHolder {
        public String text;

        public TextHolder(String text) {
            this.text = text;
        }
    }

    public static class TagHolder {
        public Tag tag;

        public TagHolder(Tag tag) {
            this.tag = tag;
        }
    }

    public static class UserListHolder {
        public List<User> users;

        public UserListHolder(List<User> users) {
            this.users = users;
        }
    }
}
