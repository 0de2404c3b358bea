/*
 * Hosts the profile fragment for a user passed as JSON. The screen is started either with a
 * shared-element transition, directly, or plainly with no transition, and the direct and
 * no_transition flags are passed on to the fragment. The enter transition is postponed at the
 * start of onCreate. The activity is registered on the bus from start to stop, and it refreshes
 * the fragment's parallax whenever the base class scrolls to an item.
 */
package com.syvefen.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.Window;

import api.model.User;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.fragment.ProfileFragment;
import com.syvefen.util.BusProvider;

public class ProfileActivity extends TransitionActivity {

    /**
     * With no view to share, it falls back to a plain start marked direct. Otherwise the view is
     * shared under the user-detail transition name, together with the navigation bar background if
     * that view exists, and the activity is started for result with request code 0.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void startWithTransition(Activity activity, User user, View transitionView) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("user", new Gson().toJson(user));

        if (transitionView == null) {
            intent.putExtra("direct", true);
            activity.startActivity(intent);
        } else {
            View statusBar = activity.findViewById(android.R.id.navigationBarBackground);
            Pair<View, String>[] pairs = statusBar != null ? new Pair[] {
                    Pair.create(statusBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME),
                    Pair.create(transitionView, activity.getString(R.string.transition_user_detail))
            } : new Pair[] {
                    Pair.create(transitionView, activity.getString(R.string.transition_user_detail))
            };
            ActivityCompat.startActivityForResult(
                    activity,
                    intent,
                    0,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs).toBundle()
            );
        }
    }

    public static void start(Context context, User user) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("user", new Gson().toJson(user));
        intent.putExtra("no_transition", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the enter transition is held from the very start.
        supportPostponeEnterTransition();
        setContentView(R.layout.activity_profile);

        // A missing user extra fails here at once instead of giving the fragment a null user from
        // Gson.
        if (!getIntent().hasExtra("user")) {
            throw new IllegalArgumentException("StringExtra user is missing");
        }
        User user = new Gson().fromJson(getIntent().getStringExtra("user"), User.class);

        boolean noTransition = getIntent().getBooleanExtra("no_transition", false);
        boolean direct = getIntent().getBooleanExtra("direct", false);

        // Created only once. After recreation the restored fragment keeps the tag that
        // scrollToItem looks up.
        if (savedInstanceState == null) {
            ProfileFragment fragment = ProfileFragment.newInstance(user, noTransition, direct, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, ProfileFragment.class.getSimpleName()).commit();
            showBannerInPortrait();
        }
    }

    /**
     * The fragment is found by the tag used in onCreate. It can be absent until the commit has
     * run, because commit is asynchronous.
     */
    @Override
    protected void scrollToItem(int position) {
        super.scrollToItem(position);
        ProfileFragment fragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag(ProfileFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.updateParallax();
        }
    }

    /**
     * RESULT_OK carries no data. It only tells a caller that used startActivityForResult that the
     * profile was closed.
     */
    @Override
    public void finishAfterTransition() {
        setResult(Activity.RESULT_OK);
        super.finishAfterTransition();
    }

    public void showBannerInPortrait() {
        if (isPortrait()) {
            showBanner();
        }
    }


    /**
     * Registered from start to stop, a wider window than resume to pause, so events also arrive
     * while the screen is partly covered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }
}
