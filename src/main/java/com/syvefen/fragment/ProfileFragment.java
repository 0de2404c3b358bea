/*
 * Shows one user's profile as a header (profile picture, blurred cover, counts, description,
 * follow button) laid over a paged media grid that collapses the header into the toolbar as the
 * grid scrolls. The user arrives as Gson JSON in the arguments, and onCreate decides whether a
 * circular reveal runs after the activity's enter transition. Either way, showContent starts three
 * independent loads: user info, the first media page and the friendship status. The postponed
 * enter transition starts only after two signals: the first layout pass and the profile image load
 * finishing, whether it succeeds or fails. Scrolling the grid drives updateParallax, which moves,
 * scales and fades header parts against a single offset.
 */
package com.syvefen.fragment;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.internal.Store;
import api.model.FriendshipStatus;
import api.model.Media;
import api.model.MediaResponse;
import api.model.User;

import com.bumptech.glide.Glide;
import com.syvefen.MainActivity;
import com.syvefen.R;
import com.syvefen.adapter.MediaGridAdapter2;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;
import com.syvefen.cache.CacheEntry;
import com.syvefen.event.BooleanEvent;
import com.syvefen.transform.BlurTransformation;
import com.syvefen.transform.CircleTransformation;
import com.syvefen.util.AnimatorEndListener;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.BusProvider;
import com.syvefen.util.CircleOutlineProvider;
import com.syvefen.util.EndlessScrollListener;
import com.syvefen.util.GridSpacingDecoration;
import com.syvefen.util.MediaFeed;
import com.syvefen.util.MiscUtils;
import com.syvefen.util.TextLinkifier;
import com.syvefen.util.ThemeUtils;
import com.syvefen.util.TransitionEndListener;
import com.syvefen.view.FollowButton;
import com.syvefen.view.ObservableScrollView;

import java.util.List;

/**
 * User profile screen with a collapsing header and the user's media grid.
 */
public class ProfileFragment extends BaseFragment implements MediaFeed {
    /**
     * Set once in onCreate; true only on Lollipop or later, on a fresh creation, and when neither
     * "no_transition" nor "direct" was passed.
     */
    private boolean animateEnter;
    /**
     * Becomes true on the first call to startPostponedTransitionIfReady, so the second call is the
     * one that starts the transition.
     */
    private boolean enterTransitionReady;
    /**
     * Starts as the status carried by the passed user, then is replaced by whatever the follow
     * button reports; checkPrivateAccount reads it.
     */
    private FriendshipStatus friendshipStatus;
    private User user;
    /**
     * Decided in onCreate by comparing the stored user id with the user's pk. It must be known
     * before onCreateView, because bindViews and setupToolbar use it to hide the follow button and
     * add the menu.
     */
    private boolean isOwnProfile;
    private boolean topLevel;

    private TextView toolbarTitle;
    private TextView descriptionView;
    private TextView postCountView;
    private TextView followerCountView;
    private TextView followingCountView;
    private TextView usernameView;
    private TextView emptyView;
    private ImageView profileImage;
    private ImageView toolbarProfileImage;
    private ImageView coverPhoto;
    private LinearLayout postCountLayout;
    private LinearLayout followerCountLayout;
    private LinearLayout followingCountLayout;
    private FollowButton followButton;

    private View statusBarBackground;
    private ViewGroup countsContainer;
    private ViewGroup toolbarContainer;
    private View header;
    private View overlay;
    private View profileImagePlaceholder;
    private RecyclerView mediaGrid;
    private MediaGridAdapter2 mediaAdapter;
    private GridLayoutManager gridLayoutManager;

