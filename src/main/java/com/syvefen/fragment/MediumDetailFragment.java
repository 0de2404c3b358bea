/*
 * Shows one media post in a detail screen: the image or video, owner, location, caption, likes and
 * comments, with actions to like, comment, delete one's own comments, share, download and repost.
 * The post arrives as JSON in the fragment arguments and is rebuilt in onCreate. It is changed in
 * place on likes, comments and refreshes, and the changed object is handed to the hosting
 * MediumDetailActivity through updateMedia. When a shared-element entry is used, the activity's
 * enter transition is postponed. The initial fragment builds its views at once and loads the rest
 * after the transition ends. Other fragments stay hidden until the initial one posts a ClearEvent
 * on the bus, once its full image is loaded, has failed, or was not needed.
 */
package com.syvefen.fragment;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.transition.Transition;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import api.internal.Store;
import api.model.Comment;
import api.model.CommentResponse;
import api.model.CommentsResponse;
import api.model.Media;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.syvefen.MainActivity;
import com.syvefen.R;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.activity.PlaceDetailActivity;
import com.syvefen.activity.ProfileActivity;
import com.syvefen.activity.RepostActivity;
import com.syvefen.activity.UserListActivity;
import com.syvefen.activity.ZoomImageActivity;
import com.syvefen.adapter.UserTagSearchAdapter;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;
import com.syvefen.event.ClearEvent;
import com.syvefen.dialog.OpenInstagramDialog;
import com.syvefen.glide.PaletteBitmap;
import com.syvefen.glide.PaletteBitmapTarget;
import com.syvefen.glide.PaletteBitmapTranscoder;
import com.syvefen.transform.CircleTransformation;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.BusProvider;
import com.syvefen.util.CircleOutlineProvider;
import com.syvefen.util.CommentValidator;
import com.syvefen.util.GestureUtil;
import com.syvefen.util.MediaUtil;
import com.syvefen.util.MiscUtils;
import com.syvefen.util.RelativeTimeFormatter;
import com.syvefen.util.SpaceTokenizer;
import com.syvefen.util.TextLinkifier;
import com.syvefen.util.ThemeUtils;
import com.syvefen.util.TransitionEndListener;
import com.syvefen.util.UserTagsOverlay;
import com.syvefen.view.InstagramVideoView;
import com.syvefen.view.ObservableHorizontalScrollView;
import com.syvefen.view.ObservableScrollView;
import com.syvefen.view.ProfileImageView;
import com.syvefen.view.SendCommentButton;

import java.util.List;

/**
 * Acts as the pull-to-refresh listener and as the scroll listener for both a vertical and a
 * horizontal scroll view. initViews registers it with only one of them: the vertical one if the
 * layout has it, otherwise the horizontal one.
 */
public class MediumDetailFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ObservableHorizontalScrollView.ScrollListener, ObservableScrollView.ScrollListener {

    /**
     * The post being shown. onRefresh replaces it as a whole, and like and comment changes mutate
     * it in place. It is this fragment's own copy, rebuilt from JSON, so other screens learn of
     * changes only through updateMedia.
     */
    private Media medium;
    private SwipeRefreshLayout swipeRefresh;
    private ObservableScrollView scrollView;
    private ObservableHorizontalScrollView horizontalScrollView;
    /**
     * userContainer is the header whose background color is animated to the palette accent;
     * usersInPhotoContainer holds the user-tag overlay.
     */
    private ViewGroup userContainer, usersInPhotoContainer;
    private View statusBarBackground, toolbarContainer;
    private View commentsDivider;
    private ImageView image, profileImage;
    private TextView captionText, loadMoreCommentsButton;
    private TextView likersText, whenText;
    private ImageButton likeButton;
    private View infoView;
    private FrameLayout imageContainer;
    private InstagramVideoView videoView;
    private LayoutInflater inflater;
    private LinearLayout commentsContainer;
    private com.bumptech.glide.load.Transformation profileTransform;
    /**
     * initialFragment marks the fragment the activity opened with; only it takes part in the enter
     * transition and posts ClearEvent. useTransition is computed in onCreateView.
     */
    private boolean initialFragment, useTransition;
    /**
     * Tint for the reply and remove icons on comment rows; set in onCreateView before any row is
     * built.
     */
    private int iconColor;
    /**
     * Stays 0 until applyPalette has run; loadMainImage checks for 0 to decide whether to extract
     * a palette from the full image.
     */
    private int accentColor;
    private int inactiveColor;
    private int profilePlaceholderColor;
    /**
     * URL of the image the previous screen already showed; it may be null, in which case loadImage
     * loads the medium's thumbnail URL.
     */
    private String thumbnailUrl;
    private SendCommentButton sendCommentButton;
    private MultiAutoCompleteTextView commentInput;
    private final CommentValidator commentValidator = new CommentValidator();

