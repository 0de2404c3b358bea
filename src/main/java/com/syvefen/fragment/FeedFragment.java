/*
 * Shows the timeline from ApiRequests.getTimeline in a RecyclerView. A stored preference picks
 * either a staggered feed or a spaced grid, and the toolbar switches between them. On resume the
 * cache is requested, and the cached items arrive later as a bus event. Then either the first page
 * is loaded (empty adapter) or newer posts are checked for; newer posts are held in a pending list
 * and announced in a snackbar until the user taps Show. Pages are fetched through fetchFeed, keyed
 * by a max id the adapter keeps. Pull-to-refresh, the endless scroll listener and the chained
 * fetch after a full replace all drive fetchFeed. Bus events reach this fragment only between
 * onStart and onStop.
 */
package com.syvefen.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import api.PrivateApi;
import api.model.Media;
import api.model.MediaResponse;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvefen.MainActivity;
import com.syvefen.R;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.activity.SearchActivity;
import com.syvefen.adapter.BaseFeedAdapter;
import com.syvefen.adapter.MediaFeedAdapter;
import com.syvefen.adapter.MediaGridAdapter;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;
import com.syvefen.cache.CacheEntry;
import com.syvefen.event.BooleanEvent;
import com.syvefen.event.FloatEvent;
import com.syvefen.event.MediaEvent;
import com.syvefen.event.ResetEvent;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.BusProvider;
import com.syvefen.util.EndlessScrollListener;
import com.syvefen.util.FloatingActionButtonBehaviour;
import com.syvefen.util.GridSpacingDecoration;
import com.syvefen.util.MediaFeed;
import com.syvefen.util.MediaUtil;
import com.syvefen.util.MiscUtils;
import com.syvefen.util.ThemeUtils;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener, SwipeRefreshLayout.OnRefreshListener, PrivateApi.LoggedInCallback, MediaFeed
{
	private static final String TAG = FeedFragment.class.getSimpleName();

	private AppBarLayout appBarLayout;
	private RecyclerView recyclerView;
	private BaseFeedAdapter adapter;
	private GridSpacingDecoration itemDecoration;
	private RecyclerView.LayoutManager layoutManager;
	private SwipeRefreshLayout swipeRefresh;
	private EndlessScrollListener scrollListener;
	private FloatingActionsMenu fabMenu;
	private View fabOverlay;
	private FloatingActionButtonBehaviour fabBehaviour;

	/**
	 * True from a pull-to-refresh until its response or an error comes back. handleResponse reads
	 * it to tell a new-posts check that overlaps a refresh from one that does not; onResume clears
	 * it.
	 */
	private boolean loading;

	/**
	 * Newer posts found by the last new-posts check that are not yet in the adapter. The snackbar
	 * label counts them, and every snackbar dismissal clears them.
	 */
	private List<Media> items = new ArrayList<>();
	private Snackbar snackbar;
	/**
	 * Next-page key from a new-posts response, kept only when that response did not reach the
	 * adapter's newest item. showNewItems hands it to the adapter when it replaces the list.
	 */
	private String maxId;
	/**
	 * Download request waiting for the storage permission result.
	 */
	private MediaEvent pendingMedia;
	/**
	 * Whether the last new-posts response contained the adapter's newest item. If it did, the
	 * pending posts connect to the shown list and can be prepended rather than replacing it.
	 */
	private boolean atTop;


	public static FeedFragment newInstance()
	{
		return new FeedFragment();
	}


	/**
	 * The response is ignored once the fragment is detached. A null item list only stops the
	 * refresh spinner. A new-items check that finds no pending posts, or that arrives during a
	 * pull-to-refresh, dismisses the snackbar.
	 */
	private void handleResponse(MediaResponse mediaResponse, boolean replaceItems, boolean loadingNewItems)
	{
		if (getActivity() != null)
		{
			// Captured before the reset below, because the new-posts branch must know whether a
			// refresh was running.
			boolean wasLoading = loading;
			swipeRefresh.setRefreshing(false);
			loading = false;
			if (mediaResponse.items == null)
			{
				return;
			}
			if (replaceItems)
			{
				adapter.setMaxId(mediaResponse.nextMaxId);
				adapter.replaceItems(mediaResponse.items);
				recyclerView.invalidate();
			}
			else if (loadingNewItems)
			{
				boolean hasNewPosts = filterNewItems(mediaResponse.items);
				atTop = containsLatest(mediaResponse.items);
				if (!atTop)
				{
					maxId = mediaResponse.nextMaxId;
				}

				// Example: two posts were pending, four are now, and no refresh is running;
				// filterNewItems returns true and the snackbar shows the new count. With four
				// before and four now it returns false, so neither branch runs and a visible
				// snackbar stays as it is.
				if (items.size() > 0 && !wasLoading && hasNewPosts)
				{
					showNewPostsSnackbar();
				}
				else if (wasLoading || items.isEmpty())
				{
					dismissSnackbar();
				}
			}
			else
			{
				// Plain paging: the response is the page after the adapter's max id, so it is
				// appended and the adapter's key moves on.
				dismissSnackbar();
				adapter.setMaxId(mediaResponse.nextMaxId);
				adapter.addNewItems(mediaResponse.items);
			}
		}
	}

	private void showNewItems()
	{
		// Scrolling to the top first keeps the newly shown posts in view.
		recyclerView.scrollToPosition(0);
		// With overlap the pending posts sit directly above the current list. Otherwise there may
		// be a gap, so the list is replaced by the pending posts and the following page is fetched
		// from the last one's id, which the false/false flags append.
		if (atTop)
		{
			adapter.prependItems(items);
		}
		else
		{
			adapter.setMaxId(maxId);
			adapter.replaceItems(items);
			fetchFeed(items.get(items.size() - 1).id, false, false);
		}
	}

	@Subscribe
	public void onLoadData(CacheEntry cacheEntry)
	{
		// Only the timeline cache is applied; entries under other keys, such as the likes cache,
		// are ignored.
		if (cacheEntry.key.equals("feed_cache"))
		{
			adapter.setMaxId(cacheEntry.maxId);
			adapter.replaceItems(cacheEntry.media);
		}
	}

	/**
	 * Rebuilds the pending list from the response, keeping posts taken after the adapter's newest
	 * item and skipping duplicates within the response and posts already in the adapter. With no
	 * newest item nothing is kept. Returns true when the list grew, or when it is empty so the
	 * caller's empty branch dismisses the snackbar.
	 */
	private boolean filterNewItems(List<Media> items)
	{
		int count = this.items.size();
		this.items.clear();
		Media newest = adapter.findNewest();
		if (newest != null)
		{
			for (Media item : items)
			{
				if (item.takenAt > newest.takenAt)
				{
					if (!this.items.contains(item) && !adapter.getItems().contains(item))
					{
						this.items.add(item);
					}
				}
			}
		}
		return this.items.size() > count || this.items.size() == 0;
	}

	private boolean containsLatest(List<Media> items)
	{
		// True when the response includes the adapter's newest item, meaning the fetched posts
		// connect to what is shown.
		return items.contains(adapter.findNewest());
	}

	private void showError()
	{
		// Errors can arrive after the fragment is detached, and this check keeps the toast and
		// view calls off it. Clearing the scroll listener's flag lets endless scrolling request
		// the page again.
		if (isAdded())
		{
			Toast.makeText(getActivity(), "Es ist ein Fehler aufgetreten", Toast.LENGTH_SHORT).show();
			swipeRefresh.setRefreshing(false);
			loading = false;
			scrollListener.setLoading(false);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.fragment_feed, container, false);
		((MainActivity) getActivity()).setBackPressHandler(new MainActivity.BackPressHandler()
		{
			@Override
			public boolean consumeBackPress()
			{
				// An expanded action menu takes the back press and collapses. Returning false
				// leaves back handling to the activity.
				if (fabMenu != null && fabMenu.isExpanded())
				{
					fabMenu.collapse();
					return true;
				}
				return false;
			}
		});
		initViews(layout);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.feed);
	}

	private void initViews(View layout)
	{
		swipeRefresh = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(this);
		appBarLayout = (AppBarLayout) layout.findViewById(R.id.fragment_feed_app_bar_layout);
		setupToolbar(layout);
		recyclerView = (RecyclerView) layout.findViewById(R.id.fragment_feed_list);
		recyclerView.setHasFixedSize(false);
		int default_action_bar_height = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
		// The refresh spinner travels from 16dp down to one and a half action-bar heights so it
		// shows below the toolbar; a 56dp bar gives an end offset of 84dp.
		swipeRefresh.setProgressViewOffset(false, MiscUtils.dpToPx(16), (int) (default_action_bar_height * 1.5f));

		swipeRefresh.setColorSchemeResources(R.color.blue);
		setupAdapter();
		setupLayoutManager();
		setupFab(layout);
	}

	/**
	 * Each call creates a fresh, empty adapter, so a display-mode switch must refill it from the
	 * cache.
	 */
	private void setupAdapter()
	{
		if (AppPreferences.isFeedDisplayModeEnabled(getActivity()))
		{
			adapter = new MediaFeedAdapter(getActivity());
		}
		else
		{
			adapter = new MediaGridAdapter(getActivity());
		}
		recyclerView.setAdapter(adapter);
	}

	private void setupLayoutManager()
	{
		boolean feedMode = AppPreferences.isFeedDisplayModeEnabled(getActivity());
		int columns = getResources().getInteger(feedMode ? R.integer.feed_columns : R.integer.feed_grid_columns);
		// Removed first so repeated mode switches do not stack spacing decorations; feed mode uses
		// none.
		if (itemDecoration != null)
		{
			recyclerView.removeItemDecoration(itemDecoration);
			itemDecoration = null;
		}
		if (feedMode)
		{
			this.layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL)
			{
			};


			((StaggeredGridLayoutManager) layoutManager).setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
		}
		else
		{
			this.layoutManager = new GridLayoutManager(getActivity(), columns);
			itemDecoration = new GridSpacingDecoration(columns);
			recyclerView.addItemDecoration(itemDecoration);
		}
		updateBackground(feedMode);
		recyclerView.setLayoutManager(this.layoutManager);
		// The scroll listener holds the layout manager, so it must be rebuilt after each
		// replacement.
		setupScrollListener();
	}

	private void setupScrollListener()
	{
		if (scrollListener != null)
		{
			// Dropping the old listener keeps it from paging on the previous layout manager.
			recyclerView.removeOnScrollListener(scrollListener);
		}
		scrollListener = new EndlessScrollListener(this.layoutManager, new EndlessScrollListener.OnLoadMoreListener()
		{
			@Override
			public void onLoadMore()
			{
				// An empty or null max id means the adapter has no next page, so reaching the end
				// loads nothing.
				if (!TextUtils.isEmpty(adapter.getMaxId()))
				{
					fetchFeed(adapter.getMaxId(), false, false);
				}

			}
		});
		recyclerView.addOnScrollListener(scrollListener);

	}

	private void updateBackground(boolean feedMode)
	{
		// Feed mode paints the window with the theme's feed background color; grid mode restores
		// the normal window background.
		getActivity().getWindow().getDecorView().setBackgroundColor(ThemeUtils.resolveThemeAttribute(getActivity(),
																																																 feedMode ? R.attr.feedBackgroundColor : android.R.attr.windowBackground));
	}

	private void setupToolbar(View view)
	{
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		setToolbarTitle(R.string.feed);
		toolbar.inflateMenu(R.menu.feed);
		setupToolbar();
		updateDisplayModeIcon();

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (item.getItemId() == R.id.action_search)
				{
					startActivity(new Intent(getActivity(), SearchActivity.class));
					return true;
				}
				else if (item.getItemId() == R.id.action_display_mode)
				{
					// switch
					boolean feedMode = AppPreferences.isFeedDisplayModeEnabled(getActivity());
					AppPreferences.setFeedDisplayMode(getActivity(), !feedMode);
					updateDisplayModeIcon();

					// new display mode
					setupAdapter();
					setupLayoutManager();
					// The new, empty adapter is filled from the cache. Padding is then recomputed
					// because the two modes pad differently.
					loadCache(false);
					updatePadding();

					return true;
				}
				return false;
			}
		});
		// the toolbar's title view is private; tapping it scrolls the list back to the top
		TextView toolbarTitle = null;
		try
		{
			Field field =
					toolbar.getClass().getDeclaredField("mTitleTextView");
			field.setAccessible(true);
			toolbarTitle = (TextView) field.get(toolbar);
		}
		catch (IllegalAccessException e)
		{
			Log.e(TAG, e.getMessage());
		}
		catch (NoSuchFieldException e)
		{
			Log.d(TAG, e.getMessage());
		}

		// If the field lookup failed, the title simply gets no tap handler.
		if (toolbarTitle != null)
		{
			toolbarTitle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// canScrollVertically(-1) is false at the top, so a tap there does nothing.
					if (recyclerView.canScrollVertically(-1))
					{
						recyclerView.smoothScrollToPosition(0);
					}
				}
			});
		}
	}

	@Subscribe
	public void onEvent(ResetEvent event)
	{
		// Guards against a reset arriving before an adapter exists.
		if (adapter != null)
		{
			adapter.reset();
		}
	}

	private void updateDisplayModeIcon()
	{
		MenuItem displayMode = toolbar.getMenu().findItem(R.id.action_display_mode);
		if (displayMode != null)
		{
			int accentColor = ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.colorAccent);
			boolean feedMode = AppPreferences.isFeedDisplayModeEnabled(getActivity());
			// Grid mode shows the stream icon and feed mode the module icon.
			Drawable drawable = ContextCompat.getDrawable(getActivity(), !feedMode ? R.drawable.ic_view_stream_white_24dp : R.drawable.ic_view_module_white_24dp);
			displayMode.setIcon(drawable);
			if (AppPreferences.isLightTheme(getActivity()))
			{
				// mutate() gives this drawable its own state, so the tint does not change other
				// drawables loaded from the same resource.
				DrawableCompat.setTint(drawable.mutate(), accentColor);
				displayMode.setIcon(drawable);
			}
		}
	}

	private void setupFab(View layout)
	{


		fabMenu = (FloatingActionsMenu) layout.findViewById(R.id.fab);

		CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fabMenu.getLayoutParams();
		fabBehaviour = new FloatingActionButtonBehaviour();
		// The custom behaviour set here is the one the snackbar's dismiss callback later resets.
		lp.setBehavior(fabBehaviour);

		FloatingActionButton newPhoto = (FloatingActionButton) fabMenu.findViewById(R.id.new_photo);
		FloatingActionButton newVideo = (FloatingActionButton) fabMenu.findViewById(R.id.new_video);
		FloatingActionButton pickPhoto = (FloatingActionButton) fabMenu.findViewById(R.id.pick_photo);
		FloatingActionButton pickVideo = (FloatingActionButton) fabMenu.findViewById(R.id.pick_video);

		// Light themes tint the white icons with the accent color; wrapping lets DrawableCompat
		// tint them on older platforms.
		if (AppPreferences.isLightTheme(getActivity()))
		{
			int accentColor = ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.colorAccent);
			Drawable newPhotoDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getActivity(), R.drawable.ic_photo_camera_white_24dp));
			Drawable newVideoDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getActivity(), R.drawable.ic_videocam_white_24dp));
			Drawable pickPhotoDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getActivity(), R.drawable.ic_photo_library_white_24dp));
			Drawable pickVideoDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getActivity(), R.drawable.ic_video_collection_white_24dp));
			Drawable[] drawables = new Drawable[] {newPhotoDrawable, newVideoDrawable, pickPhotoDrawable, pickVideoDrawable};

			for (Drawable drawable : drawables)
			{
				DrawableCompat.setTint(drawable.mutate(), accentColor);
			}

			newPhoto.setIconDrawable(newPhotoDrawable);
			newVideo.setIconDrawable(newVideoDrawable);
			pickPhoto.setIconDrawable(pickPhotoDrawable);
			pickVideo.setIconDrawable(pickVideoDrawable);
		}
		else
		{
			newPhoto.setIcon(R.drawable.ic_photo_camera_white_24dp);
			newVideo.setIcon(R.drawable.ic_videocam_white_24dp);
			pickPhoto.setIcon(R.drawable.ic_photo_library_white_24dp);
			pickVideo.setIcon(R.drawable.ic_video_collection_white_24dp);
		}

		fabOverlay = layout.findViewById(R.id.fab_overlay);

		fabOverlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (fabMenu.isExpanded())
				{
					fabMenu.toggle();
				}
			}
		});
		fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener()
		{
			@Override
			public void onMenuExpanded()
			{
				// The overlay becomes visible before it fades in and is hidden only after it fades
				// out, so it never catches touches while the menu is collapsed.
				fabOverlay.animate().alpha(0.85f).setDuration(100).withStartAction(new Runnable()
				{
					@Override
					public void run()
					{
						fabOverlay.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onMenuCollapsed()
			{
				fabOverlay.animate().alpha(0).setDuration(100).withEndAction(new Runnable()
				{
					@Override
					public void run()
					{
						fabOverlay.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	private void updatePadding()
	{
		// Grid mode has no padding. Feed mode pads vertically by the item margin, adding the extra
		// full-width amount for full-width cards. It pads horizontally only for inset cards.
		if (!AppPreferences.isFeedDisplayModeEnabled(getActivity()))
		{
			recyclerView.setPadding(0, 0, 0, 0);
		}
		else
		{
			boolean fullWidth = AppPreferences.isFullWidthCards(getActivity());
			if (adapter instanceof MediaFeedAdapter)
			{
				((MediaFeedAdapter) adapter).setCompactMode(fullWidth);
			}
			int verticalPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.feed_item_margin);
			int horizontalPadding = 0;
			if (fullWidth)
			{
				verticalPadding += getActivity().getResources().getDimensionPixelSize(R.dimen.feed_full_width_additional_vertical_padding);
			}
			else
			{
				horizontalPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.feed_item_margin);
			}
			recyclerView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();
		BusProvider.getBus().post(new BooleanEvent(false));
		updatePadding();
		loadFeedIfNeeded();
		// Cleared after the load starts, so a new-posts check started here counts as not
		// overlapping a refresh and may show the snackbar.
		loading = false;
		// Added here and removed in onPause, so onOffsetChanged runs only while the fragment is
		// resumed.
		appBarLayout.addOnOffsetChangedListener(this);
	}

	@Override
	public List<Media> getMedia()
	{
		return adapter.getItems();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		adapter.stopPlayback();
		if (fabMenu != null && fabMenu.isExpanded())
		{
			fabMenu.collapse();
		}
		appBarLayout.removeOnOffsetChangedListener(this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Subscriptions such as cached-data and reset events are delivered only while registered,
		// from onStart to onStop.
		BusProvider.getBus().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		BusProvider.getBus().unregister(this);
	}

	@Subscribe
	public void onEvent(FloatEvent event)
	{
		if (snackbar != null)
		{
			int height = snackbar.getView().getHeight();
			// Moves the snackbar up by the given fraction of its height; a value of 0.5 with a
			// 96px snackbar gives -48px.
			snackbar.getView().setTranslationY(-height * event.getValue());
		}
	}

	@Subscribe
	public void onDownload(MediaEvent mediaEvent)
	{
		// Without write permission the event is kept, and the request uses code 0, which
		// onRequestPermissionsResult matches to resume the download.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED)
		{
			MiscUtils.downloadMedia(getActivity(), mediaEvent.media);
		}
		else
		{
			pendingMedia = mediaEvent;
			requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 0)
		{
			// A denied or cancelled request, which gives empty results, drops the download.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				MiscUtils.downloadMedia(getActivity(), pendingMedia.media);
			}
		}
	}

	@Subscribe
	public void onScrollEvent(MediumDetailActivity.PagePositionEvent event)
	{
		// Only before Lollipop does the list follow the detail pager's position directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			recyclerView.scrollToPosition(event.getPosition());
		}
	}

	private void dismissSnackbar()
	{
		if (snackbar != null)
		{
			snackbar.dismiss();
		}
	}

	private void loadFeedIfNeeded()
	{
		// Mock mode loads nothing. Otherwise the cache is requested first; a non-empty adapter
		// then gets a new-posts check, and an empty one a full first-page load.
		if (!isMockMode())
		{
			loadCache(true);
			if (adapter != null && adapter.getItemCount() > 0)
			{
				loadMedia(false, true);
			}
			else
			{
				loadMedia(true, false);
			}
		}
	}

	private void loadCache(boolean refreshUiOnLoad)
	{
		adapter.loadCache(refreshUiOnLoad);
	}

	private void loadMedia(final boolean replaceItems, final boolean loadingNewItems)
	{
		// When checkNetwork refuses, the spinner and the loading flag are reset and nothing is fetched.
		// Otherwise loading always starts from the newest post (null key).
		if (!checkNetwork(!loadingNewItems))
		{
			swipeRefresh.setRefreshing(false);
			loading = false;
		}
		else
		{
			fetchFeed(null, replaceItems, loadingNewItems);
		}
	}

	private void fetchFeed(String maxId, final boolean replaceItems, final boolean loadingNewItems)
	{
		// Unsupported media are stripped before handling. After a full replace with a non-empty
		// page, the next page is chained from the last item's id and appended, so a refresh shows
		// two pages.
		ApiRequests.getTimeline(maxId, new ResultCallback<MediaResponse>()
		{
			@Override
			public void onResult(MediaResponse mediaResponse)
			{
				MediaUtil.removeUnsupportedMedia(mediaResponse.items);
				handleResponse(mediaResponse, replaceItems, loadingNewItems);
				if (replaceItems)
				{
					if (mediaResponse.items != null && mediaResponse.items.size() > 0)
					{
						fetchFeed(mediaResponse.items.get(mediaResponse.items.size() - 1).id, false, false);
					}
				}
			}

			@Override
			public void onError(ErrorType errorType)
			{
				// A login-required error starts a login with this fragment as the callback, and
				// onLoggedIn retries through loadFeedIfNeeded; the error toast shows either way.
				if (errorType == ErrorType.LOGIN_REQUIRED)
				{
					PrivateApi api = PrivateApi.with(getActivity());
					api.setLoggedInCallback(FeedFragment.this);
					api.login();
				}
				showError();
			}
		});
	}

	@Override
	public void onRefresh()
	{
		if (!isMockMode())
		{
			// Marks the refresh, so a new-posts check that returns meanwhile dismisses the
			// snackbar instead of showing it.
			loading = true;
			dismissSnackbar();
			loadMedia(true, false);
		}
		else
		{
			swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 triggers a new-posts check.
		if (requestCode == 1)
		{
			loadMedia(false, true);
		}
		else if (requestCode == BaseFeedAdapter.REQUEST_CODE_SHOW_MEDIA && resultCode == Activity.RESULT_OK)
		{
			// The detail screen returns extra media as a JSON array under "media"; the TypeToken
			// keeps the element type for Gson, and the page is added to the adapter.
			String mediaJson = data.getStringExtra("media");
			if (mediaJson != null)
			{
				ArrayList<Media> media = new Gson().fromJson(mediaJson, new TypeToken<ArrayList<Media>>()
				{
				}.getType());
				if (media != null && adapter != null)
				{
					adapter.addPage(media);
				}
			}
		}
	}

	/**
	 * Caps the shown number at 25 but picks the plural for the real count: 30 gives "25+" plus the
	 * plural for 30, and 3 gives "3" plus the plural for 3.
	 */
	public String formatNewPostsLabel(int newPosts)
	{
		String size = String.valueOf(newPosts);
		if (newPosts > 25)
		{
			size = String.valueOf(25) + "+";
		}

		return size + " " + getResources().getQuantityString(R.plurals.new_posts, newPosts);
	}

	private void showNewPostsSnackbar()
	{
		// Built once and reused while it is shown; later calls only update the text.
		if (snackbar == null)
		{
			snackbar = Snackbar.make(fabMenu, formatNewPostsLabel(items.size()), Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction(getActivity().getString(R.string.show), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showNewItems();
				}
			});
			snackbar.setCallback(new Snackbar.Callback()
			{
				@Override
				public void onShown(Snackbar snackbar)
				{
					super.onShown(snackbar);
				}

				@Override
				public void onDismissed(Snackbar snackbar, int event)
				{
					super.onDismissed(snackbar, event);
					// A swipe dismissal puts the action menu back at its own offset and zeroes the
					// snackbar offset in the behaviour. Every dismissal drops the pending posts
					// and the reference, so the next check builds a new snackbar.
					if (event == DISMISS_EVENT_SWIPE)
					{
						fabMenu.setTranslationY(fabBehaviour.getMenuOffset());
						fabBehaviour.setSnackbarOffset(0);
					}
					FeedFragment.this.items.clear();
					FeedFragment.this.snackbar = null;
				}
			});
			Button snackbarAction = (Button)snackbar.getView().findViewById(R.id.snackbar_action);
			// Gives the action button the standard button text size and a borderless ripple
			// background from the theme.
			snackbarAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.abc_text_size_button_material));
			snackbarAction.setBackgroundResource(ThemeUtils.resolveThemeAttributeResId(getContext(), R.attr.selectableItemBackgroundBorderless));
		}

		snackbar.setText(formatNewPostsLabel(items.size()));
		ThemeUtils.styleSnackbar(snackbar);
		snackbar.show();
	}

	@Override
	public RecyclerView getRecyclerView()
	{
		return recyclerView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		saveScrollPosition(outState);
	}

	private void saveScrollPosition(Bundle outState)
	{
		int pos[] = new int[2];
		try
		{
			// GridLayoutManager extends LinearLayoutManager, so grid mode takes this branch.
			// Staggered mode fills in one first-visible position per span, and only the first
			// position is stored.
			if (layoutManager instanceof LinearLayoutManager)
			{
				pos[0] = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
				pos[1] = 1;
			}
			else if (layoutManager instanceof StaggeredGridLayoutManager)
			{
				pos = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(pos);
			}
			outState.putInt("last_position", pos[0]);
		}
		catch (NullPointerException exception)
		{
			Log.d(TAG, "OnSaveInstanceState: " + exception.getMessage());
		}
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
	{
		// Pull-to-refresh is enabled only while the app bar is fully expanded, at offset 0.
		if (verticalOffset == 0)
		{
			swipeRefresh.setEnabled(true);
		}
		else
		{
			swipeRefresh.setEnabled(false);
		}
	}

	@Override
	public void onLoggedIn()
	{
		loadFeedIfNeeded();
	}
}
