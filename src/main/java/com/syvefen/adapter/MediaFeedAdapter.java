/*
 * Card-style feed over BaseFeedAdapter that inflates an image or a video layout into a shared item
 * layout, chosen by item type. It binds each card's header, location, caption, counts, relative
 * time, rotating comment previews and action handlers. Likes change the model and the view first,
 * then call the API, and undo the change on error. Every bound video holder is remembered so
 * pauseAllVideos and stopPlayback can reach it. imageWidth caches the measured card width until
 * setCompactMode switches modes.
 */
package com.syvefen.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import api.model.Comment;
import api.model.Media;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.activity.PlaceDetailActivity;
import com.syvefen.activity.ProfileActivity;
import com.syvefen.activity.RepostActivity;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;
import com.syvefen.event.MediaEvent;
import com.syvefen.util.BusProvider;
import com.syvefen.util.GestureUtil;
import com.syvefen.util.MediaUtil;
import com.syvefen.util.MiscUtils;
import com.syvefen.util.RelativeTimeFormatter;
import com.syvefen.util.TextLinkifier;
import com.syvefen.util.UserTagsOverlay;
import com.syvefen.view.CommentFlipper;
import com.syvefen.view.FeedViewHolder;
import com.syvefen.view.ImageViewHolder;
import com.syvefen.view.VideoViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MediaFeedAdapter extends BaseFeedAdapter {
    /**
     * Filled in bindItem with each distinct video holder; this class never removes entries.
     */
    private List<VideoViewHolder> videoHolders = new ArrayList<>();
    private boolean compactMode;
    /**
     * Zero means the card width is not yet known.
     */
    private int imageWidth;

    @Override
    public int getItemViewType(int position) {
        // Type 1 means video and 0 means image, the values createFeedHolder branches on.
        return MediaUtil.isVideo(cache.media.get(position)) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFeedHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FeedViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((FeedViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((FeedViewHolder) holder);
    }

    public MediaFeedAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isVideoEnabled() {
        return true;
    }

    /**
     * viewType 0 gets the image layout and any other value the video layout. Both holders are
     * ImageViewHolders, since VideoViewHolder is assigned to that type.
     */
    public ImageViewHolder createFeedHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed, parent, false);
        ViewStub mediaStub = (ViewStub) v.findViewById(R.id.feed_stub);

        ImageViewHolder holder;
        if (viewType == 0) {
            mediaStub.setLayoutResource(R.layout.view_image);
            mediaStub.inflate();
            holder = new ImageViewHolder(v);
        } else {
            mediaStub.setLayoutResource(R.layout.view_video);
            mediaStub.inflate();
            holder = new VideoViewHolder(v);
        }

        return holder;
    }

    public  void detachHolder(FeedViewHolder holder){
        // Calls RecyclerView.Adapter's version directly, since the public override is what routes
        // here.
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            videoHolder.videoView.pause(true);
        }
    }

    /**
     * Pauses the video on attach just as on detach, so a newly attached card does not resume
     * playback by itself.
     */
    public  void attachHolder(FeedViewHolder holder){
        super.onViewAttachedToWindow(holder);
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            videoHolder.videoView.pause(true);
        }
    }

    /**
     * Compact mode uses 8dp vertical margins, no side margin (-2dp before Lollipop), square
     * corners and a 16dp gap after the profile image. Otherwise it uses the feed_item_margin
     * dimension on all sides, the card_view_radius corner and an 8dp gap.
     */
    private void applyCardMargins(ImageViewHolder holder) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.card.getLayoutParams();

        if (compactMode){
            int spacing = MiscUtils.dpToPx(8);
            int sideMargin = 0;
            // Before Lollipop the card is pulled out by 2dp on the left and right.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                sideMargin -= MiscUtils.dpToPx(2);
            params.setMargins(sideMargin, spacing, sideMargin, spacing);
            holder.card.setRadius(0);
            ViewGroup.MarginLayoutParams lytParamsProfile = (ViewGroup.MarginLayoutParams) holder.profileImage.getLayoutParams();
            lytParamsProfile.rightMargin = MiscUtils.dpToPx(16);

        } else {
            int largeSpacing = activity.getResources().getDimensionPixelSize(R.dimen.feed_item_margin);
            params.setMargins(largeSpacing, largeSpacing, largeSpacing, largeSpacing);
            holder.card.setRadius(activity.getResources().getDimension(R.dimen.card_view_radius));
            ViewGroup.MarginLayoutParams lytParamsProfile = (ViewGroup.MarginLayoutParams) holder.profileImage.getLayoutParams();
            lytParamsProfile.rightMargin = MiscUtils.dpToPx(8);
        }
        // Reassigning the params makes the changed margins apply to the card.
        holder.card.setLayoutParams(params);
    }

    @Override
    public void bindItem(final FeedViewHolder holder, int position) {
        // The base class starts the image load and sets the container tags before the
        // card-specific binding.
        super.bindItem(holder, position);

        // Holders come from createFeedHolder, so every one is an ImageViewHolder.
        final ImageViewHolder imageHolder = (ImageViewHolder) holder;
        final Media medium = cache.media.get(position);

        if (medium.imageVersions2 != null){
            // The card width is only known once the view has been measured
            if (imageWidth == 0){
                // One-shot listener: it removes itself on the first pre-draw, records the measured
                // card width for later binds, then sizes this item's image from the medium's
                // aspect.
                imageHolder.card.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        imageHolder.card.getViewTreeObserver().removeOnPreDrawListener(this);
                        imageWidth = imageHolder.card.getWidth();
                        MiscUtils.setHeightFromAspect(getImageView(imageHolder), imageWidth, medium);
                        return true;
                    }
                });
            } else {
                MiscUtils.setHeightFromAspect(getImageView(imageHolder), imageWidth, medium);
            }

            // Video cards get the medium so their player knows what to show.
            if (imageHolder instanceof VideoViewHolder)
                ((VideoViewHolder) imageHolder).videoView.setMedia(medium);

            applyCardMargins(imageHolder);

            // Shared by the card, the comments container and the comment count, and it pauses
            // every video before opening the detail.
            final View.OnClickListener detailLaunchListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pauseAllVideos();
                    openDetail(imageHolder, medium);
                }
            };

            imageHolder.card.setOnClickListener(detailLaunchListener);
            imageHolder.username.setText(medium.user.username);
            imageHolder.profileImage.setImageUrl(medium.user.profilePicUrl);

            // Both branches set visibility, because a reused holder may carry the other state from
            // a previous item.
            if (medium.location != null){
                ((View)imageHolder.location.getParent()).setVisibility(View.VISIBLE);
                imageHolder.location.setText(medium.location.name);
                imageHolder.noLocationSpacer.setVisibility(View.GONE);

                imageHolder.location.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlaceDetailActivity.start(activity, medium.location);
                    }
                });
            } else {
                ((View)imageHolder.location.getParent()).setVisibility(View.GONE);
                imageHolder.noLocationSpacer.setVisibility(View.VISIBLE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // The medium id becomes the image's transition name for the shared-element launch
                // in openDetail; setTransitionName exists only from Lollipop.
                imageHolder.image.setTransitionName(medium.id);
            }

            ViewGroup flContainer = (ViewGroup) imageHolder.image.getParent();
            flContainer.setClickable(true);

            // Double tap goes through likeMedia, which only likes and never unlikes.
            GestureUtil.setupTapGestures(flContainer, imageHolder.likeOverlay, new GestureUtil.GestureCallback(){
                @Override
                public void onDoubleTap() {
                    likeMedia(medium, imageHolder);
                }

                @Override
                public void onSingleTap() {
                    // Single tap is handled by the video view, otherwise opens the detail view
                    if (imageHolder instanceof  VideoViewHolder){
                        ((VideoViewHolder) imageHolder).videoView.togglePlayback();
                    } else {
                        pauseAllVideos();
                        openDetail(imageHolder, medium);
                    }
                }
            });
            // An absent caption or an empty caption text hides the view.
            if (medium.caption == null || TextUtils.isEmpty(medium.caption.text)) {
                imageHolder.caption.setVisibility(View.GONE);
            } else {
                imageHolder.caption.setText(medium.caption.text);
                TextLinkifier.linkifyAll(imageHolder.caption);
                imageHolder.caption.setVisibility(View.VISIBLE);

                // Link taps are dispatched by linkTouchListener, with no movement method on the
                // caption.
                imageHolder.caption.setOnTouchListener(linkTouchListener);
                imageHolder.caption.setMovementMethod(null);
            }

            // Counts are narrowed to int before formatting.
            imageHolder.comments.setText(MiscUtils.formatNumber((int) medium.commentCount));
            imageHolder.commentsContainer.setOnClickListener(detailLaunchListener);
            bindComments(imageHolder, medium);

            imageHolder.likes.setText(MiscUtils.formatNumber((int) medium.likeCount));
            long now = System.currentTimeMillis();
            // takenAt is multiplied by 1000 into milliseconds to compare with the current time;
            // takenAt 1,000 becomes 1,000,000 ms.
            imageHolder.time.setText(RelativeTimeFormatter.formatTimeAgo(activity, medium.takenAt * 1000L, now));

            if (medium.hasLiked)
                imageHolder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_red_24dp, 0, 0, 0);
            else
                imageHolder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_grey600_24dp, 0, 0, 0);

            imageHolder.likes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Grows to 1.25x over 200ms; only when that ends does it toggle the like and
                    // shrink back after a 200ms delay.
                    imageHolder.likes.animate()
                            .scaleX(1.25f).scaleY(1.25f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            imageHolder.likes.animate()
                                    .scaleX(1.f).scaleY(1.f)
                                    .setStartDelay(200)
                                    .setDuration(200)
                                    .start();

                            toggleLike(medium, imageHolder);
                        }
                    })
                            .setDuration(200)
                            .start();
                }
            });

            imageHolder.comments.setOnClickListener(detailLaunchListener);

            imageHolder.repostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRepost(medium);
                }
            });

            imageHolder.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_share:
                            MiscUtils.shareMedia(activity, medium);
                            return true;
                        case R.id.action_download:
                            BusProvider.getBus().post(new MediaEvent(medium));
                            return true;
                    }
                    return false;
                }
            });

            imageHolder.header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.startWithTransition(activity, medium.user, imageHolder.profileImage);
                }
            });

            // The list is kept so pauseAllVideos can reach every video holder that has been bound,
            // each once.
            if (imageHolder instanceof VideoViewHolder && !videoHolders.contains(imageHolder))
                videoHolders.add((VideoViewHolder) imageHolder);
        }
    }

    private void openRepost(Media medium) {
        // The medium travels to the repost screen as a JSON string under the "medium" extra.
        Intent intent = new Intent(activity, RepostActivity.class);
        Gson gson = new Gson();
        intent.putExtra("medium", gson.toJson(medium));
        activity.startActivity(intent);
    }

    /**
     * Expects medium.comments to be non-null. The container is cleared first because reused
     * holders still hold the previous flipper.
     */
    private void bindComments(ImageViewHolder holder, Media medium) {
        holder.commentsContainer.removeAllViews();
        List<Comment> comments = medium.comments;
        if (comments.size() > 0){
            CommentFlipper flipper = new CommentFlipper(activity);
            flipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            holder.commentsContainer.addView(flipper);

            holder.commentsContainer.setVisibility(View.VISIBLE);
            CommentPreviewAdapter adapter = new CommentPreviewAdapter(activity);
            // take latest comments
            adapter.setComments(comments.subList(Math.max(0, comments.size() - 3), comments.size()));
            flipper.setAdapter(adapter);

            ObjectAnimator inAnimator = ObjectAnimator.ofFloat(null, "alpha", 0, 1);
            ObjectAnimator outAnimator = ObjectAnimator.ofFloat(null,"alpha", 1, 0);

            // Each fade lasts 500ms and a new comment shows every 5000ms.
            inAnimator.setDuration(500);
            outAnimator.setDuration(500);

            flipper.setInAnimation(inAnimator);
            flipper.setOutAnimation(outAnimator);
            flipper.setFlipInterval(5000);
            flipper.setAutoStart(true);
            flipper.setVisibility(View.VISIBLE);
        } else {
            holder.commentsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * An unlike is shown at once and reverted if the request fails. Each show step moves likeCount
     * by one, so the count returns: 10 liked becomes 9 and then 10 again on error.
     */
    private void toggleLike(final Media medium, final ImageViewHolder holder) {
        if (medium.hasLiked) {
            showUnliked(medium, holder);
            ApiRequests.unlikeMedia(medium.id, new ResultCallback.EmptyCallback<Void>() {
                @Override
                public void onError(ErrorType errorType) {
                    showLiked(medium, holder);
                }
            });
        } else {
            likeMedia(medium, holder);
        }
    }

    private void likeMedia(final Media medium, final ImageViewHolder holder) {
        // Does nothing when the medium is already liked. Otherwise it shows the like first and
        // reverts on error.
        if (!medium.hasLiked) {
            showLiked(medium, holder);
            ApiRequests.likeMedia(medium.id, new ResultCallback.EmptyCallback<Void>() {
                @Override
                public void onError(ErrorType errorType) {
                    showUnliked(medium, holder);
                    if (errorType == ErrorType.YOU_CANNOT_LIKE_THIS_MEDIA) {
                    }
                }
            });
        }
    }

    private void showUnliked(final Media medium, final ImageViewHolder holder) {
        // The model is changed as well as the view, so a later rebind shows the same state.
        medium.hasLiked = false; medium.likeCount--;
        holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_grey600_24dp, 0, 0, 0);
        holder.likes.setText(MiscUtils.formatNumber((int) medium.likeCount));
    }

    private void showLiked(final Media medium, final ImageViewHolder holder) {
        medium.hasLiked = true; medium.likeCount++;
        holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_red_24dp, 0, 0, 0);
        holder.likes.setText(MiscUtils.formatNumber((int) medium.likeCount));
    }

    @Override
    public long getItemId(int position) {
        // Every item reports the same id.
        return 0;
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();

        pauseAllVideos();
    }

    @Override
    protected void bindOverlay(Media medium, FeedViewHolder holder) {
        // Only plain image cards get user tags; video holders are ImageViewHolders too, hence the
        // second check.
        if (holder instanceof ImageViewHolder && !(holder instanceof VideoViewHolder)){
            ImageViewHolder imageHolder = (ImageViewHolder) holder;

            if (medium.usertags != null && medium.usertags.in != null && medium.usertags.in.size() > 0){
                imageHolder.userTags.setVisibility(View.VISIBLE);
                UserTagsOverlay.showUserTags(medium.usertags, imageHolder.userTags);
            } else {
                imageHolder.userTags.setVisibility(View.GONE);
            }
        }
    }

    @Override
    String getMediaUrl(Media medium) {
        return MediaUtil.getFirstImageUrl(medium);
    }

    public void pauseAllVideos() {
        // Pauses every remembered holder, including ones no longer on screen.
        for (VideoViewHolder holder : videoHolders)
            holder.videoView.pause(true);
    }

    /**
     * Only resets the width; nothing is re-laid out until items are bound again.
     */
    public void setCompactMode(boolean compactMode) {
        // when the mode changes, reset imageWidth value (so it is calculated again)
        if (this.compactMode != compactMode)
            imageWidth = 0;

        this.compactMode = compactMode;
    }

    private ImageView getImageView(ImageViewHolder imageHolder) {
        // For video cards the sized view is the player's image, not the holder's image field.
        return imageHolder instanceof VideoViewHolder
                ? ((VideoViewHolder) imageHolder).videoView.getImage()
                : imageHolder.image;
    }

    // Forwards taps on clickable spans of the caption
    private View.OnTouchListener linkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View widget, MotionEvent event) {
            CharSequence text = ((TextView) widget).getText();
            // Wrapping the text as a Spannable lets getSpans look up the ClickableSpans under the
            // touch.
            Spannable stext = Spannable.Factory.getInstance().newSpannable(text);
            TextView tv = (TextView) widget;
            int action = event.getAction();

            // ACTION_DOWN over a link is consumed so the matching ACTION_UP arrives here; only
            // ACTION_UP fires the click.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Turns view coordinates into layout coordinates: a tap at x=50 with 16px left
                // padding and no scroll gives x=34.
                x -= tv.getTotalPaddingLeft();
                y -= tv.getTotalPaddingTop();

                x += tv.getScrollX();
                y += tv.getScrollY();

                Layout layout = tv.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = stext.getSpans(off, off, ClickableSpan.class);
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(tv);
                    }
                    return true;
                }
            }
            // Touches away from a link return false, leaving them to the caption's other handlers.
            return false;
        }
    };
}
