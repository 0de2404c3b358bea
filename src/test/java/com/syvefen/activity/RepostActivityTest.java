/*
 * Tests the repost screen reached from a post's detail. repostIntent opens a tag grid, starts the
 * detail for one of its media, taps its repost button, and returns the intent that tap queued.
 * openRepost builds that intent into a visible RepostActivity. Photos are checked by sampling
 * pixels of the composed bitmap, so native graphics mode is on. menu fires toolbar actions by id
 * and confirm accepts the notice dialog. The results are then read from the clipboard, the
 * started-activity queue, the external cache dir, toasts and dialogs.
 */
package com.syvefen.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;


import com.syvefen.R;
import com.syvefen.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.model.Media;

import com.google.gson.Gson;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RepostActivityTest {


    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("bob", "builder22");
    }

    /**
     * Job: from a photo's detail, the repost screen shows the photo with alice's panel, moves and
     * uncolours the panel, and on send copies the caption and shares the composed image with it to
     * the service's app.
     */
    @Test
    public void repostsAPhotoWithItsPanel() {
        // Registers a single activity that handles image/jpeg ACTION_SEND for the service's app
        // package, so a share target exists. The video test registers none.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.instagram.android";
        app.activityInfo.name = "ShareHandler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(share, app);
        RepostActivity repost = openRepost("tea", 2);
        ImageView image = (ImageView) repost.findViewById(R.id.image);
        // The composed image arrives asynchronously; until it does, the ImageView has no drawable.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            TestSupport.idle();
        }
        String caption = ((android.widget.TextView) repost.findViewById(R.id.repost_caption)).getText().toString();
        // Only the start and the end of the caption are checked, and the end includes a trailing
        // space. The caption is also the failure message.
        assertTrue(caption, caption.startsWith("#repost @alice ") && caption.endsWith(": Tea in the rose garden #tea #garden "));
        // Sampled before the panel moves, so the change can be compared.
        int photo = pixel(image, 16, 32);

        repost.findViewById(R.id.panel_top_btn).performClick();
        assertNotEquals(photo, pixel(image, 16, 32));
        // The selected position's button is at full alpha and the other is dimmed to 0.3.
        assertEquals(1f, repost.findViewById(R.id.panel_top_btn).getAlpha(), 0f);
        assertEquals(0.3f, repost.findViewById(R.id.panel_bottom_btn).getAlpha(), 0f);
        // This pixel is sampled while the panel is coloured and compared after the toggle.
        int coloured = pixel(image, 40, 2);
        menu(repost, R.id.action_colored);
        assertNotEquals(coloured, pixel(image, 40, 2));

        menu(repost, R.id.action_send);
        confirm();

        ClipboardManager clipboard = (ClipboardManager) repost.getSystemService(Context.CLIPBOARD_SERVICE);
        // Sending copies the caption to the clipboard.
        assertEquals(caption, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent sent = null;
        // Drains the started-activity queue and keeps the last intent, which must be the share.
        for (Intent next = shadowOf(repost).getNextStartedActivity(); next != null; next = shadowOf(repost).getNextStartedActivity()) {
            sent = next;
        }
        // The share is addressed to the activity registered above, by its class name.
        assertEquals("ShareHandler", sent.getComponent().getClassName());
        assertEquals(caption, sent.getStringExtra(Intent.EXTRA_TEXT));
        // The image is shared as a file Uri; the file must exist and be non-empty.
        File file = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.length() > 0);
    }

    /**
     * A video's repost has no panel buttons; send downloads the video, and without the service's
     * app the install dialog shows.
     */
    @Test
    public void videoIsDownloadedAndTheInstallDialogShowsWithoutTheApp() {
        RepostActivity repost = openRepost("garden", 0);
        // Position 0 of the "garden" grid is a video, so there are no panel controls.
        assertEquals(View.GONE, repost.findViewById(R.id.panel_buttons).getVisibility());
        ImageView still = ((com.syvefen.view.InstagramVideoView) repost.findViewById(R.id.instagram_video_view)).getImage();
        // The video's still image loads first; sending before it loads is not tested here.
        for (int i = 0; i < 500 && still.getDrawable() == null; i++) {
            TestSupport.idle();
        }

        menu(repost, R.id.action_send);
        confirm();
        Dialog install = ShadowDialog.getLatestDialog();
        // The latest dialog may not yet be the install prompt, so it is read again each step until
        // an AlertDialog with this text appears.
        for (int i = 0; i < 500 && !(install instanceof AlertDialog && TestSupport.findText(install.getWindow().getDecorView(),
                "The official app is needed for this. Install it?") != null); i++) {
            TestSupport.idle();
            install = ShadowDialog.getLatestDialog();
        }

        assertTrue(install.isShowing());
        // A non-empty repost.mp4 in the external cache shows the download finished before the
        // prompt appeared.
        assertTrue(new File(repost.getExternalCacheDir(), "repost.mp4").length() > 0);
    }

    /**
     * Send and the colour toggle before the photo has loaded do nothing; a video whose download
     * fails is told as a network error, and nothing is shared.
     */
    @Test
    public void sendWaitsForThePhotoAndAFailedVideoDownloadIsTold() {
        Intent photo = repostIntent("tea", 2);
        Media medium = new Gson().fromJson(photo.getStringExtra("medium"), Media.class);
        // Appending "/gone" breaks the first image candidate's URL, and the changed medium is
        // written back as the JSON extra, so the photo never loads.
        medium.imageVersions2.candidates.get(0).url += "/gone";
        RepostActivity repost = Robolectric.buildActivity(RepostActivity.class,
                photo.putExtra("medium", new Gson().toJson(medium))).setup().visible().get();
        menu(repost, R.id.action_colored);
        menu(repost, R.id.action_send);
        TestSupport.idle();
        // With no photo, neither the colour toggle nor send opens a dialog; after one idle step
        // there is none.
        assertNull(ShadowDialog.getLatestDialog());

        Intent video = repostIntent("garden", 0);
        medium = new Gson().fromJson(video.getStringExtra("medium"), Media.class);
        medium.video_versions[0].url += "/gone";
        repost = Robolectric.buildActivity(RepostActivity.class,
                video.putExtra("medium", new Gson().toJson(medium))).setup().visible().get();
        // Only the video URL was broken, so the still image still loads.
        ImageView still = ((com.syvefen.view.InstagramVideoView) repost.findViewById(R.id.instagram_video_view)).getImage();
        for (int i = 0; i < 500 && still.getDrawable() == null; i++) {
            TestSupport.idle();
        }
        menu(repost, R.id.action_send);
        confirm();
        // Waits for the network error toast; after 500 steps the assertion below reports the
        // mismatch.
        for (int i = 0; i < 500 && !repost.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()); i++) {
            TestSupport.idle();
        }
        assertEquals(repost.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        // Passes when the latest dialog is not a showing AlertDialog, so no install prompt is left
        // open.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private RepostActivity openRepost(String tagName, int position) {
        return Robolectric.buildActivity(RepostActivity.class, repostIntent(tagName, position)).setup().visible().get();
    }

    /**
     * Returns null if the repost button started nothing.
     */
    private Intent repostIntent(String tagName, int position) {
        TagActivity grid = TestSupport.openTagGrid(tagName);
        MediumDetailActivity.start(grid, grid.getCurrentMediaFragment().getMedia().get(position));
        MediumDetailActivity detail = Robolectric.buildActivity(MediumDetailActivity.class,
                shadowOf(grid).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.repost).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    /**
     * Runs the toolbar menu item with this id as a tap on it would, with flags 0.
     */
    private static void menu(RepostActivity repost, int id) {
        ((Toolbar) repost.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * OK on the repost notice.
     */
    private static void confirm() {
        // The idle step lets the notice show. The cast fails if the latest dialog is not an
        // AlertDialog.
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * A pixel of the composed image; (16, 32) is the avatar and (40, 2) the panel's own colour
     * when the panel is at the top.
     */
    private static int pixel(ImageView image, int x, int y) {
        // The coordinates are in bitmap pixels, not view pixels, and the drawable must be a
        // BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(x, y);
    }
}