    /**
     * Serializes the user to JSON under "user", because a Bundle cannot hold the model directly;
     * onCreate parses it back with a new Gson. "direct" marks a start from a new intent, which
     * later changes what the close button does.
     */
    public static ProfileFragment newInstance(User user, boolean noTransition, boolean startedFromNewIntent, boolean topLevel) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        com.google.gson.Gson gson = new com.google.gson.Gson();
        args.putString("user", gson.toJson(user));
        args.putBoolean("no_transition", noTransition);
        args.putBoolean("direct", startedFromNewIntent);
        args.putBoolean("top_level", topLevel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // A fresh User is built from the JSON on every creation, so changes made by an earlier
        // instance are not carried over.
        user = gson.fromJson(getArguments().getString("user"), User.class);
        friendshipStatus = user.friendshipStatus;
        if (Store.with(getActivity()).getUserId() == user.pk) isOwnProfile = true;
        // The reveal is skipped after a configuration change (savedInstanceState not null) because
        // the activity's enter transition will not run again, and its end callback would never
        // come.
        animateEnter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && savedInstanceState == null
                && !args.getBoolean("no_transition", false)
                && !args.getBoolean("direct", false);
        topLevel = getArguments().getBoolean("top_level");
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        // bindViews must run before setupListeners and the image loads, since those dereference
        // the fields it assigns.
        bindViews(v);
        setupListeners(v);

        setUsernameText();
        loadImages();

        // The content stays hidden until the reveal finishes; without a reveal it is shown and
        // loaded at once.
        if (animateEnter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // wait until the enter transition completes before showing anything
            getActivity().getWindow().getEnterTransition().addListener(new TransitionEndListener() {
                // The listener removes itself first so a later transition on the same window does
                // not start a second reveal.
                @Override public void onTransitionEnd(Transition transition) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getActivity().getWindow().getEnterTransition().removeListener(this);
                    }
                    startCircularReveal();
                }
            });
        } else {
            showContent();
        }

        return v;
    }

    @Override public void onResume() {
        super.onResume();
        BusProvider.getBus().post(new BooleanEvent(true));
    }

    /**
     * Runs exactly once, either right away from onCreateView or at the end of the circular reveal,
     * and starts all three network loads.
     */
    private void showContent(){
        toolbarContainer.setVisibility(View.VISIBLE);
        header.setVisibility(View.VISIBLE);
        usernameView.setVisibility(View.VISIBLE);
        mediaGrid.setVisibility(View.VISIBLE);
        loadUserInfo();
        loadMedia();
        loadFriendshipStatus();

    }

    /**
     * Clears the status cached on the user object before handing the user to the follow button.
     * The listener then records the status the button reports and re-checks the private-account
     * case.
     */
    private void loadFriendshipStatus() {
        user.friendshipStatus = null;
        followButton.setFriendshipStatusLoadedListener(new FollowButton.FriendshipStatusListener() {
            @Override public void onFriendshipStatusLoaded(FriendshipStatus friendshipStatus) {
                ProfileFragment.this.friendshipStatus = friendshipStatus;
                checkPrivateAccount();
            }
        });
        followButton.setUser(user);
    }

    /**
     * The private message appears only when every condition holds: another user's profile, the
     * user is private, the loaded status is private, and the viewer does not follow them.
     */
    private void checkPrivateAccount() {
        if (!isOwnProfile && user.isPrivate && friendshipStatus.isPrivate && !friendshipStatus.following
                ) {
            showPrivateMessage();
        }
    }

    private void bindViews(View v) {
        // setupToolbar runs first because it assigns statusBarBackground, which the light-theme
        // lines at the end of this method read.
        setupToolbar(v);
        setupProfileImage(v);
        setupMediaGrid(v);
        overlay = v.findViewById(R.id.overlay);
        header = v.findViewById(R.id.header);
        coverPhoto = (ImageView) v.findViewById(R.id.cover_photo);
        usernameView = (TextView) v.findViewById(R.id.username);
        descriptionView = (TextView) v.findViewById(R.id.description);
        postCountView = (TextView) v.findViewById(R.id.user_detail_post_count);
        countsContainer = (ViewGroup) v.findViewById(R.id.user_detail_counts);
        followerCountView = (TextView) v.findViewById(R.id.user_detail_follower_count);
        followingCountView = (TextView) v.findViewById(R.id.user_detail_following_count);
        followButton = (FollowButton) v.findViewById(R.id.follow_button);
        if (isOwnProfile) followButton.setVisibility(View.GONE);
        emptyView = (TextView) v.findViewById(R.id.empty);
        postCountLayout = (LinearLayout) v.findViewById(R.id.user_detail_post_count_lin_layout);
        followerCountLayout = (LinearLayout) v.findViewById(R.id.user_detail_follower_count_lin_layout);
        followingCountLayout = (LinearLayout) v.findViewById(R.id.user_detail_following_count_lin_layout);


        // statusBarBackground stays null below KitKat, because setupToolbar only looks it up
        // there; hence the null checks.
        if (AppPreferences.isLightTheme(getActivity()) && statusBarBackground != null) statusBarBackground.setVisibility(View.VISIBLE);
        if (AppPreferences.isLightTheme(getActivity()) && statusBarBackground != null)
            statusBarBackground.setBackgroundColor(Color.parseColor("#33000000"));
    }

    private void setupMediaGrid(View v) {
        mediaGrid = (RecyclerView) v.findViewById(R.id.user_detail_media_grid);
        mediaAdapter = new MediaGridAdapter2(getActivity());
        // The column count comes from a resource, so it can differ per configuration, and the
        // spacing decoration is built from that same span count.
        gridLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.user_detail_grid_columns));
        mediaGrid.setLayoutManager(gridLayoutManager);
        mediaGrid.setAdapter(mediaAdapter);
        mediaGrid.addItemDecoration(new GridSpacingDecoration(gridLayoutManager.getSpanCount()));
    }

    private void setupProfileImage(View v) {
        profileImagePlaceholder = v.findViewById(R.id.profile_image_placeholder);
        profileImage = (ImageView) v.findViewById(R.id.profile_image);
        // A zero pivot makes scaling in updateParallax shrink the image toward its top edge,
        // keeping its top where the translation puts it.
        profileImage.setPivotY(0);
    }

    private void setupToolbar(View v) {
        toolbarContainer = (ViewGroup) v.findViewById(R.id.toolbar_container);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        // A top-level screen uses the base class's toolbar setup; a pushed screen instead gets a
        // close icon, tinted with colorPrimary under the light theme.
        if (topLevel) {
            setupToolbar();
        } else {
            if (AppPreferences.isLightTheme(getActivity())) {
                Drawable drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_24dp));
                android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable.mutate(), ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.colorPrimary));
                toolbar.setNavigationIcon(drawable);
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // When opened directly from an intent there may be nothing to go back to, so
                    // MainActivity is started and this activity finished instead of a normal back
                    // press.
                    if (getArguments().getBoolean("direct", false)) {
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            });
            LinearLayout toolbarContent = (LinearLayout) v.findViewById(R.id.toolbar_content);
            // Reserves a right margin equal to one action bar height, using the same dimension as
            // the action bar itself.
            if (toolbarContent !=null) ((ViewGroup.MarginLayoutParams) toolbarContent.getLayoutParams()).rightMargin = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
        }
        // Only the owner's profile gets the menu. The edit item returns true and any other item
        // returns false, and under the light theme its icon is tinted with colorAccent.
        if (isOwnProfile) {
            toolbar.inflateMenu(R.menu.profile);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_edit:
                            Toast.makeText(getActivity(), R.string.not_yet_implemented, Toast.LENGTH_SHORT).show();
                            return true;
                    }
                    return false;
                }
            });
            if (AppPreferences.isLightTheme(getActivity())) {
                int accentColor = ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.colorAccent);
                MenuItem item = toolbar.getMenu().findItem(R.id.action_edit);
                Drawable drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(item.getIcon());
                android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable.mutate(), accentColor);
                item.setIcon(drawable);
            }
        }
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarProfileImage = (ImageView) toolbar.findViewById(R.id.toolbar_profile_image);

        // On Lollipop the layout flags let the content draw under the status bar;
        // statusBarBackground then provides the tinted strip behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
            }

            statusBarBackground = v.findViewById(R.id.status_bar_background);
            statusBarBackground.setBackgroundColor(Color.parseColor("#26000000"));

            // When the status bar is see-through, the status bar height is added in three places.
            // For example, with a 168 px action bar and a 72 px status bar, the toolbar container
            // becomes 240 px and the header content gains 72 px of top padding.
            if (isStatusBarTranslucent()) {
                statusBarBackground.getLayoutParams().height = MiscUtils.getStatusBarHeight();
                toolbarContainer.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material)
                        + MiscUtils.getStatusBarHeight();
                View headerContent = v.findViewById(R.id.header_content);
                headerContent.setPadding(headerContent.getPaddingLeft(),
                        headerContent.getPaddingTop() + MiscUtils.getStatusBarHeight(),
                        headerContent.getPaddingRight(),
                        headerContent.getPaddingBottom());
            }
        }
    }

    /**
     * Because && binds tighter than ||, this is true on Lollipop and above, and on KitKat only for
     * non-top-level screens.
     */
    private boolean isStatusBarTranslucent() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !topLevel;
    }

    private void setUsernameText() {
        // toolbarTitle is looked up inside the toolbar and can be null, so it is checked;
        // usernameView is assumed present.
        if (toolbarTitle != null) toolbarTitle.setText(user.username);
        usernameView.setText(user.username);
    }

    private void setupListeners(View v) {
        followerCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFollowers(user);
            }
        });

        followingCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFollowing(user);
            }
        });

        // The header scroll view is optional in the layout; when present, its scroll moves the
        // separately placed profile image by the same amount.
        final ObservableScrollView headerScrollView = (ObservableScrollView) v.findViewById(R.id.header_scroll_view);
        if (headerScrollView !=null) {
            headerScrollView.setScrollListener(new ObservableScrollView.ScrollListener() {
                @Override public void onScrollChanged(int l, int t) {
                    profileImage.setTranslationY(-headerScrollView.getScrollY());
                }
            });
        }

        // Runs once, on the first pre-draw after layout. It counts as the layout signal for the
        // postponed transition, copies the placeholder's left and top into the image's margins,
        // and only then attaches the grid scroll listener, so parallax never runs before those
        // positions exist.
        profileImagePlaceholder.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                startPostponedTransitionIfReady();
                profileImagePlaceholder.getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) profileImage.getLayoutParams();
                lp.leftMargin = profileImagePlaceholder.getLeft();
                lp.topMargin = profileImagePlaceholder.getTop();
                profileImage.setLayoutParams(lp);
                addScrollListener();
                return true;
            }
        });
    }

    /**
     * Reveals the overlay from the profile image's on-screen center, with an end radius equal to
     * the overlay's larger side. When the reveal ends, the overlay fades to transparent over 500
     * ms and the content is shown and loaded.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startCircularReveal() {
        // get the center for the clipping circle, use the center of the profile image
        int[] pos = new int[2];
        profileImage.getLocationOnScreen(pos);
        int centerX = pos[0] + profileImage.getWidth() / 2;
        int centerY = pos[1] + profileImage.getHeight() / 2;

        // create the animator for this view (the start radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(overlay, centerX, centerY, 0, Math.max(overlay.getWidth(), overlay.getHeight()));

        overlay.setVisibility(View.VISIBLE);
        anim.start();
        anim.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.animate().alpha(0).setDuration(500).start();
                showContent();
            }
        });
    }

    /**
     * The same profile picture URL feeds two requests: a blurred bitmap for the cover and a
     * circle-cropped drawable for the profile image. Under the light theme the header is plain
     * white and the cover stays hidden, though the cover still loads so its palette can color the
     * overlay and navigation bar.
     */
    private void loadImages() {
        if (AppPreferences.isLightTheme(coverPhoto.getContext())) {
            header.setBackgroundColor(Color.WHITE);
            coverPhoto.setVisibility(View.GONE);
        }
        // load the cover photo and extract the theme
        Glide.with(getActivity())
                .load(user.profilePicUrl)
                .asBitmap().transform(new BlurTransformation(coverPhoto.getContext()))
                .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(coverPhoto) {
                    @Override public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        if (isAdded()) {
                            // Palette generation is asynchronous, so isAdded is checked again in
                            // the callback before theme attributes or the activity are touched.
                            android.support.v7.graphics.Palette.from(resource).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
                                @Override public void onGenerated(android.support.v7.graphics.Palette palette) {
                                    if (!isAdded() || palette == null) return;
                                    int colorPrimary = ThemeUtils.resolveThemeAttribute(header.getContext(), R.attr.colorPrimary);
                                    int color = MiscUtils.resolveColor(palette, colorPrimary);
                                    // The palette color falls back to the theme's colorPrimary
                                    // through MiscUtils.resolveColor. The header only takes it
                                    // under the dark theme, while the overlay and navigation bar
                                    // always do.
                                    if (!AppPreferences.isLightTheme(getActivity())) header.setBackgroundColor(color);
                                    overlay.setBackgroundColor(color);
                                    ThemeUtils.setNavigationBarColor(getActivity(), color);
                                }
                            });
                        }
                    }
                });

        // load the profile image
        Glide.with(this)
                .load(user.profilePicUrl)
                .transform(new CircleTransformation(getActivity()))
                .into(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(profileImage) {
                    // On Lollipop a CircleOutlineProvider is set to match the circular crop, and
                    // the finished load counts as the second transition signal.
                    @Override public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                            com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);

                        if (isAdded()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                profileImage.setOutlineProvider(new CircleOutlineProvider());
                            startPostponedTransitionIfReady();
                        }
                    }

                    // A failed load still reports in, so a missing picture cannot hold the
                    // postponed enter transition forever.
                    @Override public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        startPostponedTransitionIfReady();
                    }
                });

    }

    /**
     * Serves as a two-signal latch called from the first pre-draw and from the profile image load,
     * in either order. The first call only sets the flag, and the second starts the activity's
     * postponed enter transition. Calls made while the fragment is detached are ignored and do not
     * count.
     */
    private void startPostponedTransitionIfReady() {
        if (isAdded()) {
            if (enterTransitionReady) { // start only on the second call: after both the layout pass and the profile image load
                getActivity().supportStartPostponedEnterTransition();
            } else {
                enterTransitionReady = true;
            }
        }
    }

    private void bindUserInfo() {
        setCounts(MiscUtils.formatNumber(user.mediaCount),
                MiscUtils.formatNumber(user.followerCount),
                MiscUtils.formatNumber(user.followingCount));
        // The header's height may change once the counts and description are filled, so the grid
        // padding is re-measured on the next draw.
        adjustEmptyViewTopMargin();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(user.fullName)) {
            sb.append(user.fullName);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, user.fullName.length(), 0);
        }
        if (!TextUtils.isEmpty(user.biography)) {
            if (sb.length() > 0) sb.append(" \u2022 ");
            sb.append(user.biography.replace("\n", " \u2022 "));
        }
        if (!TextUtils.isEmpty(user.externalUrl)) {
            if (sb.length() > 0) sb.append(" \u2022 ");
            sb.append(user.externalUrl.replace("http://", "").replace("https://", ""));
        }
        descriptionView.setText(sb);
        TextLinkifier.linkifyUrls(descriptionView);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The combined listener does two jobs: it pages the grid when scrolling nears the end, and it
     * recomputes the header parallax on every scroll.
     */
    private void addScrollListener() {
        mediaGrid.addOnScrollListener(new EndlessScrollListener(gridLayoutManager, new EndlessScrollListener.OnLoadMoreListener() {
            @Override public void onLoadMore() {
                // A null max id means no further page, so paging stops.
                if (mediaAdapter.getMaxId() != null) loadMedia();
            }
        }) {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateParallax();
            }
        });
    }

    /**
     * Requests the page after the adapter's current max id. A non-empty result is appended and
     * stores the next max id, or null when the response says no more is available. An empty result
     * shows the empty message and leaves the max id unchanged.
     */
    private void loadMedia() {
        if (!isAdded()) return;
        String maxId = mediaAdapter.getMaxId();
        ApiRequests.getUserFeed(String.valueOf(user.pk), maxId, new ResultCallback<MediaResponse>() {
            @Override public void onResult(MediaResponse mediaResponse) {
                // The callback may arrive after the fragment is detached, when getString and the
                // views would no longer be usable.
                if (!isAdded()) return;

                if (mediaResponse.items.size() == 0) {
                    adjustEmptyViewTopMargin();
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(getString(R.string.grid_empty));
                } else {
                    emptyView.setVisibility(View.GONE);
                    mediaAdapter.addMedia(mediaResponse.items);
                    mediaAdapter.setMaxId(mediaResponse.moreAvailable ? mediaResponse.nextMaxId : null);
                }
            }

            @Override public void onError(ErrorType errorType) {

            }
        });
    }

    /**
     * In portrait the grid scrolls beneath the header, so its top padding and the empty view's top
     * margin are set to the measured header height. Measuring waits for the next pre-draw so the
     * height includes the latest text.
     */
    private void adjustEmptyViewTopMargin() {
        if (isPortrait()) {
            header.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    header.getViewTreeObserver().removeOnPreDrawListener(this);
                    mediaGrid.setPadding(0, header.getHeight(), 0, 0);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) emptyView.getLayoutParams();
                    lp.topMargin = header.getHeight();
                    emptyView.setLayoutParams(lp);
                    return true;
                }
            });
        }
    }

    /**
     * Returns how far the grid has scrolled past its top padding, judged from its first attached
     * child. For example, padding 600 and first child top 400 give 200; with no children the
     * result stays 0.
     */
    public int computeHeaderOffset(GridLayoutManager layoutManager) {
        int offset = 0;
        if (layoutManager.getChildCount() == 0) {
        } else {
            offset = -(layoutManager.getChildAt(0).getTop() - mediaGrid.getPaddingTop());
        }
        return offset;
    }

    /**
     * Drives the collapse from the grid offset, clamped to the range header height minus toolbar
     * container height. With header 600 and container 136 the range is 464, so offset 232 gives
     * progress 0.5. The toolbar's image and title positions act as the collapsed targets, and they
     * are read from the screen only in portrait.
     */
    public void updateParallax() {
        int[] toolbarImageLocation = new int[2];
        int[] toolbarTitleLocation = new int[2];
        if (isPortrait()) {
            toolbarProfileImage.getLocationOnScreen(toolbarImageLocation);
            toolbarTitle.getLocationOnScreen(toolbarTitleLocation);
        }

        if (!isLandscape()) {
            int offset = computeHeaderOffset(gridLayoutManager);
            if (offset > (header.getHeight() - toolbarContainer.getHeight())) {
                offset = header.getHeight() - toolbarContainer.getHeight();
            }
            float maxProgress = 1;
            float progress = (float) offset / (header.getHeight() - toolbarContainer.getHeight());
            if (progress > maxProgress) progress = 1f;
            header.setTranslationY(-offset);

            // Centers a 40 dp box vertically in the toolbar, shifted down by the status bar when
            // that bar is see-through, and uses this as the collapsed image top.
            int toolbarInset = (toolbar.getHeight() - MiscUtils.dpToPx(40)) / 2;
            int collapsedImageTop = isStatusBarTranslucent() ? toolbarInset + MiscUtils.getStatusBarHeight() : toolbarInset;
            profileImage.setTranslationX(interpolate(offset, toolbarImageLocation[0], profileImage.getLeft()));
            // The -offset cancels the range added to endValue. At full collapse the image's top
            // lands at collapsedImageTop, even though the header has moved up by the whole range.
            profileImage.setTranslationY(interpolate(offset, collapsedImageTop + (header.getHeight() - toolbarContainer.getHeight()), profileImage.getTop()) - offset);
            // The username slides toward the toolbar title's x position and toward a y of the
            // header height minus the toolbar height.
            usernameView.setTranslationX(interpolate(offset, toolbarTitleLocation[0], usernameView.getLeft()));
            usernameView.setTranslationY(interpolate(offset, header.getHeight() - toolbar.getHeight(), usernameView.getTop()));
            float scale = 1f;
            float startSize = profileImage.getWidth();
            // Shrinks linearly toward the toolbar image's width. A 200 px image and a 40 px target
            // give maxDiff 0.8, so progress 0.5 scales it to 0.6.
            float maxDiff = 1f - (toolbarProfileImage.getWidth() / startSize);
            scale = scale - (maxDiff * progress);
            profileImage.setScaleX(scale);
            profileImage.setScaleY(scale);

            // Header details fade out as the status bar strip fades in. At progress 0.5, alpha is
            // (int) 127.5 = 127 and the strip gets 128.
            int alpha = (int) (255f * (1f - progress));
            if (statusBarBackground != null && !AppPreferences.isLightTheme(getActivity())) {
                statusBarBackground.setVisibility(View.VISIBLE);
                statusBarBackground.getBackground().setAlpha(255 - alpha);
            }
            descriptionView.setTextColor(descriptionView.getTextColors().withAlpha(alpha));
            descriptionView.setLinkTextColor(descriptionView.getLinkTextColors().withAlpha(alpha));
            applyAlphaToChildren(countsContainer, alpha);
            coverPhoto.setImageAlpha(alpha);
            // At full collapse the faded count rows are disabled, so taps on them do nothing.
            postCountLayout.setEnabled(progress != 1f);
            followerCountLayout.setEnabled(progress != 1f);
            followingCountLayout.setEnabled(progress != 1f);
        }
    }

    /**
     * Maps an offset onto a translation from 0, at offset 0, to endValue minus startValue, at full
     * range; note that endValue comes before startValue. A left of 48, target 120, range 200 and
     * offset 100 give (48 - 120) * -100 / 200 = 36.
     */
    private float interpolate(int offset, int endValue, int startValue) {
        return (startValue - endValue) * -(float) offset / (header.getHeight() - toolbarContainer.getHeight());
    }

    /**
     * Walks the tree recursively. Buttons are tested before TextView because Button extends
     * TextView, and they fade both background and text. Plain TextViews take descriptionView's
     * color with the new alpha.
     */
    private void applyAlphaToChildren(ViewGroup parent, int alpha) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof Button) {
                ((Button) child).getBackground().setAlpha(alpha);
                ((Button) child).setTextColor(((Button) child).getTextColors().withAlpha(alpha));
            } else if (child instanceof TextView) {
                ((TextView) child).setTextColor(descriptionView.getTextColors().withAlpha(alpha));
            } else if (child instanceof ViewGroup) {
                applyAlphaToChildren((ViewGroup) child, alpha);
            }

        }
    }

    /**
     * The fetched user replaces the field even when the fragment is detached, so later calls such
     * as the follower or following screens use the newer data. On failure the description is
     * hidden, unless isMockMode() returns true.
     */
    private void loadUserInfo() {
        ApiRequests.getUser(String.valueOf(user.pk), new ResultCallback<User>() {
            @Override public void onResult(User userResponse) {
                user = userResponse;
                if (!isAdded()) return;
                bindUserInfo();
            }

            @Override public void onError(ErrorType errorType) {
                if (!isAdded() || isMockMode()) return;
                descriptionView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Replaces each count with "?" and makes the count rows unclickable; setCounts also makes the
     * counts container visible.
     */
    private void showPrivateMessage() {
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.user_is_private);
        postCountLayout.setClickable(false);
        followerCountLayout.setClickable(false);
        followingCountLayout.setClickable(false);
        setCounts("?", "?", "?");
    }

    private void setCounts(String mediaCount, String followerCount, String followingCount) {
        postCountView.setText(mediaCount);
        followerCountView.setText(followerCount);
        followingCountView.setText(followingCount);
        countsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Registering on start and unregistering on stop means onLoadData only receives cache entries
     * while the fragment is started.
     */
    @Override public void onStart() {
        super.onStart();
        BusProvider.getBus().register(this);
    }

    @Override public void onStop() {
        super.onStop();
        BusProvider.getBus().unregister(this);
    }

    /**
     * Request code 1 reloads the profile info for the owner's own profile whatever the result, and
     * for anyone else only on RESULT_OK.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 1
                && isOwnProfile) || (requestCode == 1 && resultCode == Activity.RESULT_OK)) loadUserInfo();
    }

    /**
     * Together with getMedia, this exposes the grid and the adapter's media list through the
     * MediaFeed interface.
     */
    @Override public RecyclerView getRecyclerView() {
        return mediaGrid;
    }

    @Override public List<Media> getMedia() {
        return mediaAdapter.getMedia();
    }

    /**
     * Only entries keyed "user_grid_cache" are handled: their media are appended and the grid
     * jumps to the index of the entry's last item.
     */
    @com.squareup.otto.Subscribe
    public void onLoadData(CacheEntry entry) {
        if (entry.key.equals("user_grid_cache")) {
            mediaAdapter.addMedia(entry.media);
            mediaGrid.scrollToPosition(entry.media.size() - 1);
        }
    }

}