    /**
     * The medium is serialized to a JSON string because a Bundle cannot hold the object itself;
     * onCreate reverses this. firstFragment becomes initialFragment.
     */
    public static MediumDetailFragment newInstance(Media medium, boolean firstFragment, String thumbnailUrl) {
        Bundle args = new Bundle();
        args.putString("medium", new Gson().toJson(medium));
        args.putBoolean("initial_fragment", firstFragment);
        args.putString("thumbnail_url", thumbnailUrl);
        MediumDetailFragment fragment = new MediumDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // inactiveColor is set here, before any view exists, because initActionButtons and
        // updateLikeUi tint with it while the views are built.
        inactiveColor = getResources().getColor(R.color.grey);
        medium = new Gson().fromJson(getArguments().getString("medium"), Media.class);
        initialFragment = getArguments().getBoolean("initial_fragment", false);
        thumbnailUrl = getArguments().getString("thumbnail_url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // iconColor and profileTransform must be ready before setupContent, which builds comment
        // rows and loads the profile picture.
        View view = inflater.inflate(R.layout.fragment_medium_detail, container, false);
        iconColor = getResources().getColor(R.color.grey);
        profileTransform = new CircleTransformation(getActivity());
        boolean isAnimationDone = ((MediumDetailActivity) getActivity()).isAnimationFinished();
        // The transition is used only on Lollipop and later, only when the intent has neither the
        // "direct" nor the "no_transition" extra, and only on a fresh start without saved state.
        useTransition = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !getActivity().getIntent().getBooleanExtra("direct", false)
                && !getActivity().getIntent().getBooleanExtra("no_transition", false) && savedInstanceState == null;
        if (useTransition) {
            // Postpones the enter transition so the shared image can be drawn first; it is resumed
            // from loadImage's callbacks.
            getActivity().supportPostponeEnterTransition();
            // A non-initial fragment created before the entry animation finished stays hidden
            // until ClearEvent; one created after that builds its content straight away.
            if (initialFragment || isAnimationDone) {
                setupContent(view);
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            setupContent(view);
        }
        return view;
    }

    /**
     * Bus handler for the ClearEvent posted by the initial fragment. It shows the hidden view and
     * builds its content, and does nothing if the view is already gone.
     */
    @com.squareup.otto.Subscribe
    public void onAnimationFinished(ClearEvent event) {
        View view = getView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            setupContent(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only non-initial fragments listen, since the initial one is the poster. onPause
        // unregisters under the same test, so register and unregister stay paired.
        if (!initialFragment) {
            BusProvider.getBus().register(this);
        }
    }

    /**
     * isAdded guards calls that arrive from the bus after the fragment left its activity.
     * initViews binds text and starts the thumbnail at once. For the initial fragment during a
     * transition, the heavier loadContent waits for the window enter transition to end; in every
     * other case it runs immediately.
     */
    private void setupContent(View view) {
        if (isAdded()) {
            initViews(view);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useTransition && initialFragment) {
                getActivity().getWindow().getEnterTransition().addListener(new TransitionEndListener() {
                    @Override
                    public void onTransitionEnd(Transition transition) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAdded()) {
                            // The listener removes itself on the window's enter transition so it
                            // runs only once.
                            getActivity().getWindow().getEnterTransition().removeListener(this);
                            if (initialFragment) {
                                // fade in toolbar
                                toolbarContainer.setAlpha(0f);
                                // The toolbar goes from fully transparent to opaque over 400 ms.
                                toolbarContainer.animate().alpha(1f).setDuration(400);
                            }
                            loadContent();
                        }
                    }
                });
            } else {
                loadContent();
            }
        }
    }

    /**
     * Loads the full image, the round profile picture and the comment rows that came with the
     * medium.
     */
    private void loadContent() {
        loadMainImage();
        loadProfilePic();
        showComments(medium.comments);
    }

