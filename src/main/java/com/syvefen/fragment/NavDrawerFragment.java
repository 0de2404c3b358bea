/*
 * Builds the navigation drawer, which has a header showing the signed-in user, a panel of other
 * stored accounts plus logout, and a list of navigation items. Item positions index the parallel
 * titleIds and iconIds arrays, and selectedItem marks which position is highlighted. Clicking an
 * item goes through onItemSelected, which posts events on the shared bus or runs account actions,
 * then rebuilds the list after a short delay. The user is shown first from the file cache and then
 * refreshed from the network. The fragment registers on the bus in onCreate and unregisters in
 * onDestroy, so the @Subscribe handlers run only during that span.
 */
package com.syvefen.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.PrivateApi;
import api.model.User;
import api.model.UserResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.syvefen.MainActivity;
import com.syvefen.R;
import com.syvefen.activity.BaseActivity;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ResultCallback;
import com.syvefen.cache.CacheManager;
import com.syvefen.event.ReloadEvent;
import com.syvefen.event.ResetEvent;
import com.syvefen.model.Account;
import com.syvefen.transform.BlurTransformation;
import com.syvefen.transform.CircleTransformation;
import com.syvefen.util.AccountStore;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.BusProvider;
import com.syvefen.util.CircleOutlineProvider;
import com.syvefen.util.FileCache;
import com.syvefen.util.MiscUtils;
import com.syvefen.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavDrawerFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = NavDrawerFragment.class.getSimpleName();

    private TextView usernameView, fullNameView;
    private ImageView profileImageView, blurredImageView, arrowView;
    private ViewGroup navigationContainer;
    private LinearLayout accountsView, accountsListView;
    private int selectedItem;
    private User user;

    //Items that stay enabled in the free tier
    private static final Integer[] DRAWER_IDS = {0, 1, 2, 3, 4, 5, 6, 7, 9};

    /**
     * Position n in this array pairs with position n in iconIds: 0 feed, 1 profile, up to 9
     * logout.
     */
    private static final int[] titleIds = {
            R.string.feed,
            R.string.profile,
            R.string.activity,
            R.string.likes,
            R.string.whats_hot,
            R.string.settings,
            R.string.feedback,
            R.string.get_premium,
            R.string.add_account,
            R.string.logout};

    private static final int[] iconIds = {
            R.drawable.ic_home_black_24dp,
            R.drawable.ic_account_box_black_24dp,
            R.drawable.ic_readnow_24dp,
            R.drawable.ic_favorite_black_24dp,
            R.drawable.ic_whatshot_black_24dp,
            R.drawable.ic_settings_black_24dp,
            R.drawable.ic_announcement_black_24dp,
            R.drawable.ic_play_shopping_bag_black_24dp,
            R.drawable.ic_add_black_24dp,
            R.drawable.ic_exit_to_app_black_24dp
    };

    /**
     * itemViews holds only item rows, not dividers, so its indices can differ from the container's
     * child indices.
     */
    private List<View> itemViews = new ArrayList<>();
    private List<Integer> itemIds = new ArrayList<>();

    public NavDrawerFragment() {
    }

    public static NavDrawerFragment newInstance(int selectedItemPosition) {
        NavDrawerFragment fragment = new NavDrawerFragment();
        Bundle args = new Bundle();
        // Zero is left out of the arguments, and selectedItem's default of 0 gives the same
        // result.
        if (selectedItemPosition > 0) {
            args.putInt("navdrawer_selection", selectedItemPosition);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null) {
            selectedItem = savedInstanceState.getInt("navdrawer_selection");
        }
        Bundle args = getArguments();
        // The arguments are read after the saved state and then removed. They therefore override
        // the saved value only on the first creation, and later recreations use
        // onSaveInstanceState.
        if (args != null && args.containsKey("navdrawer_selection")) {
            selectedItem = args.getInt("navdrawer_selection");
            args.remove("navdrawer_selection");
        }
        View v = inflater.inflate(R.layout.fragment_drawer, container, false);
        setupViews(v);

        // The cached user is bound at once so the header is filled before the network call in
        // loadUser returns and rebinds.
        user = FileCache.loadUser(getActivity());
        if (user != null) {
            bindUser();
        }
        loadUser();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getBus().unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void onLoggedIn(ReloadEvent event) {
        loadUser();
    }

    @com.squareup.otto.Subscribe
    public void onBackToFeed(BackToFeedEvent event) {
        // Returning to the feed resets the highlight to position 0 and rebuilds the list so the
        // old highlight disappears.
        selectedItem = 0;
        rebuildItemIds();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("navdrawer_selection", selectedItem);
        super.onSaveInstanceState(outState);
    }

    private void setupViews(View v) {
        usernameView = ((TextView) v.findViewById(R.id.username));
        fullNameView = ((TextView) v.findViewById(R.id.full_name));
        profileImageView = ((ImageView) v.findViewById(R.id.profile_image));

        //Create an circular outline for the profile image on Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewOutlineProvider outlineProvider = new CircleOutlineProvider();
            profileImageView.setOutlineProvider(outlineProvider);
        }

        blurredImageView = ((ImageView) v.findViewById(R.id.blurred_profile_image));
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemSelected(1);//profile fragment
            }
        });
        v.findViewById(R.id.user_selection).setOnClickListener(this);
        arrowView = (ImageView) v.findViewById(R.id.arrow);

        accountsView = (LinearLayout) v.findViewById(R.id.accounts);
        accountsListView = (LinearLayout) v.findViewById(R.id.accounts_list);
        // Other accounts are listed only outside the free tier, and the currently selected account
        // is skipped because it is the one shown in the header.
        if (!isFreeTier()) {
            for (final Account account : AccountStore.getAccounts(getActivity())) {
                if (account.selected) continue;

                View accountView = LayoutInflater.from(getActivity()).inflate(R.layout.item_account, accountsListView, false);
                ((TextView) accountView.findViewById(R.id.username)).setText(account.user.username);
                ImageView accountPic = ((ImageView) accountView.findViewById(R.id.profile_image));

                //Create a circular outline for the profile image on Lollipop and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ViewOutlineProvider outlineProvider = new CircleOutlineProvider();
                    accountPic.setOutlineProvider(outlineProvider);
                }

                Glide.with(this).load(account.user.profile_picture)
                        .placeholder(ThemeUtils.resolveThemeAttributeResId(getActivity(), R.attr.profileImagePlaceholder))
                        .bitmapTransform(new Transformation[]{new CircleTransformation(getActivity())}).into(accountPic);

                //Switch accounts when an account is selected
                accountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchAccount(account);
                    }
                });

                accountsListView.addView(accountView);
            }
        }

        // Logout sits in the accounts panel rather than the navigation list and is never drawn as
        // selected.
        View logoutView = createItemView(9, accountsView);
        updateItemState(logoutView, false, isItemEnabled(9));
        accountsView.addView(logoutView);

        navigationContainer = (ViewGroup) v.findViewById(R.id.navigation);
        // This must come after navigationContainer is assigned, because populateNavigation clears
        // and fills that container.
        rebuildItemIds();
    }

    /**
     * Positions 0 to 6 are always listed, and 7 (get premium) appears only in the free tier.
     */
    private void rebuildItemIds() {
        itemIds.clear();

        itemIds.add(0);
        itemIds.add(1);
        itemIds.add(2);
        itemIds.add(3);
        itemIds.add(4);
        itemIds.add(5);
        itemIds.add(6);

        if (isFreeTier()) {
            itemIds.add(7);
        }

        populateNavigation();
    }

    private void populateNavigation() {
        navigationContainer.removeAllViews();
        itemViews.clear();

        int position = 0;
        // A divider is added before settings, so for positions 0 to 6 the container ends with 8
        // children while itemViews has 7.
        for (int itemId : itemIds) {
            if (itemId == 5) {
                //Inflate a divider in front of the settings item
                View divider = getActivity().getLayoutInflater().inflate(R.layout.item_drawer_divider, navigationContainer, false);
                navigationContainer.addView(divider);
            }

            itemViews.add(position, createItemView(itemId, navigationContainer));
            navigationContainer.addView(itemViews.get(position));
            ++position;
        }
    }

    private View createItemView(final int position, ViewGroup container) {
        View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_drawer, container, false);
        ImageView iconView = ((ImageView) itemView.findViewById(R.id.icon));
        TextView titleView = ((TextView) itemView.findViewById(R.id.title));

        int iconId = 0;
        int titleId = 0;

        // The bounds checks leave the id at 0 for positions outside the arrays, and an icon id of
        // 0 skips setting the image.
        if (position >= 0 && position < iconIds.length) {
            iconId = iconIds[position];
        }
        if (position >= 0 && position < titleIds.length) {
            titleId = titleIds[position];
        }

        if (iconId > 0) {
            iconView.setImageResource(iconId);
        }
        titleView.setText(getString(titleId));

        if (position == 7) {
            //For unique buy premium button
            titleView.setText(titleView.getText().toString().toUpperCase());
        }

        // The row is styled once here from the current selectedItem, and onItemSelected restyles
        // by rebuilding the rows.
        updateItemState(itemView, position == selectedItem, isItemEnabled(position));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemSelected(position);
            }
        });

        return itemView;
    }

    private void updateItemState(View v, boolean isSelected, boolean isEnabled) {
        ImageView iconView = ((ImageView) v.findViewById(R.id.icon));
        TextView titleView = ((TextView) v.findViewById(R.id.title));
        View selectedBackground = v.findViewById(R.id.selected_background);

        updateTextColor(titleView, isSelected, isEnabled);
        updateIconColor(iconView, isSelected, isEnabled);

        // A disabled row never shows the selected background, even when its position equals
        // selectedItem.
        selectedBackground.setVisibility(isEnabled && isSelected ? View.VISIBLE : View.GONE);
    }

    private void updateTextColor(TextView textView, boolean isSelected, boolean isEnabled) {
        // The text starts from its own default color, is overridden by the disabled color, or
        // takes colorPrimary when selected in a non-dark theme.
        int color = textView.getTextColors().getDefaultColor();

        if (!isEnabled) {
            color = getResources().getColor(R.color.text_disabled);
        } else if (isSelected && !AppPreferences.isDarkTheme(textView.getContext())) {
            color = ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.colorPrimary);
        }

        textView.setTextColor(color);
    }

    private void updateIconColor(ImageView icon, boolean isSelected, boolean isEnabled) {
        // Icons start from grey rather than their own color, then follow the same disabled and
        // selected rules as the title text.
        int color = getResources().getColor(R.color.grey);

        if (!isEnabled) {
            color = getResources().getColor(R.color.text_disabled);
        } else if (isSelected && !AppPreferences.isDarkTheme(icon.getContext())) {
            color = ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.colorPrimary);
        }

        icon.setColorFilter(color);
    }

    private void onItemSelected(int position) {
        //Positions index titleIds and iconIds
        switch (position) {
            // Positions 0 to 5 post a DrawerSelectedEvent with the same position and become the
            // highlighted item; 6 to 9 leave selectedItem unchanged.
            case 0:
                BusProvider.getBus().post(new DrawerSelectedEvent(0));
                selectedItem = position;
                break;

            case 1:
                // Profile is ignored until a user has been loaded, because the event carries that
                // user.
                if (user != null) {
                    selectedItem = position;
                    DrawerSelectedEvent event = new DrawerSelectedEvent(1);
                    event.user = user;
                    BusProvider.getBus().post(event);
                }
                break;

            case 2:
                selectedItem = position;
                BusProvider.getBus().post(new DrawerSelectedEvent(2));
                break;

            case 3:
                BusProvider.getBus().post(new DrawerSelectedEvent(3));
                selectedItem = position;
                break;

            case 4:
                BusProvider.getBus().post(new DrawerSelectedEvent(4));
                selectedItem = position;
                break;

            case 5:
                BusProvider.getBus().post(new DrawerSelectedEvent(5));
                selectedItem = position;
                break;

            case 6:
                MiscUtils.sendFeedbackEmail(getActivity(),
                        getString(R.string.feedback_subject),
                        getString(R.string.feedback_message) + ":");
                break;

            case 7:
                //Post a text holder without text for the premium item
                BusProvider.getBus().post(new BaseActivity.TextHolder(null));
                break;

            case 8:
                addAccount();
                break;

            case 9:
                logout();
                break;
        }

        //Refresh the item states after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null)
                    populateNavigation();
            }
        }, 250L);
    }

    private boolean isItemEnabled(int position) {
        // Outside the free tier every position is enabled. In the free tier, for example, position
        // 8 returns false and 9 returns true.
        return !isFreeTier() || Arrays.asList(DRAWER_IDS).contains(position);
    }

    /**
     * The accounts panel and the navigation list replace each other, and the arrow points up while
     * the accounts panel is open.
     */
    private void toggleAccounts() {
        if (accountsView.getVisibility() == View.VISIBLE) {
            accountsView.setVisibility(View.GONE);
            navigationContainer.setVisibility(View.VISIBLE);
            arrowView.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
        } else {
            accountsView.setVisibility(View.VISIBLE);
            navigationContainer.setVisibility(View.GONE);
            arrowView.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);

        }
    }

    private void loadUser() {
        // With no network the cached user bound in onCreateView is all that is shown.
        if (!hasNetwork()) return;

        ApiRequests.getProfile(new ResultCallback.EmptyCallback<UserResponse>() {
            @Override
            public void onResult(UserResponse response) {
                // The response can arrive after the fragment is removed, and then the views and
                // activity are not available, so it is dropped.
                if (!isAdded()) return;

                user = response.user;
                // The fresh user is saved so the next creation of the drawer can bind it
                // immediately.
                FileCache.saveUser(getActivity(), user);

                bindUser();
            }
        });
    }

    private void bindUser() {
        if (user == null) return;

        if (isMockMode()) {
        }

        usernameView.setText(user.username);
        fullNameView.setText(user.fullName);

        // An empty full name hides its line instead of leaving a blank row under the username.
        if (TextUtils.isEmpty(user.fullName)) {
            fullNameView.setVisibility(View.GONE);
        } else {
            fullNameView.setVisibility(View.VISIBLE);
        }

        // The same picture is loaded twice, circle-cropped into the avatar and blurred into the
        // header background.
        Glide.with(this).load(user.profilePicUrl)
                .placeholder(ThemeUtils.resolveThemeAttributeResId(getActivity(), R.attr.profileImagePlaceholder))
                .bitmapTransform(new Transformation[]{new CircleTransformation(getActivity())})
                .into(profileImageView);

        Glide.with(this).load(user.profilePicUrl)
                .transform(new BitmapTransformation[]{new BlurTransformation(getActivity())})
                .into(blurredImageView);
    }

    /**
     * The cached user, the feed cache and the cookies are cleared before MainActivity starts again,
     * so the new screen finds none of them.
     */
    private void logout() {
        PrivateApi.with(getActivity()).logout();
        FileCache.saveUser(getActivity(), null);
        CacheManager.getInstance().clearAll(getActivity());
        CookieManager.getInstance().removeAllCookie();

        // MainActivity is started before this activity finishes, so the user lands on a new main
        // screen rather than leaving the app.
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }

    private void addAccount() {
        if (isFreeTier()) {
            //Free tier posts the add-account text instead
            BusProvider.getBus().post(new BaseActivity.TextHolder(getString(R.string.add_account)));
        } else {
            //Clear cookies and close the activity
            CookieManager.getInstance().removeAllCookie();
            getActivity().finish();
        }
    }

    /**
     * The new account is selected and the cached user and caches are cleared. The last
     * notification time is reset to 0 and a ResetEvent is posted, and only then is MainActivity
     * restarted for the new account.
     */
    private void switchAccount(Account account) {
        AccountStore.selectAccount(getActivity(), account);
        FileCache.saveUser(getActivity(), null);
        CacheManager.getInstance().clearAll(getActivity());
        AccountStore.setLastNotificationTime(getActivity(), 0L);
        BusProvider.getBus().post(new ResetEvent());

        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        // Only the header's user selection area is routed here; item rows use their own listeners.
        switch (v.getId()) {
            case R.id.user_selection:
                toggleAccounts();
                break;
        }
    }

    /**
     * user is set only for type 1 and is null otherwise.
     */
    public class DrawerSelectedEvent {
        /**
         * Holds the drawer position that was clicked, from 0 to 5.
         */
        public int type;
        public User user;

        public DrawerSelectedEvent(int position) {
            this.type = position;
        }
    }

    /**
     * Carries no data, and receiving it in onBackToFeed resets the drawer highlight to the feed.
     */
    public static class BackToFeedEvent {
    }
}
