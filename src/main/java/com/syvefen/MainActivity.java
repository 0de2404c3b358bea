/*
 * Hosts the main screen: a navigation drawer beside a fragment container, plus camera and gallery
 * flows that pass chosen media to shareImage and shareVideo. On a fresh start, onCreate shows an
 * API warning dialog or goes straight to the feed or login, then adds the drawer fragment. While
 * resumed, the activity is subscribed to the event bus. There, drawer selections swap the content
 * fragment under the shared tag "frag", and other events open the drawer, change status bar
 * padding or show premium info. Back presses close the drawer first, then clear that tagged
 * fragment and the back stack, then defer to an optional handler.
 */
package com.syvefen;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.internal.ScrimInsetsFrameLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import api.PrivateApi;

import com.squareup.otto.Subscribe;
import com.syvefen.activity.BaseActivity;
import com.syvefen.activity.SearchActivity;
import com.syvefen.activity.TransitionActivity;
import com.syvefen.event.BooleanEvent;
import com.syvefen.event.PauseEvent;
import com.syvefen.event.ReloadEvent;
import com.syvefen.fragment.FeedFragment;
import com.syvefen.fragment.FollowingFragment;
import com.syvefen.fragment.LikesFragment;
import com.syvefen.fragment.NavDrawerFragment;
import com.syvefen.fragment.ProfileFragment;
import com.syvefen.fragment.SettingsFragment;
import com.syvefen.fragment.WhatsHotFragment;
import com.syvefen.dialog.ApiWarningDialog;
import com.syvefen.listener.AddMediaListener;
import com.syvefen.notification.NotificationStarter;
import com.syvefen.shortcut.ShortcutHandler;
import com.syvefen.util.AccountStore;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.BusProvider;
import com.syvefen.util.MiscUtils;

import java.io.File;

public class MainActivity extends TransitionActivity implements PrivateApi.LoggedInCallback, ApiWarningDialog.ApiWarningListener, AddMediaListener {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the storage
	 * permission request in onNewPhoto uses 0 instead.
	 */
	private static final int REQUEST_GET_IMAGE = 2;
	private static final int REQUEST_TAKE_VIDEO = 3;
	private static final int REQUEST_PICK_IMAGE = 4;
	private static final int REQUEST_PICK_VIDEO = 5;
	/**
	 * Tag given to every fragment placed by replaceFragment; drawer item 0 and onBackPressed use
	 * it to find and remove that fragment.
	 */
	private static final String FRAG_TAG = "frag";
	/**
	 * Bundle key under which cameraImageUri is kept across recreation, so that a capture started
	 * before recreation can still be shared.
	 */
	private static final String CAMERA_IMAGE_URI_KEY = "cameraImageUri";

	private DrawerLayout drawerLayout;
	private FrameLayout drawerContainer;
	/**
	 * Back stack size read when a drawer item is chosen. replaceFragment adds to the back stack
	 * only when it was 0, so in a chain of drawer selections only the first is added.
	 */
	private int backStackCount;
	/**
	 * Content URI created in launchCameraIntent for the camera to write into, and read back in
	 * onActivityResult.
	 */
	private Uri cameraImageUri;
	private ScrimInsetsFrameLayout fragmentContainer;
	/**
	 * Optional hook that onBackPressed asks last, after the drawer case and the tagged-fragment
	 * case.
	 */
	protected BackPressHandler backPressHandler;
	private PrivateApi privateApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new ShortcutHandler().handle(this);
		if (AccountStore.getSelectedAccount(this) != null) {
			clearCache();
			AccountStore.saveAccounts(this, null);
		}
		PrivateApi.setDebuggable(false);
		privateApi = PrivateApi.with(this);

		// A stored 0 means the first launch time has never been set, so it is recorded only once.
		if (AccountStore.getFirstLaunchTimestamp(this) == 0) {
			AccountStore.setFirstLaunchTimestamp(this, System.currentTimeMillis());
		}
		if (AppPreferences.areNotificationsEnabled(this)) {
			NotificationStarter.sendStartBroadcast(this);
		}
		if (AppPreferences.areNotificationsEnabled(this)) {
			AppPreferences.setNotificationsEnabled(this, false);
		}

		setContentView(R.layout.activity_main);
		hideBanner();
		fragmentContainer = (ScrimInsetsFrameLayout) findViewById(R.id.fragment_container);
		// fragmentContainer must be looked up before this call, which pads it by the status bar
		// height on Lollipop and later.
		applyStatusBarPadding(false);

		// After recreation, the fragment manager restores the content fragment, so the dialog or
		// feed is added only on a fresh start.
		if (savedInstanceState == null) {
			if (!ApiWarningDialog.isDontShowAgain(this)) {
				ApiWarningDialog dialog = ApiWarningDialog.create();
				dialog.show(getSupportFragmentManager(), null);
				dialog.setListener(this);
			} else {
				showMainOrLogin();
			}
		}

