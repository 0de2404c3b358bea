/*
 * Drives MainActivity through two routes for adding media, with the replacement service reset and
 * alice logged in before each test. The shortcut route goes from a storage permission request to a
 * camera intent, and then to a send intent. That send intent is aimed at a registered share
 * activity and carries the same output URI the camera was given. The feed route clicks the video
 * button and answers the picker with a content URI. Because that test registers no share activity,
 * it expects InstagramInstallDialog.
 */
package com.syvefen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.syvefen.dialog.ApiWarningDialog;
import com.syvefen.dialog.InstagramInstallDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * New or picked photos and videos go to the service's app, from the feed's buttons or the
 * launcher shortcuts.
 */
@RunWith(RobolectricTestRunner.class)
public class AddMediaTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("alice", "wonderland1");
        // Marks the API warning as answered, so that dialog does not sit in front of the screens
        // these tests drive.
        ApiWarningDialog.setDontShowAgain(app);
    }

    @Test
    public void shortcutPhotoAsksForStorageThenSharesTheCameraImage() throws Exception {
        ComponentName target = new ComponentName("com.instagram.android", "ShareHandler");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(target, filter);

        Intent shortcut = new Intent(Intent.ACTION_VIEW).setClassName(app, MainActivity.class.getName())
                .putExtra("shortcut", "new_photo");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shortcut).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The shortcut's first effect is a request for storage permission. The camera intent is
        // only looked for after it is answered.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // Both the grant and the callback are given, so a check of the permission and the reported
        // result agree.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Kept to check that the shared stream is the very URI the camera was told to write to.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The result carries no data, so the shared URI can only come from the EXTRA_OUTPUT given
        // earlier.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(target, share.getComponent());
        assertEquals(photo, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Ends the activity's lifecycle inside this test.
        controller.pause().stop().destroy();
    }

    @Test
    public void feedButtonPicksVideoAndOffersTheAppWhereMissing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The button appears only after the feed loads. Up to 500 idles of about 10 ms each bound
        // the wait.
        for (int i = 0; i < 500 && activity.findViewById(R.id.pick_video) == null; i++) {
            TestSupport.idle();
        }
        activity.findViewById(R.id.pick_video).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());

        // Answers the picker as a gallery would. The idle that follows runs whatever the result
        // handling posted.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        TestSupport.idle();
        // The dialog is looked up by the tag "dialog" in the support fragment manager.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof InstagramInstallDialog);
        controller.pause().stop().destroy();
    }
}