    /**
     * Finds the views, sizes them for the status bar and landscape, wires every click handler,
     * binds the medium's text and starts the first image load. It must run before any other method
     * that touches these fields.
     */
    private void initViews(View view) {
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        if (swipeRefresh != null) {
            // The refresh spinner starts 48 dp above the top and settles at 1.5 times the status
            // bar height; for example, a 24 px status bar gives 36 px.
            swipeRefresh.setProgressViewOffset(false, -MiscUtils.dpToPx(48),
		        (int) (MiscUtils.getStatusBarHeight() * 1.5));
            swipeRefresh.setOnRefreshListener(this);
        }
        scrollView = (ObservableScrollView) view.findViewById(R.id.scrollview);
        horizontalScrollView = (ObservableHorizontalScrollView) view.findViewById(R.id.horizontal_scrollview);
        // Only one scroll view is hooked up: onScrollChanged reads scrollView and
        // onHorizontalScrollChanged reads horizontalScrollView.
        if (scrollView != null) {
            scrollView.setScrollListener(this);
        } else if (horizontalScrollView != null) {
            horizontalScrollView.setScrollListener(this);
        }
        userContainer = (ViewGroup) view.findViewById(R.id.user_container);
        // In landscape on KitKat and later, the header grows by the status bar height and gets
        // that much top padding, so its content begins below the status bar area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isLandscape()) {
            int statusBarHeight = MiscUtils.getStatusBarHeight();
            userContainer.getLayoutParams().height += statusBarHeight;
            userContainer.setPadding(userContainer.getPaddingLeft(), statusBarHeight, userContainer.getPaddingRight(), userContainer.getPaddingBottom());
        }
        infoView = view.findViewById(R.id.info);
        if (isLandscape()) {
            // The info column starts at 384 dp in landscape; the pre-draw listener below widens it
            // to fill any leftover window width.
            infoView.getLayoutParams().width = MiscUtils.dpToPx(384);
        }
        toolbarContainer = view.findViewById(R.id.toolbar_container);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the activity was started with the "direct" extra, closing opens
                // MainActivity and finishes this activity instead of going back.
                if (getActivity().getIntent().getBooleanExtra("direct", false)) {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The toolbar container is the material action bar height plus the status bar height;
            // for example, 168 px plus 72 px gives 240 px.
            toolbarContainer.getLayoutParams().height =
                    getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material)
                            + MiscUtils.getStatusBarHeight();
            statusBarBackground = view.findViewById(R.id.status_bar_background);
            if (statusBarBackground != null) {
                statusBarBackground.getLayoutParams().height = MiscUtils.getStatusBarHeight();
            }
        }
        image = (ImageView) view.findViewById(R.id.image);
        usersInPhotoContainer = (ViewGroup) view.findViewById(R.id.users_in_photo);
        captionText = (TextView) view.findViewById(R.id.caption);
        likersText = (TextView) view.findViewById(R.id.likers);
        whenText = (TextView) view.findViewById(R.id.when);
        profileImage = (ImageView) view.findViewById(R.id.profile_image);
        initActionButtons(view);
        commentsContainer = (LinearLayout) view.findViewById(R.id.comments);
        ((TextView) view.findViewById(R.id.user_name)).setText(medium.user.username);
        // The location row is hidden when there is no location or it has no name; otherwise
        // tapping it opens the place screen.
        String locationName = null;
        if (medium.location != null) {
            locationName = medium.location.name;
        }
        if (locationName == null) {
            view.findViewById(R.id.where_container).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.where)).setText(medium.location.name);
            view.findViewById(R.id.where_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlaceDetailActivity.start(getActivity(), medium.location);
                }
            });
        }
        view.findViewById(R.id.user_clickable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity.startWithTransition(getActivity(), medium.user, profileImage);
            }
        });
        likersText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserListActivity.class);
                // Like the fragment arguments, the medium is passed to the next activity as JSON.
                intent.putExtra("medium", new Gson().toJson(medium));
                intent.putExtra("mode", 3);
                startActivity(intent);
            }
        });
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLike();
            }
        });
        loadMoreCommentsButton = (TextView) view.findViewById(R.id.load_more_comments);
        loadMoreCommentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMoreComments();
            }
        });
        commentsDivider = view.findViewById(R.id.divider_comments);
        sendCommentButton = (SendCommentButton) view.findViewById(R.id.add_comment_btn);
        // Both this button and the keyboard's send action go through postComment.
        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment(commentInput.getText().toString());
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The transition name is the medium id. For a video, the name moves to the video
            // view's image and the plain image is hidden.
            image.setTransitionName(medium.id);
        }
        if (MediaUtil.isVideo(medium)) {
            image.setVisibility(View.INVISIBLE);
            videoView = (InstagramVideoView) view.findViewById(R.id.instagram_video_view);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                videoView.getImage().setTransitionName(medium.id);
            }
            videoView.setVisibility(View.VISIBLE);
            videoView.setMedia(medium);
        }
        imageContainer = (FrameLayout) view.findViewById(R.id.image_container);
        View likeIndicator = view.findViewById(R.id.double_tap_to_like_indicator);
        // A double tap calls like(), which never unlikes. A single tap opens the zoomed image, or
        // toggles playback for a video.
        GestureUtil.setupTapGestures(imageContainer, likeIndicator, new GestureUtil.GestureCallback() {
            @Override
            public void onDoubleTap() {
                like();
            }

            @Override
            public void onSingleTap() {
                openImage();
            }
        });
        // bindMedium needs loadMoreCommentsButton and commentsDivider, which are found above, so
        // it cannot move earlier.
        bindMedium();
        loadImage();
        // Runs once at the first draw, after layout has given the image view a width, and then
        // removes itself.
        getCurrentImageView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getCurrentImageView().getViewTreeObserver().removeOnPreDrawListener(this);
                if (isAdded()) {
                    // When no transition is used, the initial fragment starts the enter transition
                    // here. With a transition, loadImage's callbacks start it instead, once a
                    // bitmap is in place.
                    if (initialFragment && !useTransition) {
                        getActivity().supportStartPostponedEnterTransition();
                    }
                    if (isLandscape()) {
                        // Any window width left over after the image and the info column goes to
                        // the info column. For example, a 2560 px window with a 1080 px image and
                        // a 1152 px column leaves 328 px, so the column becomes 1480 px. A
                        // negative result changes nothing.
                        int windowWidth = getActivity().getWindow().getDecorView().getWidth();
                        int rightColumnWidth = infoView.getWidth() + image.getWidth();
                        int avail = windowWidth - rightColumnWidth;
                        if (avail > 0) {
                            infoView.getLayoutParams().width = infoView.getWidth() + avail;
                        }
                        if (videoView != null) {
                            ((View) videoView.getParent()).setBackgroundColor(AppPreferences.isLightTheme(getActivity()) ? Color.WHITE : Color.BLACK);
                        }
                    } else {
                        // In portrait, the view's height is set from its measured width and the
                        // medium's aspect.
                        MiscUtils.setHeightFromAspect(getCurrentImageView(), getCurrentImageView().getWidth(), medium);
                    }
                }
                return true;
            }
        });
        commentInput = (MultiAutoCompleteTextView) view.findViewById(R.id.add_comment_input);
        int inputType = commentInput.getInputType();
        // toggle the auto-complete flag
        inputType ^= InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        commentInput.setInputType(inputType);
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    postComment(commentInput.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // The space tokenizer makes suggestions apply to the current word. With threshold 2, the
        // user-tag adapter is queried once that word has two characters.
        commentInput.setTokenizer(new SpaceTokenizer());
        UserTagSearchAdapter adapter = new UserTagSearchAdapter(getActivity());
        commentInput.setThreshold(2);
        commentInput.setAdapter(adapter);
    }

    /**
     * Loads the image the previous screen showed into the current image view and transcodes it
     * into a PaletteBitmap, so a palette comes with the bitmap. No placeholder is used during a
     * transition; otherwise the theme's placeholder color is used.
     */
    private void loadImage() {
        Drawable placeholder = useTransition ? null : new ColorDrawable(getResources().getColor(ThemeUtils.resolveThemeAttributeResId(getActivity(), R.attr.imagePlaceholderColor)));
        String imageUrl = MediaUtil.getFirstImageUrl(medium);
        // If the full image URL differs from the passed thumbnail URL, the medium's thumbnail URL
        // is loaded instead. If they are equal, the full image loads here and loadMainImage skips
        // its own request.
        if (!imageUrl.equals(thumbnailUrl)) {
            imageUrl = MediaUtil.getThumbnailUrl(medium);
        }
        Glide.with(this)
                .load(imageUrl)
                .asBitmap()
                .transcode(new PaletteBitmapTranscoder(getActivity()), PaletteBitmap.class)
                .placeholder(placeholder)
                .into(new PaletteBitmapTarget(getCurrentImageView()) {
                    @Override
                    public void onResourceReady(PaletteBitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super PaletteBitmap> glideAnimation) {
                        super.onResourceReady(bitmap, glideAnimation);
                        // The initial fragment resumes the postponed transition once its bitmap is
                        // set, and the header takes the palette color.
                        if (initialFragment && isAdded()) {
                            getActivity().supportStartPostponedEnterTransition();
                            applyPalette(bitmap.palette);
                        }
                        applyPalette(bitmap.palette);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        // On failure the transition is still started, so the screen does not stay
                        // postponed with nothing shown.
                        if (initialFragment && isAdded()) {
                            getActivity().supportStartPostponedEnterTransition();
                        }
                    }
                });
    }

    /**
     * Validates first: an invalid comment shakes the send button with the share_error animation
     * and shows the validator's message. A valid one is posted under the part of the medium id
     * before the first underscore; for example, "123_456" gives "123".
     */
    private void postComment(String comment) {
        CommentValidator.ValidationResult result = commentValidator.validate(comment);
        if (!result.valid) {
            sendCommentButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.share_error));
            Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
        } else {
            // The button is put in state 2 while the request is pending and set back to state 1 on
            // success.
            sendCommentButton.setCurrentState(2);
            ApiRequests.addComment(medium.id.split("_")[0], comment, new ResultCallback<CommentResponse>() {
                @Override
                public void onResult(CommentResponse result) {
                    if (isAdded()) {
                        // On success the returned comment is appended to the medium and as a row
                        // at the bottom, the count goes up, the activity gets the updated medium
                        // and the input is cleared.
                        medium.comments.add(result.comment);
                        medium.commentCount++;
                        addCommentView(result.comment);
                        ((MediumDetailActivity) getActivity()).updateMedia(medium);
                        commentInput.setText("");
                        sendCommentButton.setCurrentState(1);
                    }
                }

                @Override
                public void onError(ErrorType errorType) {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        // On failure the button is taken through state 1 to state 0 and shaken,
                        // after a toast.
                        sendCommentButton.setCurrentState(1);
                        sendCommentButton.setCurrentState(0);
                        sendCommentButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.share_error));
                    }
                }
            });
        }
    }

    /**
     * Share, download and repost are wired here and tinted with the inactive grey. The like button
     * is only looked up here; initViews attaches its listener and updateLikeUi sets its look.
     */
    private void initActionButtons(View view) {
        likeButton = (ImageButton) view.findViewById(R.id.like);
        final ImageButton shareButton = (ImageButton) view.findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.shareMedia(getActivity(), medium);
            }
        });
        final ImageButton downloadButton = (ImageButton) view.findViewById(R.id.download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloading needs WRITE_EXTERNAL_STORAGE. Without it, the permission is
                // requested with code 0 and the download resumes in onRequestPermissionsResult.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    MiscUtils.downloadMedia(getActivity(), medium);
                } else {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            }
        });
        ImageButton repost = (ImageButton) view.findViewById(R.id.repost);
        repost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RepostActivity.class);
                intent.putExtra("medium", new Gson().toJson(medium));
                startActivity(intent);
            }
        });
        shareButton.setColorFilter(inactiveColor);
        repost.setColorFilter(inactiveColor);
        downloadButton.setColorFilter(inactiveColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Downloads only for request code 0 when the first result is granted; a denial or an empty
        // result does nothing.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MiscUtils.downloadMedia(getActivity(), medium);
        }
    }

    /**
     * The comment row is already hidden by the confirm dialog when this runs. The medium's comment
     * list is only changed on success, so a failure can simply show the row again.
     */
    private void deleteComment(final long commentPk) {
        ApiRequests.deleteComment(medium.id.split("_")[0], String.valueOf(commentPk), new ResultCallback<CommentResponse>() {
            @Override
            public void onResult(CommentResponse result) {
                if (isAdded()) {
                    // Removes the first comment with this pk. The break must follow the remove,
                    // because continuing the for-each over a list changed this way would throw
                    // ConcurrentModificationException.
                    for (Comment comment : medium.comments) {
                        if (comment.pk == commentPk) {
                            medium.comments.remove(comment);
                            medium.commentCount--;
                            break;
                        }
                    }
                    ((MediumDetailActivity) getActivity()).updateMedia(medium);
                }
            }

            @Override
            public void onError(ErrorType errorType) {
                if (isAdded()) {
                    // The row is found by its tag, the boxed pk set in addCommentView, and shown
                    // again. A toast is shown for every error type except NETWORK.
                    View commentView = commentsContainer.findViewWithTag(commentPk);
                    commentView.setVisibility(View.VISIBLE);
                    if (errorType != ErrorType.NETWORK) {
                        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Photos open in the zoom screen with the image as the shared view; videos toggle playback
     * instead.
     */
    private void openImage() {
        if (!MediaUtil.isVideo(medium)) {
            ZoomImageActivity.open(getActivity(), medium, image);
        } else {
            videoView.togglePlayback();
        }
    }

    /**
     * Picks an accent from the palette, falling back to the theme's colorPrimary, and stores it in
     * accentColor. The header animates from its current color over 300 ms, so its background must
     * be a ColorDrawable for the cast to hold. The refresh spinner and the status-bar background
     * then take the accent.
     */
    private void applyPalette(android.support.v7.graphics.Palette palette) {
        if (palette != null && isAdded()) {
            int defaultColor = ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.colorPrimary);
            accentColor = MiscUtils.resolveColor(palette, defaultColor);
            ObjectAnimator.ofObject(userContainer, "backgroundColor", new ArgbEvaluator(),
                    ((ColorDrawable) userContainer.getBackground()).getColor(), accentColor)
                    .setDuration(300).start();
            if (swipeRefresh != null) {
                swipeRefresh.setColorSchemeColors(accentColor);
            }
            if (statusBarBackground != null) {
                statusBarBackground.setBackgroundColor(accentColor);
            }
        }
    }

    /**
     * Fills the caption, like line, time and comment controls from medium; it is called from
     * initViews and again after a refresh. An empty or missing caption hides the caption view.
     */
    private void bindMedium() {
        if (medium.caption != null && !TextUtils.isEmpty(medium.caption.text)) {
            captionText.setText(medium.caption.text);
            TextLinkifier.linkifyAll(captionText);
            captionText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            captionText.setVisibility(View.GONE);
        }
        updateLikeUi();
        // takenAt is in seconds and is multiplied by 1000 to get milliseconds.
        whenText.setText(RelativeTimeFormatter.formatTimeAgo(getActivity(), medium.takenAt * 1000L, System.currentTimeMillis()));
        // "Load more" shows when the server count exceeds the comments held; for example, a count
        // of 12 with 4 loaded shows it. The divider shows when the count is above 0.
        loadMoreCommentsButton.setVisibility(medium.commentCount > medium.comments.size() ? View.VISIBLE : View.GONE);
        commentsDivider.setVisibility(medium.commentCount > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        // Stops video playback when the fragment leaves the foreground.
        if (MediaUtil.isVideo(medium) && videoView != null) {
            videoView.pause(true);
        }
        if (!initialFragment) {
            BusProvider.getBus().unregister(this);
        }
        super.onPause();
    }

    /**
     * Only the initial fragment with a transition posts ClearEvent; that event lets the hidden
     * non-initial fragments show and build their content.
     */
    private void notifyImageLoaded() {
        if (initialFragment && useTransition) {
            BusProvider.getBus().post(new ClearEvent());
        }
    }

    /**
     * Shows the user-tag overlay when the tag list is non-empty. If the full image is the
     * thumbnail already loaded by loadImage, it only notifies. Otherwise it loads the full image
     * with the thumbnail already in the view as its placeholder, so the swap does not flash; if
     * the view is empty, the theme color is used.
     */
    private void loadMainImage() {
        if (medium.usertags != null && medium.usertags.in != null && medium.usertags.in.size() > 0) {
            usersInPhotoContainer.setVisibility(View.VISIBLE);
            UserTagsOverlay.showUserTags(medium.usertags, usersInPhotoContainer);
        }
        if (MediaUtil.getFirstImageUrl(medium).equals(thumbnailUrl)) {
            notifyImageLoaded();
        } else {
            Drawable placeholder = getCurrentImageView().getDrawable() == null ?
                    new ColorDrawable(getResources().getColor(ThemeUtils.resolveThemeAttributeResId(getActivity(), R.attr.imagePlaceholderColor))) : getCurrentImageView().getDrawable();
            Glide.with(this)
                    .load(MediaUtil.getFirstImageUrl(medium))
                    .asBitmap()
                    .placeholder(placeholder)
                    .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(getCurrentImageView()) {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                            super.onResourceReady(resource, glideAnimation);
                            notifyImageLoaded();
                            // A palette is built from the full image only if none has been applied
                            // yet, meaning accentColor is still 0.
                            if (isAdded() && accentColor == 0) {
                                android.support.v7.graphics.Palette.from(resource).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
                                    @Override
                                    public void onGenerated(android.support.v7.graphics.Palette palette) {
                                        applyPalette(palette);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            // Failure notifies too, so the other fragments are not left hidden.
                            notifyImageLoaded();
                        }
                    });
        }
    }

    /**
     * Loads the owner's picture through the circle transformation. When it arrives, the picture
     * grows from half size and fades in over 200 ms. On Lollipop and later it also gets a circular
     * outline.
     */
    private void loadProfilePic() {
        Glide.with(this)
                .load(medium.user.profilePicUrl)
                .bitmapTransform(new com.bumptech.glide.load.Transformation[]{profileTransform})
                .into(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(profileImage) {
                    @Override
                    public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        profileImage.setScaleX(0.5f);
                        profileImage.setScaleY(0.5f);
                        profileImage.setAlpha(0f);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            profileImage.setOutlineProvider(new CircleOutlineProvider());
                        }
                        profileImage.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).start();
                    }
                });
    }

    /**
     * Shows the loading label, then fetches the comments by the full medium id, unlike the add and
     * delete calls, which use the prefix. On success the button is hidden and the list is rebuilt
     * from the result; on error only the label is restored.
     */
    private void loadMoreComments() {
        loadMoreCommentsButton.setText(getString(R.string.loading));
        ApiRequests.getComments(medium.id, new ResultCallback<CommentsResponse>() {
            @Override
            public void onResult(CommentsResponse result) {
                loadMoreCommentsButton.setVisibility(View.GONE);
                loadMoreCommentsButton.setText(R.string.load_previous_comments);
                showComments(result.comments);
            }

            @Override
            public void onError(ErrorType errorType) {
                loadMoreCommentsButton.setText(R.string.load_previous_comments);
            }
        });
    }

    /**
     * Clears the container first, so each call replaces the rows instead of adding to them. It
     * also sets the inflater field that addCommentView needs, so it must run before any single row
     * is added. With no activity, the container is left empty.
     */
    private void showComments(List<Comment> comments) {
        commentsContainer.removeAllViews();
        if (getActivity() != null) {
            profilePlaceholderColor = ThemeUtils.resolveThemeAttributeResId(getActivity(), R.attr.profileImagePlaceholder);
            inflater = LayoutInflater.from(getActivity());
            for (Comment comment : comments) {
                addCommentView(comment);
            }
        }
    }

    /**
     * Builds one comment row and appends it to the container. Comments by the signed-in user,
     * matched by either userId or user.pk, get a remove icon instead of reply. Removal asks for
     * confirmation first.
     */
    private void addCommentView(final Comment comment) {
        final View itemView = inflater.inflate(R.layout.item_comment, commentsContainer, false);
        TextView username = (TextView) itemView.findViewById(R.id.username);
        TextView commentText = (TextView) itemView.findViewById(R.id.text);
        final ProfileImageView profileImage = (ProfileImageView) itemView.findViewById(R.id.profile_image);
        TextView time = (TextView) itemView.findViewById(R.id.time);
        ImageView reply = (ImageView) itemView.findViewById(R.id.reply);
        long currentUserId = Store.with(getActivity()).getUserId();
        if (currentUserId == comment.userId || currentUserId == comment.user.pk) {
            reply.setVisibility(View.GONE);
            final ImageView remove = (ImageView) itemView.findViewById(R.id.remove);
            remove.setColorFilter(iconColor);
            remove.setVisibility(View.VISIBLE);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.delete_comment_question))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Hiding the row before the request returns makes removal look
                                    // instant; deleteComment shows it again on error.
                                    itemView.setVisibility(View.GONE);
                                    deleteComment(comment.pk);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
            });
        } else {
            reply.setColorFilter(iconColor);
            reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replyToComment(comment);
                }
            });
        }
        View.OnClickListener goToProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 ProfileActivity.startWithTransition(getActivity(), comment.user, profileImage);
            }
        };
        // The picture is set only when a URL is present; otherwise the view keeps what it shows by
        // default.
        if (!TextUtils.isEmpty(comment.user.profilePicUrl)) {
            profileImage.setImageUrl(comment.user.profilePicUrl);
        }
        profileImage.setOnClickListener(goToProfileListener);
        username.setOnClickListener(goToProfileListener);
        username.setText(comment.user.username);
        commentText.setText(comment.text);
        TextLinkifier.linkifyAll(commentText);
        commentText.setMovementMethod(LinkMovementMethod.getInstance());
        time.setText(RelativeTimeFormatter.formatTimeAgo(getActivity(), comment.createdAt * 1000L, System.currentTimeMillis()));
        itemView.setTag(comment.pk); // so we can find it later and change the visibility
        commentsContainer.addView(itemView);
    }

    private void replyToComment(Comment comment) {
        String currentText = commentInput.getText().toString();
        commentInput.setText(currentText.concat("@").concat(comment.user.username).concat(" "));
        commentInput.requestFocus();
        commentInput.setSelection(commentInput.getText().length());
    }

    /**
     * Updates the screen first and calls the server after. An unlike is rolled back if its request
     * fails; the not-liked case goes through like(). updateMedia runs right after the local
     * change, so the activity gets the new state before the request finishes.
     */
    private void toggleLike() {
        if (medium.hasLiked) {
            removeLikeLocally();
            ApiRequests.unlikeMedia(medium.id, new ResultCallback.EmptyCallback<Void>() {
                @Override
                public void onError(ErrorType errorType) {
                    if (isAdded()) {
                        addLikeLocally();
                    }
                }
            });
        } else {
            like();
        }
        ((MediumDetailActivity) getActivity()).updateMedia(medium);
    }

    /**
     * Does nothing if already liked, which keeps a double tap from unliking. On error the like is
     * rolled back, and for YOU_CANNOT_LIKE_THIS_MEDIA a dialog offers the post's link instead.
     */
    private void like() {
        if (!medium.hasLiked) {
            addLikeLocally();
            ApiRequests.likeMedia(medium.id, new ResultCallback.EmptyCallback<Void>() {
                @Override
                public void onError(ErrorType errorType) {
                    if (isAdded()) {
                        removeLikeLocally();
                    }
                    if (isAdded() && errorType == ErrorType.YOU_CANNOT_LIKE_THIS_MEDIA) {
                        OpenInstagramDialog.createForLink(MiscUtils.getMediaUrl(medium)).show(getFragmentManager(), "dialog");
                    }
                }
            });
        }
    }

    /**
     * Clears hasLiked, lowers likeCount by one and redraws the like controls.
     */
    private void removeLikeLocally() {
        medium.hasLiked = false;
        medium.likeCount--;
        updateLikeUi();
    }

    /**
     * Sets hasLiked, raises likeCount by one and redraws the like controls.
     */
    private void addLikeLocally() {
        medium.hasLiked = true;
        medium.likeCount++;
        updateLikeUi();
    }

    /**
     * When the user has liked the post, the text counts the other likers; for example, a likeCount
     * of 5 shows 4 with the plural chosen for 4.
     */
    private void updateLikeUi() {
        if (medium.hasLiked) {
            likeButton.setImageResource(R.drawable.ic_favorite_red_24dp);
            likeButton.setColorFilter(null);
            // Liked, there is at least one like, so the likers list can open.
            likersText.setEnabled(true);
            String others = getResources().getQuantityString(R.plurals.others, (int) medium.likeCount - 1);
            likersText.setText(String.format(getString(
                            R.string.likes_description_with_user),
                    MiscUtils.formatNumber((int) medium.likeCount - 1),
                    others)
            );
        } else {
            likeButton.setImageResource(R.drawable.feed_button_like_selector);
            likeButton.setColorFilter(inactiveColor);
            // When not liked, the likers list can open only if someone has liked the post, and the
            // plural follows the full count.
            likersText.setEnabled(medium.likeCount > 0);
            String users = getResources().getQuantityString(R.plurals.users, (int) medium.likeCount);
            likersText.setText(String.format(getString(
                            R.string.likes_description),
                    MiscUtils.formatNumber((int) medium.likeCount),
                    users
            ));
        }
    }


    /**
     * The arguments are ignored and scrollY is read from scrollView, with negative overscroll
     * clamped to 0. The image moves at half the scroll speed. The fade fraction is y over the
     * image height minus the status bar: for example, with an 800 px image, a 50 px status bar and
     * y of 375, it is 0.5, so the status-bar background gets alpha 128.
     */
    @Override
    public void onScrollChanged(int l, int t) {
        int y = scrollView.getScrollY();
        int maxTranslate = imageContainer.getHeight();
        if (y < 0) y = 0;
        imageContainer.setTranslationY(y * 0.5f); // parallax
        float transparencyStart = (float) y / (maxTranslate - MiscUtils.getStatusBarHeight());
        if (transparencyStart > 1f) transparencyStart = 1f;
        int alpha = (int) ((1f - transparencyStart) * 255);
        if (statusBarBackground != null && statusBarBackground.getBackground() != null) {
            statusBarBackground.setVisibility(View.VISIBLE);
            statusBarBackground.getBackground().setAlpha(255 - alpha);
        }
        // With an 800 px image and a 200 px toolbar, a y of 700 moves the toolbar up by 100 px.
        if (y > maxTranslate - toolbarContainer.getHeight()) {
            // scroll toolbar so that it doesn't overlap with image container
            toolbarContainer.setTranslationY((maxTranslate - toolbarContainer.getHeight()) - y);
        } else {
            toolbarContainer.setTranslationY(0);
        }
    }

    @Override
    public void onHorizontalScrollChanged(int l, int t) {
        // The image moves left at half the horizontal scroll distance.
        imageContainer.setTranslationX(-horizontalScrollView.getScrollX() * 0.5f); // parallax
    }

    /**
     * Fetches the post again, replaces medium with the result, rebinds the text and comments and
     * passes the result to the activity; the image is not reloaded. Either outcome stops the
     * spinner.
     */
    @Override
    public void onRefresh() {
        ApiRequests.getMedia(medium.id, new ResultCallback<Media>() {
            @Override
            public void onResult(Media result) {
                if (isAdded()) {
                    medium = result;
                    bindMedium();
                    showComments(medium.comments);
                    swipeRefresh.setRefreshing(false);
                    ((MediumDetailActivity) getActivity()).updateMedia(medium);
                }
            }

            @Override
            public void onError(ErrorType errorType) {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Returns the view that carries the shared transition name: the video's image view for a
     * video, the plain image otherwise. It returns null when the layout has a vertical scroll view
     * and that view is not visible in it.
     */
    public ImageView getSharedImageView() {
        ImageView sharedView = (ImageView) getView().findViewById(R.id.image);
        if (MediaUtil.isVideo(medium)) {
            sharedView = (ImageView) getView().findViewById(R.id.image_view);
        }
        View scrollView = getView().findViewById(R.id.scrollview);
        if (scrollView == null || MiscUtils.isViewVisible(scrollView, sharedView)) {
            return sharedView;
        }
        return null;
    }

    /**
     * Returns the view the image is drawn into. For a video it is the video view's image, so
     * videoView must already be set by initViews.
     */
    private ImageView getCurrentImageView() {
        if (MediaUtil.isVideo(medium)) {
            return videoView.getImage();
        }
        return image;
    }

}