		Intent intent = getIntent();
		int activeFragment = 0;
		// started with the user activity extra and not relaunched from history
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			if (intent.hasExtra("userActivity") &&
					intent.getBooleanExtra("userActivity", false)) {
				// backStackCount is still its default 0 here, so this fragment is added to the
				// back stack. activeFragment 2 is passed to the drawer fragment, and 2 is also the
				// drawer event type that shows the following list.
				showFollowingFragment(getSupportFragmentManager().beginTransaction(), 1);
				activeFragment = 2;
			}
		}

		setupDrawer(savedInstanceState, activeFragment);
	}


	/**
	 * Sizes the drawer to the screen width minus one action bar height, capped at
	 * drawer_max_width. For example, a 1080 px screen with a 168 px action bar and a 960 px cap
	 * gives 1080 − 168 = 912, which is under the cap, so the drawer is 912 px wide.
	 */
	private void setupDrawer(Bundle savedInstanceState, int activeFragment) {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		Resources resources = getResources();
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

		drawerContainer = (FrameLayout) findViewById(R.id.drawer_container);
		((ViewGroup.MarginLayoutParams) drawerContainer.getLayoutParams()).rightMargin = -MiscUtils.dpToPx(64);
		int windowWidth = resources.getDisplayMetrics().widthPixels;

		int actionBarHeight = resources.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);

		int marginWidth = windowWidth - actionBarHeight;

		int maxDrawerWidth = resources.getDimensionPixelSize(R.dimen.drawer_max_width);

		int drawerWidth = marginWidth > maxDrawerWidth ? maxDrawerWidth : marginWidth;
		((DrawerLayout.LayoutParams) drawerContainer.getLayoutParams()).width = drawerWidth;

		// On recreation the fragment manager restores the drawer fragment, so it is added only on
		// a fresh start.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.drawer_container, NavDrawerFragment.newInstance(activeFragment)).commit();
	}

	/**
	 * Shows the feed when logged in. Otherwise this activity registers as the login callback, and
	 * onLoggedIn calls back here to check again.
	 */
	private void showMainOrLogin() {
		if (privateApi.isLoggedIn()) {
			android.support.v4.app.Fragment feedFragment = FeedFragment.newInstance();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, feedFragment, FeedFragment.class.getSimpleName())
					.commitAllowingStateLoss();
		} else {
			privateApi.setLoggedInCallback(this);
			privateApi.login();
		}
	}

	/**
	 * Pops synchronously, one entry at a time, so the back stack is empty when this returns.
	 */
	private void popAllBackStack() {
		FragmentManager fm = getSupportFragmentManager();
		while (fm.getBackStackEntryCount() != 0) {
			fm.popBackStackImmediate();
		}
	}

	@Subscribe
	@SuppressWarnings("unused")
	public void onNavigationItemSelected(NavDrawerFragment.DrawerSelectedEvent event) {
		drawerLayout.closeDrawers();

		Fragment newFragment = null;
		// Read before the transaction begins, so that replaceFragment can tell whether the back
		// stack was empty.
		backStackCount = getSupportFragmentManager().getBackStackEntryCount();
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// Type 0 removes the tagged fragment only if it is visible; newFragment stays null, so
		// nothing else is committed.
		if (event.type == 0) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.findFragmentByTag(FRAG_TAG) != null && fm.findFragmentByTag(FRAG_TAG).isVisible()) {
				transaction.remove(getSupportFragmentManager().findFragmentByTag(FRAG_TAG)).commit();
				popAllBackStack();
			}
		} else if (event.type == 1) {

			// show profile
			newFragment = ProfileFragment.newInstance(event.user, true, false, true);
		} else if (event.type == 2) {

			// show following
			new android.os.Handler().postDelayed(
					new Runnable() {
						public void run() {
							// Runs 400 ms later, using the transaction begun above and the
							// backStackCount read before the delay.
							showFollowingFragment(transaction, 0);
						}
					},
					400);
		} else if (event.type == 4) {
			// whats hot
			newFragment = new WhatsHotFragment();
		} else if (event.type == 3) {
			// likes
			newFragment = LikesFragment.newInstance();
		} else if (event.type == 5) {
			// settings
			newFragment = new SettingsFragment();
		}
		// Types 0 and 2, and any type without a case, leave newFragment null here; type 2 commits
		// through its delayed runnable instead.
		if (newFragment != null) {
			replaceFragment(transaction, newFragment);
		}
	}

	private void showFollowingFragment(FragmentTransaction transaction, int type) {
		replaceFragment(transaction, FollowingFragment.newInstance());
	}

	@Subscribe
	@SuppressWarnings("unused")
	public void onOpenDrawer(PauseEvent event) {
		drawerLayout.openDrawer(Gravity.LEFT);
	}

	@Subscribe
	@SuppressWarnings("unused")
	public void onSetStatusBarTransparency(BooleanEvent event) {
		applyStatusBarPadding(event.enabled);
	}

	private void applyStatusBarPadding(boolean enabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// enabled true removes the top padding, and false pads by the status bar height. Below
			// Lollipop nothing changes.
			int topPadding = enabled ? 0 : MiscUtils.getStatusBarHeight();
			fragmentContainer.setPadding(0, topPadding, 0, 0);
		}
	}

	private void replaceFragment(FragmentTransaction transaction, Fragment newFragment) {
		// Only a fragment placed while the back stack was empty gets a back stack entry; later
		// replacements swap the tagged fragment in place.
		if (backStackCount == 0) {
			transaction.addToBackStack(FRAG_TAG);
		}

		transaction.replace(R.id.fragment_container, newFragment, FRAG_TAG).commit();
	}

	@Subscribe
	@SuppressWarnings("unused")
	public void onCloseSearchFragmentEvent(SearchActivity.CloseSearchFragmentEvent closeSearchFragmentEvent) {
		invalidateOptionsMenu();
	}

	@Subscribe
	@SuppressWarnings("unused")
	public void showPremiumInfo(BaseActivity.TextHolder textHolder) {
		showPremiumInfoDialog(textHolder.text);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			FragmentManager fm = getSupportFragmentManager();
			// A visible tagged fragment is removed and the back stack cleared, and BackToFeedEvent
			// is then posted on the bus.
			if (fm.findFragmentByTag(FRAG_TAG) != null && fm.findFragmentByTag(FRAG_TAG).isVisible()) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction()
						.remove(fragmentManager.findFragmentByTag(FRAG_TAG))
						.commit();
				popAllBackStack();
				BusProvider.getBus().post(new NavDrawerFragment.BackToFeedEvent());
			} else {
				// The default back handling runs only when there is no handler or the handler
				// declines the press.
				if (backPressHandler == null || !backPressHandler.consumeBackPress()) {
					super.onBackPressed();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// For an image capture the URI comes from cameraImageUri, which the camera was told to
		// write to; video and picked media carry their URI in the returned intent.
		if (requestCode == REQUEST_GET_IMAGE && resultCode == RESULT_OK) {
			shareImage(cameraImageUri);
		} else if (requestCode == REQUEST_TAKE_VIDEO && resultCode == RESULT_OK) {
			shareVideo(intent.getData());
		} else if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
			shareImage(intent.getData());
		} else if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK) {
			shareVideo(intent.getData());
		}

		// Every result, including the ones handled above, is also forwarded to the current content
		// fragment.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 0 is the storage permission asked for in onNewPhoto; once it is granted,
		// the capture starts.
		if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			launchCameraIntent();

		}
	}

	// new photo, new video, pick photo and pick video listeners
	public void onChooseMedia(View view) {
		// Views with any other id are ignored.
		switch (view.getId()) {
			case R.id.new_photo:
				onNewPhoto();
				break;
			case R.id.new_video:
				onNewVideo();
				break;
			case R.id.pick_photo:
				onPickPhoto();
				break;
			case R.id.pick_video:
				onPickVideo();
				break;
		}
	}

	@Override
	public void onNewPhoto() {
		// Capture needs permission to write external storage; without it, the outcome of the
		// request arrives in onRequestPermissionsResult.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {

			launchCameraIntent();

		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		}

	}

	@Override
	public void onPickPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	@Override
	public void onPickVideo() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		startActivityForResult(intent, REQUEST_PICK_VIDEO);
	}

	@Override
	public void onNewVideo() {
		Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(videoIntent, REQUEST_TAKE_VIDEO);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Subscribed to the bus only while resumed, so the @Subscribe handlers never run on a paused
		// activity.
		BusProvider.getBus().register(this);
	}

	@Override
	protected void onPause() {
		BusProvider.getBus().unregister(this);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only after a capture has been started.
		if (cameraImageUri != null) {
			outState.putString(CAMERA_IMAGE_URI_KEY, cameraImageUri.toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(CAMERA_IMAGE_URI_KEY)) {
			cameraImageUri = Uri.parse(savedInstanceState.getString(CAMERA_IMAGE_URI_KEY));
		}
	}

	public void setBackPressHandler(BackPressHandler backPressHandler) {
		this.backPressHandler = backPressHandler;
	}

	@Override
	public void onLoggedIn() {
		showMainOrLogin();
		BusProvider.getBus().post(new ReloadEvent());
	}

	@Override
	public void onContinue() {
		showMainOrLogin();
	}

	@Override
	public void onCancel() {
		finish();
	}

	/**
	 * Inserts an empty MediaStore image entry titled tmp and passes its URI as EXTRA_OUTPUT, so
	 * the camera writes the image there instead of returning it in the result intent.
	 */
	private void launchCameraIntent() {
		Intent getImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "tmp");
		cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		getImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

		startActivityForResult(getImageIntent, REQUEST_GET_IMAGE);
	}

	/**
	 * Any exception while deleting is ignored. Because deleteRecursively ends with delete on the
	 * directory itself, the cache directory is also removed when it is empty.
	 */
	private void clearCache() {

		try {
			File dir = getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteRecursively(dir);
			}
		} catch (Exception e) {

			// pass
		}
	}

	/**
	 * Deletes children depth-first and stops at the first failure; the result reports whether dir
	 * itself was deleted. A plain file is simply deleted.
	 */
	private boolean deleteRecursively(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Lets a screen claim a back press; returning true consumes it.
	 */
	public interface BackPressHandler {
		boolean consumeBackPress();
	}
}
