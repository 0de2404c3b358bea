/*
 * Builds the app's navigation drawer. It has a header with the current user's name, a round
 * profile picture and a blurred copy of it, a list of navigation entries, and an accounts panel
 * that the header toggles. The panel shows the other stored accounts plus add-account and logout.
 * Most choices are posted as events on the BusProvider bus, while profile, feedback, account and
 * logout actions start activities or helpers directly. The highlighted entry lives in
 * mNavDrawerSelection, which is saved across recreation and read whenever item views are
 * re-inflated. The user comes from the cache first and is then refreshed from the API.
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
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvefen.MainActivity;
import com.syvefen.R;
import com.syvefen.activity.AuthenticationActivity;
import com.syvefen.activity.BaseActivity;
import com.syvefen.activity.ProfileActivity;
import com.syvefen.api.APIService;
import com.syvefen.data.DataProvider;
import com.syvefen.event.ToggleToolbarVisibility;
import com.syvefen.model.Account;
import com.syvefen.model.ServiceResponse;
import com.syvefen.model.User;
import com.syvefen.transformation.BlurTransformation;
import com.syvefen.transformation.RoundTransformation;
import com.syvefen.util.BusProvider;
import com.syvefen.util.Cache;
import com.syvefen.util.Mock;
import com.syvefen.util.RoundOutlineProvider;
import com.syvefen.util.Settings;
import com.syvefen.util.Store;
import com.syvefen.util.ThemeUtils;
import com.syvefen.util.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DrawerFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = DrawerFragment.class.getSimpleName();

	/**
	 * Item ids double as positions in NAVDRAWER_TITLE_RES_ID and NAVDRAWER_ICON_RES_ID, so their
	 * order must match those arrays. For example, NAVDRAWER_ITEM_NEARBY = 5 picks R.string.nearby
	 * and the room icon.
	 */
	public static final int NAVDRAWER_ITEM_FEED = 0;
	public static final int NAVDRAWER_ITEM_PROFILE = 1;
	public static final int NAVDRAWER_ITEM_ACTIVITY = 2;
	public static final int NAVDRAWER_ITEM_LIKES = 3;
	public static final int NAVDRAWER_ITEM_WHATS_HOT = 4;
	public static final int NAVDRAWER_ITEM_NEARBY = 5;
	public static final int NAVDRAWER_ITEM_SETTINGS = 6;
	public static final int NAVDRAWER_ITEM_FEEDBACK = 7;
	public static final int NAVDRAWER_ITEM_GET_PREMIUM = 8;
	public static final int NAVDRAWER_ITEM_ADD_ACCOUNT = 9;
	public static final int NAVDRAWER_ITEM_LOGOUT = 10;

	/**
	 * Posted on the bus when an entry is chosen, with item holding a NAVDRAWER_ITEM_ id. It is an
	 * inner, non-static class, so each instance keeps a reference to this fragment.
	 */
	public class NavigationItemSelectedEvent {

		public int item;

		public NavigationItemSelectedEvent(int item) {
			this.item = item;
		}
	}

	public class NavigationItemMyProfileSelectedEvent extends NavigationItemSelectedEvent {

		public User user;

		public NavigationItemMyProfileSelectedEvent(int item,
		                                            User myProfile) {
			super(item);
			this.user = myProfile;
		}
	}

	public class NavigationItemFeedSelected extends NavigationItemSelectedEvent {

		public NavigationItemFeedSelected(int item) {
			super(item);
		}
	}

	public class NavigationFeedSelected extends NavigationItemSelectedEvent {

		public User user;

		public NavigationFeedSelected(int item) {
			super(item);
		}
	}

	/**
	 * Received by onBackToFeed, which moves the highlight back to the feed entry.
	 */
	public static class BackToFeedEvent {
	}

	private static final String NAVDRAWER_SELECTION = "navdrawer_selection";

	/**
	 * Delay before the nav drawer items are rebuilt after a selection
	 */
	private static final long NAVDRAWER_LAUNCH_DELAY = 250;

	/**
	 * Ids that stay enabled in a free build. NEARBY and ADD_ACCOUNT are absent, so isEnabled greys
	 * them out there.
	 */
	private static final Integer[] NAVDRAWER_ITEMS_FREE = new Integer[] { NAVDRAWER_ITEM_FEED,
			NAVDRAWER_ITEM_PROFILE, NAVDRAWER_ITEM_ACTIVITY, NAVDRAWER_ITEM_LIKES, NAVDRAWER_ITEM_WHATS_HOT,
			NAVDRAWER_ITEM_SETTINGS, NAVDRAWER_ITEM_FEEDBACK, NAVDRAWER_ITEM_GET_PREMIUM, NAVDRAWER_ITEM_LOGOUT };

	private static final int[] NAVDRAWER_TITLE_RES_ID = new int[] { R.string.feed, R.string.profile,
			R.string.activity, R.string.likes, R.string.whats_hot, R.string.nearby, R.string.settings,
			R.string.feedback, R.string.get_premium, R.string.add_account, R.string.logout };

	private static final int[] NAVDRAWER_ICON_RES_ID = new int[] { R.drawable.ic_home_black_24dp,
			R.drawable.ic_account_box_black_24dp, R.drawable.ic_readnow_24dp, R.drawable.ic_favorite_black_24dp,
			R.drawable.ic_whatshot_black_24dp, R.drawable.ic_room_black_24dp,
			R.drawable.ic_settings_black_24dp, R.drawable.ic_announcement_black_24dp,
			R.drawable.ic_play_shopping_bag_black_24dp, R.drawable.ic_add_black_24dp,
			R.drawable.ic_exit_to_app_black_24dp };

	/**
	 * Id of the highlighted entry. It defaults to 0, which is the feed.
	 */
	private int mNavDrawerSelection;
	/**
	 * Inflated entry views, indexed by their position in mNavDrawerItems.
	 */
	private List<View> mNavDrawerItemViews = new ArrayList<>();
	/**
	 * Ids of the entries currently shown in the navigation list, in display order.
	 */
	private List<Integer> mNavDrawerItems = new ArrayList<>();

	private TextView mUsername;
	private TextView mFullName;
	private ImageView mProfileImage;
	private ImageView mBlurredProfileImage;

	private ViewGroup mNavigationView;

	private ImageView mArrow;
	private LinearLayout mAccountsList;
	private LinearLayout mAccountsView;

	/**
	 * Stays null until the cache or the API supplies a user; the profile entry does nothing while
	 * it is null.
	 */
	private User mSelf;

	public static DrawerFragment newInstance() {
		DrawerFragment fragment = new DrawerFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The selection is restored before initViews inflates the items, because makeNavDrawerItem
		// reads it to decide which entry to highlight.
		if (savedInstanceState != null) {
			mNavDrawerSelection = savedInstanceState.getInt(NAVDRAWER_SELECTION);
		}

		View view = inflater.inflate(R.layout.fragment_drawer, container, false);

		initViews(view);

		// Runs after initViews, because initSelf writes into the header views found there.
		load();

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy, so bus subscriptions such as onBackToFeed last
		// from creation to destruction.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void onBackToFeed(BackToFeedEvent event) {
		// Rebuilding re-inflates every entry, so the feed gets the highlight; the toolbar is then
		// asked to show again.
		mNavDrawerSelection = NAVDRAWER_ITEM_FEED;
		populateNavDrawer();

		getActivity().setTitle(R.string.feed);
		BusProvider.getInstance().post(new ToggleToolbarVisibility(true));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(NAVDRAWER_SELECTION, mNavDrawerSelection);
		super.onSaveInstanceState(outState);
	}

	private void initViews(View view) {
		mUsername = (TextView) view.findViewById(R.id.username);
		mFullName = (TextView) view.findViewById(R.id.full_name);

		mProfileImage = (ImageView) view.findViewById(R.id.profile_image);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mProfileImage.setOutlineProvider(new RoundOutlineProvider());
		}

		mBlurredProfileImage = (ImageView) view.findViewById(R.id.blurred_profile_image);

		view.findViewById(R.id.user_selection).setOnClickListener(this);
		mArrow = (ImageView) view.findViewById(R.id.arrow);

		mAccountsView = (LinearLayout) view.findViewById(R.id.accounts);
		mAccountsList = (LinearLayout) view.findViewById(R.id.accounts_list);

		// Only non-free builds list other accounts: each stored account whose selected flag is
		// false gets a row, and tapping it switches to that account.
		if (!isFree()) {
			Account current = Store.getCurrentAccount(getActivity());
			List<Account> accounts = Store.getAccounts(getActivity());
			for (final Account account: accounts) {
				if (!account.selected) {
					View accountView = LayoutInflater.from(getActivity()).inflate(R.layout.item_account, mAccountsList, false);

					((TextView) accountView.findViewById(R.id.username)).setText(account.user.username);

					ImageView profileImage = (ImageView) accountView.findViewById(R.id.profile_image);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						profileImage.setOutlineProvider(new RoundOutlineProvider());
					}

					Picasso.with(getActivity())
							.load(account.user.profile_picture)
							.fit()
							.placeholder(ThemeUtils.getThemeResource(getActivity(), R.attr.profileImagePlaceholder))
							.transform(new RoundTransformation(getActivity()))
							.into(profileImage);

					accountView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switchAccount(account);
						}
					});

					mAccountsList.addView(accountView);
				}
			}
		}

		// Add-account and logout are built once here in the accounts panel and are never rebuilt
		// by createNavDrawerItems. Formatting again with selected=false keeps them unhighlighted.
		// It also makes add-account's enabled state follow isFree() rather than isEnabled.
		View accountItem = makeNavDrawerItem(NAVDRAWER_ITEM_ADD_ACCOUNT, mAccountsView);
		formatNavDrawerItem(accountItem, false, !isFree());
		mAccountsView.addView(accountItem);

		View logoutItem = makeNavDrawerItem(NAVDRAWER_ITEM_LOGOUT, mAccountsView);
		formatNavDrawerItem(logoutItem, false, isEnabled(NAVDRAWER_ITEM_LOGOUT));
		mAccountsView.addView(logoutItem);

		// Must be assigned before populateNavDrawer, which clears and refills this container.
		mNavigationView = (ViewGroup) view.findViewById(R.id.navigation);

		populateNavDrawer();
	}

	/**
	 * Fills the entry list: 8 entries normally, or 9 when isFree() adds the premium entry. Nearby
	 * is always listed, and in free builds isEnabled only greys it out.
	 */
	private void populateNavDrawer() {
		mNavDrawerItems.clear();
		mNavDrawerItems.add(NAVDRAWER_ITEM_FEED);
		mNavDrawerItems.add(NAVDRAWER_ITEM_PROFILE);
		mNavDrawerItems.add(NAVDRAWER_ITEM_ACTIVITY);
		mNavDrawerItems.add(NAVDRAWER_ITEM_LIKES);
		mNavDrawerItems.add(NAVDRAWER_ITEM_WHATS_HOT);
		mNavDrawerItems.add(NAVDRAWER_ITEM_NEARBY);
		mNavDrawerItems.add(NAVDRAWER_ITEM_SETTINGS);
		mNavDrawerItems.add(NAVDRAWER_ITEM_FEEDBACK);
		if (isFree()) {
			mNavDrawerItems.add(NAVDRAWER_ITEM_GET_PREMIUM);
		}

		createNavDrawerItems();
	}

	/**
	 * Removes all children and re-inflates every entry, because highlight and colours are fixed
	 * only when a view is created.
	 */
	private void createNavDrawerItems() {
		mNavigationView.removeAllViews();

		for (int i = 0, count = mNavDrawerItems.size(); i < count; i++) {
			final int itemId = mNavDrawerItems.get(i);

			// The divider is inserted just before settings, separating the main screens from
			// settings, feedback and premium.
			if (itemId == NAVDRAWER_ITEM_SETTINGS) {
				View divider = getActivity().getLayoutInflater().inflate(R.layout.item_drawer_divider, mNavigationView, false);
				mNavigationView.addView(divider);
			}

			mNavDrawerItemViews.add(i, makeNavDrawerItem(itemId, mNavigationView));
			mNavigationView.addView((mNavDrawerItemViews.get(i)));
		}
	}

	private View makeNavDrawerItem(final int itemId,
	                               ViewGroup container) {

		boolean selected = false;
		View view = getActivity().getLayoutInflater().inflate(R.layout.item_drawer, container, false);
		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		TextView titleView = (TextView) view.findViewById(R.id.title);
		// Ids outside the arrays fall back to 0. An icon id of 0 is skipped, leaving the layout's
		// own icon.
		int iconId = itemId >= 0 && itemId < NAVDRAWER_ICON_RES_ID.length ? NAVDRAWER_ICON_RES_ID[itemId] : 0;
		int titleId = itemId >= 0 && itemId < NAVDRAWER_TITLE_RES_ID.length ? NAVDRAWER_TITLE_RES_ID[itemId] : 0;

		if (iconId > 0) {
			iconView.setImageResource(iconId);
		}

		titleView.setText(getString(titleId));

		if (itemId == NAVDRAWER_ITEM_GET_PREMIUM) {
			titleView.setText(titleView.getText().toString().toUpperCase());
		}

		// The highlight is decided only here, so a new mNavDrawerSelection shows only after the
		// views are rebuilt.
		if (itemId == mNavDrawerSelection) {
			selected = true;
		}

		formatNavDrawerItem(view, selected, isEnabled(itemId));

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNavDrawerItem(itemId);
			}
		});

		return view;
	}

	private void formatNavDrawerItem(View view,
	                                 boolean selected,
	                                 boolean enabled) {
		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		TextView titleView = (TextView) view.findViewById(R.id.title);
		View selectedBackground = view.findViewById(R.id.selected_background);

		setItemTextColor(titleView, selected, enabled);
		setItemIconColor(iconView, selected, enabled);
		// The selected background needs both flags, so a disabled entry never looks selected.
		selectedBackground.setVisibility(enabled && selected ? View.VISIBLE : View.GONE);
	}

	private void setItemTextColor(TextView textView,
	                                     boolean selected,
	                                     boolean enabled) {
		// Starts from the view's default colour. Disabled overrides selected, and the
		// primary-colour tint for a selected entry applies only in the light theme.
		int textColor = textView.getTextColors().getDefaultColor();

		if (!enabled) {
			textColor = getResources().getColor(R.color.text_disabled);
		} else if (selected && !Settings.isDarkTheme(textView.getContext())) {
			textColor = ThemeUtils.getThemeColor(getActivity(), R.attr.colorPrimary);
		}

		textView.setTextColor(textColor);
	}

	private void setItemIconColor(ImageView imageView,
	                                     boolean selected,
	                                     boolean enabled) {
		// Unlike text, icons start from the fixed grey colour, not from the view's own colour.
		int iconColor = getResources().getColor(R.color.grey);

		if (!enabled) {
			iconColor = getResources().getColor(R.color.text_disabled);
		} else if (selected && !Settings.isDarkTheme(imageView.getContext())) {
			iconColor = ThemeUtils.getThemeColor(getActivity(), R.attr.colorPrimary);
		}

		imageView.setColorFilter(iconColor);
	}

	/**
	 * Only entries that change the main content in place update mNavDrawerSelection: feed,
	 * activity, likes, what's hot, settings, and nearby when not free. Profile, feedback, premium,
	 * add-account and logout leave the highlight where it was.
	 */
	private void goToNavDrawerItem(final int item) {
		switch (item) {
			case NAVDRAWER_ITEM_FEED:
				BusProvider.getInstance().post(new NavigationItemSelectedEvent(item));
				mNavDrawerSelection = item;
				break;
			case NAVDRAWER_ITEM_PROFILE: {
				// Without a loaded user, tapping profile neither opens the screen nor posts an
				// event.
				if (mSelf != null) {
					ProfileActivity.start(getActivity(), mSelf);
					BusProvider.getInstance().post(new NavigationItemSelectedEvent(item));
				}
				break;
			}
			case NAVDRAWER_ITEM_ACTIVITY: {
				mNavDrawerSelection = item;
				BusProvider.getInstance().post(new NavigationItemSelectedEvent(item));
				break;
			}
			case NAVDRAWER_ITEM_LIKES: {
				BusProvider.getInstance().post(new NavigationItemSelectedEvent(item));
				mNavDrawerSelection = item;
				break;
			}
			case NAVDRAWER_ITEM_WHATS_HOT: {
				BusProvider.getInstance().post(new NavigationItemSelectedEvent(item));
				mNavDrawerSelection = item;
				break;
			}
			case NAVDRAWER_ITEM_NEARBY: {
				if (isFree()) {
					// In free builds the nearby entry shows premium info with the feature's name
					// instead of navigating.
					BusProvider.getInstance().post(new BaseActivity.ShowPremiumInfoEvent(getString(R.string.premium_feature_nearby)));
				} else {
					BusProvider.getInstance().post(new NavigationItemSelectedEvent(item));
					mNavDrawerSelection = item;
				}
				break;
			}
			case NAVDRAWER_ITEM_SETTINGS: {
				BusProvider.getInstance().post(new NavigationItemSelectedEvent(item));
				mNavDrawerSelection = item;
				break;
			}
			case NAVDRAWER_ITEM_FEEDBACK: {
				Utils.feedback(getActivity(), getString(R.string.feedback_subject), getString(R.string.feedback_message) + ":");
				break;
			}
			case NAVDRAWER_ITEM_GET_PREMIUM: {
				BusProvider.getInstance().post(new BaseActivity.ShowPremiumInfoEvent(null));
				break;
			}
			case NAVDRAWER_ITEM_ADD_ACCOUNT: {
				addAccount();
				break;
			}
			case NAVDRAWER_ITEM_LOGOUT: {
				logout();
				break;
			}
		}

		// After every tap, the entries are rebuilt 250 ms later so the highlight follows
		// mNavDrawerSelection. The isAdded check skips the rebuild if the fragment has been
		// detached by then, which can happen after actions that finish the activity.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					createNavDrawerItems();
				}
			}
		}, NAVDRAWER_LAUNCH_DELAY);
	}

	/**
	 * Non-free builds enable every id. Free builds enable only ids in NAVDRAWER_ITEMS_FREE: for
	 * example, 5 (nearby) gives false and 10 (logout) gives true. This reads R.bool.free directly
	 * instead of calling isFree().
	 */
	private boolean isEnabled(int item) {
		boolean free = getResources().getBoolean(R.bool.free);
		return !free || Arrays.asList(NAVDRAWER_ITEMS_FREE).contains(item);
	}

	private void switchViews() {
		// Exactly one of the accounts panel and the navigation list is visible after each call,
		// and the arrow points up while the accounts are shown.
		if (mAccountsView.getVisibility() == View.VISIBLE) {
			mAccountsView.setVisibility(View.GONE);
			mNavigationView.setVisibility(View.VISIBLE);
			mArrow.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
		} else {
			mAccountsView.setVisibility(View.VISIBLE);
			mNavigationView.setVisibility(View.GONE);
			mArrow.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
		}
	}

	private void load() {
		// The cached user is drawn at once. When online, a fresh one is then fetched, cached,
		// stored as the current account's user and redrawn; a failure leaves the cached data in
		// place.
		mSelf = Cache.loadSelf(getActivity());
		initSelf();

		if (isOnline()) {
			APIService.getInstance(getActivity()).getService().self(new Callback<ServiceResponse<User>>() {
				@Override
				public void success(ServiceResponse<User> userServiceResponse,
				                    Response response) {
					// The callback can arrive after the fragment is detached, when getActivity()
					// would be null, so the update is skipped then.
					if (isAdded()) {
						mSelf = userServiceResponse.data;
						Cache.saveSelf(getActivity(), mSelf);
						Account currentAccount = Store.getCurrentAccount(getActivity());
						currentAccount.user = mSelf;
						Store.updateAccount(getActivity(), currentAccount);
						initSelf();
					}
				}

				@Override
				public void failure(RetrofitError error) {
				}
			});
		}
	}

	private void initSelf() {
		// Nothing is drawn until a user is known, so the header keeps its layout defaults.
		if (mSelf == null) {
			return;
		}

		if (isMock()) {
			// Mock mode replaces the field itself, so profile navigation also uses the mock user.
			mSelf = Mock.self();
		}

		mUsername.setText(mSelf.username);

		mFullName.setText(mSelf.full_name);
		// The full-name line is hidden when the name is null or empty, so no blank row is left.
		if (TextUtils.isEmpty(mSelf.full_name)) {
			mFullName.setVisibility(View.GONE);
		} else {
			mFullName.setVisibility(View.VISIBLE);
		}

		// The same picture is loaded twice: once clipped round for the avatar, and once blurred
		// for the backdrop with palette generation turned off.
		Picasso.with(getActivity())
				.load(mSelf.profile_picture)
				.placeholder(ThemeUtils.getThemeResource(getActivity(), R.attr.profileImagePlaceholder))
				.fit()
				.transform(new RoundTransformation(getActivity()))
				.into(mProfileImage);

		BlurTransformation transformation = BlurTransformation.with(getActivity());
		transformation.setGeneratePalette(false);

		Picasso.with(getActivity())
				.load(mSelf.profile_picture)
				.transform(transformation)
				.into(mBlurredProfileImage);
	}

	private void logout() {
		// Drops the current account and the cached user, and clears all WebView cookies. It then
		// opens AuthenticationActivity and finishes this activity.
		Store.removeCurrentAccount(getActivity());

		Cache.saveSelf(getActivity(), null);

		CookieManager.getInstance().removeAllCookie();

		startActivity(new Intent(getActivity(), AuthenticationActivity.class));

		getActivity().finish();
	}

	private void addAccount() {
		// Free builds get the premium prompt. Otherwise it does the same cookie clearing and
		// authentication launch as logout but keeps the current account stored.
		if (isFree()) {
			BusProvider.getInstance().post(new BaseActivity.ShowPremiumInfoEvent(getString(R.string.add_account)));
		} else {
			CookieManager.getInstance().removeAllCookie();
			startActivity(new Intent(getActivity(), AuthenticationActivity.class));
			getActivity().finish();
		}
	}

	private void switchAccount(Account account) {
		// Marks the account as current, clears the cached user and DataProvider data, then starts
		// MainActivity and finishes this activity so the screens load again under the chosen
		// account.
		Store.setCurrentAccount(getActivity(), account);

		Cache.saveSelf(getActivity(), null);

		DataProvider.getInstance().clear(getActivity());

		startActivity(new Intent(getActivity(), MainActivity.class));
		getActivity().finish();
	}

	@Override
	public void onClick(View v) {
		// Only the header tap is handled here; entry views and account rows use their own
		// listeners.
		switch (v.getId()) {
			case R.id.user_selection:
				switchViews();
				break;
		}
	}
}
