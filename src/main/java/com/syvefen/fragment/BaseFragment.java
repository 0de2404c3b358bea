/*
 * Shared base for the app's fragments: network checks that can show a toast, launching follower or
 * following lists, orientation queries and toolbar setup. Subclasses assign the protected toolbar
 * field from their own layout; setToolbarTitle skips a null toolbar, but setupToolbar uses it
 * directly, so it must be assigned first. Toolbar navigation clicks post a PauseEvent on the app
 * bus.
 */
package com.syvefen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import api.model.User;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.activity.SearchActivity;
import com.syvefen.activity.UserListActivity;
import com.syvefen.event.PauseEvent;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.BusProvider;
import com.syvefen.util.MiscUtils;
import com.syvefen.util.ThemeUtils;

public class BaseFragment extends Fragment {

    protected Toolbar toolbar;

    protected boolean hasNetwork() {
        // Shorthand that always shows the error toast when no network is found.
        return checkNetwork(true);
    }

    /**
     * Returns whether a network is available; the toast appears only when showError is true and
     * there is no network.
     */
    protected boolean checkNetwork(boolean showError) {
        boolean hasNetwork = MiscUtils.isNetworkAvailable(getActivity());
        if (!hasNetwork && showError) {
            showNetworkError();
        }
        return hasNetwork;
    }

    protected void showNetworkError() {
        // Posting to the UI thread lets background callbacks call this. Nothing is shown once
        // detached. The activity is kept, since the fragment may detach before the post runs.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,
                            activity.getString(R.string.error_network),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    protected boolean isFreeTier() {
        return "paid".equals("free");
    }

    protected boolean isMockMode() {
        return "paid".equals("mock");
    }

    protected void openFollowers(User user) {
        Intent intent = new Intent(getActivity(), UserListActivity.class);
        // The user goes across as Gson JSON; mode 1 here versus 2 in openFollowing is the only
        // difference between the two intents.
        intent.putExtra("user", new Gson().toJson(user));
        intent.putExtra("mode", 1);
        startActivity(intent);
    }

    protected void openFollowing(User user) {
        Intent intent = new Intent(getActivity(), UserListActivity.class);
        intent.putExtra("user", new Gson().toJson(user));
        intent.putExtra("mode", 2);
        startActivity(intent);
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected void setToolbarTitle(int resId) {
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    public void setupToolbar() {
        if (AppPreferences.isLightTheme(getActivity())) {
            // In the light theme the drawer icon is tinted with the accent color; mutate keeps the
            // tint from reaching other uses of the same drawable.
            Drawable icon = android.support.v4.graphics.drawable.DrawableCompat.wrap(android.support.v4.content.ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_drawer));
            android.support.v4.graphics.drawable.DrawableCompat.setTint(icon.mutate(),
                    ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.colorAccent));
            toolbar.setNavigationIcon(icon);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_drawer);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getBus().post(new PauseEvent());
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the search item is handled; any other item returns false, so its click
                // counts as unhandled here.
                if (item.getItemId() == R.id.action_search) {
                    startActivity(new Intent(getActivity(), SearchActivity.class));
                    return true;
                }
                return false;
            }
        });
        // ProfileFragment gets no main menu, so the search item may be missing below.
        if (!(this instanceof ProfileFragment)) {
            toolbar.inflateMenu(R.menu.main);
        }
        if (AppPreferences.isLightTheme(getActivity())) {
            int accent = ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.colorAccent);
            MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
            // Null when the main menu was not inflated or lacks the item; the tint step is then
            // skipped.
            if (searchItem != null) {
                Drawable icon = android.support.v4.graphics.drawable.DrawableCompat.wrap(searchItem.getIcon());
                android.support.v4.graphics.drawable.DrawableCompat.setTint(icon.mutate(), accent);
                searchItem.setIcon(icon);
            }
        }
    }
}
