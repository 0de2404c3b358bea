/*
 * Binds a list of Media held in a MediaDataHolder to feed cards in a RecyclerView, choosing an
 * image or a video layout for each item. Each mutator changes the holder's list, or for
 * setPagination its pagination, then writes the whole holder through DataProvider, so the stored
 * feed follows what the list shows. Binding loads the profile and media images with Picasso, wires
 * taps that open the detail screen, repost, share or the profile, and cycles up to three recent
 * comments in a fading flipper. A like is applied to the Media and the card first, sent through
 * APIService, and undone if the call fails; bound video holders are recorded so stopPlaybacks can
 * halt them.
 */
package com.syvefen.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.activity.ProfileActivity;
import com.syvefen.activity.RepostActivity;
import com.syvefen.api.APIService;
import com.syvefen.api.ServiceCallback;
import com.syvefen.data.DataProvider;
import com.syvefen.data.MediaDataHolder;
import com.syvefen.model.Comment;
import com.syvefen.model.Media;
import com.syvefen.model.Pagination;
import com.syvefen.model.ServiceResponse;
import com.syvefen.transformation.RoundTransformation;
import com.syvefen.util.DateUtils;
import com.syvefen.util.DoubleTapToLike;
import com.syvefen.util.LinkUtils;
import com.syvefen.util.RoundOutlineProvider;
import com.syvefen.util.ThemeUtils;
import com.syvefen.util.UsersInPhoto;
import com.syvefen.util.Utils;
import com.syvefen.view.FeedItemImageViewHolder;
import com.syvefen.view.FeedItemVideoViewHolder;
import com.syvefen.view.StableAdapterViewFlipper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;

public class FeedAdapter extends RecyclerView.Adapter<FeedItemImageViewHolder> {
    /**
     * Request code handed to MediumDetailActivity.startForResult, so the hosting activity can
     * recognise the result when the detail screen closes.
     */
    public static int REQUEST_CODE_SHOW_MEDIA = 100;
    private static final int VIEW_TYPE_IMAGE = 0;
    private static final int VIEW_TYPE_VIDEO = 1;
    /**
     * Milliseconds each comment takes to fade in or out, and below, how long one comment stays
     * shown before the flipper moves to the next.
     */
    private static final int COMMENT_ANIMATION_DURATION = 500;
    private static final int COMMENT_FLIP_INTERVAL = 5000;
    private Activity mActivity;
    private Transformation mTransformation;
    private MediaDataHolder mMediaDataHolder;
    private int mMediaPlaceholderResource;
    private boolean mWideCards;
    private int mProfileImagePlaceholderResource;
    /**
     * Created only on Lollipop and later and null otherwise; it is read only behind the same
     * version check in onBindViewHolder.
     */
    private ViewOutlineProvider mOutlineProvider;
    /**
     * Resource flag; when true, profile and media loads add centerCrop, and media loads also add
     * fit.
     */
    private boolean mIsMock;
    /**
     * Every bound video holder is appended here so stopPlaybacks can reach it; nothing removes
     * entries.
     */
    private List<FeedItemVideoViewHolder> viewHolders = new ArrayList<>();

    public FeedAdapter(Activity context) {
        mActivity = context;
        // Applied only to profile pictures, not to the media image.
        mTransformation = new RoundTransformation(mActivity);
        mMediaPlaceholderResource = ThemeUtils.getThemeResource(mActivity, R.attr.imagePlaceholderColor);
        mProfileImagePlaceholderResource = ThemeUtils.getThemeResource(mActivity, R.attr.profileImagePlaceholder);
        mIsMock = context.getResources().getBoolean(R.bool.mock);
        // Default holder, named "feed_cache"; showMediumDetail passes the same name to the detail
        // screen.
        mMediaDataHolder = new MediaDataHolder("feed_cache");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mOutlineProvider = new RoundOutlineProvider();
        }
    }

    /**
     * Later saves and reads use this holder; nothing is reloaded or notified here.
     */
    public void setMediaDataHolder(MediaDataHolder dataHolder) {
        this.mMediaDataHolder = dataHolder;
    }

    public Pagination getPagination() {
        return mMediaDataHolder.pagination;
    }

    /**
     * Saves the whole holder, list included, not just the pagination.
     */
    public void setPagination(Pagination pagination) {
        this.mMediaDataHolder.pagination = pagination;
        DataProvider.getInstance().save(mActivity, mMediaDataHolder);
    }

    /**
     * Replaces the contents of the existing list, keeping the same list object, then redraws every
     * row.
     */
    public void setItems(List<Media> items) {
        mMediaDataHolder.data.clear();
        mMediaDataHolder.data.addAll(items);
        DataProvider.getInstance().save(mActivity, mMediaDataHolder);
        notifyDataSetChanged();
    }

    /**
     * Duplicates are detected with Media.equals and skipped; each new item is appended, so the
     * notified index is the current end of the list.
     */
    public void addItems(List<Media> items) {
        for (Media item : items) {
            if (!mMediaDataHolder.data.contains(item)) {
                mMediaDataHolder.data.add(item);
                notifyItemInserted(mMediaDataHolder.data.indexOf(item));
            }
        }
        // Saved once after the loop, even when every item was a duplicate.
        DataProvider.getInstance().save(mActivity, mMediaDataHolder);
    }

    /**
     * Some media in the argument list already exists in the adapter. Update their values
     *
     * @param data the items that already exist in this adapters data set.
     */
    public void updateExisting(List<Media> data) {
        for (Media item : data) {
            if (mMediaDataHolder.data.contains(item)) {
                // Removing and re-adding at the same index replaces the first equal item while
                // keeping its position; items not already present are ignored, not added.
                int idx = mMediaDataHolder.data.indexOf(item);
                mMediaDataHolder.data.remove(idx);
                mMediaDataHolder.data.add(idx, item);
            }
        }
        DataProvider.getInstance().save(mActivity, mMediaDataHolder);
        notifyDataSetChanged();
    }

    public Media getLastItem() {
        // Picks the item with the largest created_time; with times 5, 9, 9 the first 9 wins, and
        // an empty list, or one whose times are all 0 or less, gives null.
        long maxTime = 0;
        Media lastItem = null;
        for (Media mItem : mMediaDataHolder.data) {
            if (mItem.created_time > maxTime) {
                maxTime = mItem.created_time;
                lastItem = mItem;
            }
        }
        return lastItem;
    }

    public void addItemsOnTop(List<Media> newItems) {
        // Walking backwards and inserting each at index 0 keeps the batch order: adding [a, b] on
        // top of [x] inserts b then a, giving [a, b, x]; no duplicate check is made.
        for (int i = newItems.size() - 1; i >= 0; i--) {
            Media media = newItems.get(i);
            mMediaDataHolder.data.add(0, media);
        }
        DataProvider.getInstance().save(mActivity, mMediaDataHolder);
        notifyDataSetChanged();
    }

    public void updateMedium(Media media) {
        // Matches by id rather than equals, and every entry with that id is replaced.
        for (int i = 0; i < mMediaDataHolder.data.size(); i++) {
            Media existing = mMediaDataHolder.data.get(i);
            if (existing.id.equals(media.id)) {
                mMediaDataHolder.data.set(i, media); //update the medium
                notifyDataSetChanged();
            }
        }
        DataProvider.getInstance().save(mActivity, mMediaDataHolder);
    }

    @Override
    public int getItemViewType(int position) {
        return mMediaDataHolder.data.get(position).isVideo() ? VIEW_TYPE_VIDEO : VIEW_TYPE_IMAGE;
    }

    @Override
    public FeedItemImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Both view types share item_feed; only the layout put into its stub differs.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_feed, viewGroup, false);
        FeedItemImageViewHolder holder;
        ViewStub stub = (ViewStub) v.findViewById(R.id.feed_stub);
        if (viewType == VIEW_TYPE_IMAGE) {
            stub.setLayoutResource(R.layout.view_image);
            stub.inflate();
            holder = new FeedItemImageViewHolder(v);
        } else {
            stub.setLayoutResource(R.layout.view_video);
            stub.inflate();
            // The video holder extends the image holder, which is why the adapter is typed on
            // FeedItemImageViewHolder.
            holder = new FeedItemVideoViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onViewDetachedFromWindow(FeedItemImageViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        //this is the one being completely off the screen, so we can stop it here safely.
        //only video holders have a video to stop, so check with instanceof
        if (holder instanceof FeedItemVideoViewHolder) {
            ((FeedItemVideoViewHolder) holder).video.stopVideo(true);
        }
    }

    @Override
    public void onViewAttachedToWindow(FeedItemImageViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        //maybe the holder was detached and now reattached, so we're gonna make sure that any video is stopped.
        if (holder instanceof FeedItemVideoViewHolder) {
            ((FeedItemVideoViewHolder) holder).video.stopVideo(true);
        }
    }

    /**
     * Runs on every bind, so a change made through setWideCards shows once a card is bound again.
     */
    private void setCardWideness(final FeedItemImageViewHolder holder) {
        ViewGroup.MarginLayoutParams cardMargin = (ViewGroup.MarginLayoutParams) holder.cardView.getLayoutParams();
        if (mWideCards) {
            int marginHorizontal = 0;
            int marginVertical = Utils.px(8);
            // Below Lollipop the horizontal margins become negative, minus Utils.px(2) on each
            // side instead of 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                marginHorizontal -= Utils.px(2);
            }
            cardMargin.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);
            holder.cardView.setRadius(0);
        } else {
            // restore margin in case were previously in wide mode
            int feedItemMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.feed_item_margin);
            cardMargin.setMargins(feedItemMargin, feedItemMargin, feedItemMargin, feedItemMargin);
            holder.cardView.setRadius(mActivity.getResources().getDimension(R.dimen.card_view_radius));
        }
        // Setting the params back makes the changed margins take effect.
        holder.cardView.setLayoutParams(cardMargin);
    }

    @Override
    public void onBindViewHolder(final FeedItemImageViewHolder viewHolder, int position) {
        final Media item = mMediaDataHolder.data.get(position);
        if (viewHolder instanceof FeedItemVideoViewHolder) {
            ((FeedItemVideoViewHolder) viewHolder).video.init(item);
        }
        // Captured as a final local so the tap listener can tell video from image later.
        final int itemViewType = getItemViewType(position);

        setCardWideness(viewHolder);

        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediumDetail(viewHolder, item);
            }
        });

        //add users in photo
        FrameLayout usersInPhotoLayout = (FrameLayout) viewHolder.cardView.findViewById(R.id.users_in_photo);
        // Skipped when the card has no users_in_photo view; hidden when the item tags no users.
        if (usersInPhotoLayout != null) {
            if (item.users_in_photo != null && item.users_in_photo.length > 0) {
                UsersInPhoto.add(item.users_in_photo, usersInPhotoLayout);
            } else {
                usersInPhotoLayout.setVisibility(View.GONE);
            }
        }

        viewHolder.position = position;

        viewHolder.profileName.setText(item.user.username);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.profileImage.setOutlineProvider(mOutlineProvider);
        }

        // Profile picture is fitted to the view, rounded by mTransformation and shows the theme
        // placeholder while loading.
        RequestCreator requestCreator = Picasso.with(mActivity)
                .load(item.user.profile_picture)
                .fit()
                .placeholder(mProfileImagePlaceholderResource)
                .transform(mTransformation);

        if (mIsMock) {
            requestCreator = requestCreator.centerCrop();
        }

        requestCreator.into(viewHolder.profileImage);

        // The media image is only fitted and cropped in mock mode; otherwise Picasso loads it at
        // its own size.
        requestCreator = Picasso.with(mActivity)
                .load(item.images.standard_resolution.url)
                .placeholder(mMediaPlaceholderResource);

        if (mIsMock) {
            requestCreator = requestCreator.fit().centerCrop();
        }

        //only load the image if the view does not already show this medium
        if (viewHolder.media.getTag() == null || !viewHolder.media.getTag().equals(item.id)) {
            requestCreator.into(viewHolder.media);
        }

        if (item.hasLocationWithName()) {
            viewHolder.location.setVisibility(View.VISIBLE);
            viewHolder.location.setText(item.location.name);
        } else {
            viewHolder.location.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.media.setTransitionName(item.id);
        }
        // The tag is set right after the request is made, so a later bind of the same item skips
        // the request in the check above.
        viewHolder.media.setTag(item.id);

        ViewGroup imageContainer = (ViewGroup) viewHolder.media.getParent();
        imageContainer.setClickable(true);
        // The image container takes a double tap as a like and a single tap as below.
        DoubleTapToLike.addTo(imageContainer, new DoubleTapToLike.Listener() {
            @Override
            public void onLike() {
                like(item, viewHolder);
            }

            @Override
            public void onSingleTap() {
                // Video cards pass a single tap to the player; image cards open the detail screen.
                if (itemViewType == VIEW_TYPE_VIDEO) {
                    ((FeedItemVideoViewHolder) viewHolder).video.onSingleTapEvent();
                } else {
                    showMediumDetail(viewHolder, item);
                }
            }
        });

        // A caption shows only when it exists with non-empty text; its links are made clickable.
        if (item.caption != null && !TextUtils.isEmpty(item.caption.text)) {
            viewHolder.caption.setText(item.caption.text);
            LinkUtils.linkAll(viewHolder.caption);
            viewHolder.caption.setVisibility(View.VISIBLE);
        } else {
            viewHolder.caption.setVisibility(View.GONE);
        }

        viewHolder.comment.setText(Utils.withThousandSeparators(item.comments.count));
        setComment(viewHolder, item);
        viewHolder.like.setText(Utils.withThousandSeparators(item.likes.count));

        long time = item.created_time;
        long currentTimeMillis = System.currentTimeMillis();
        // created_time is in seconds, so it is converted to milliseconds first: 1500000000 becomes
        // 1500000000000.
        viewHolder.time.setText(DateUtils.getRelativeTimeSpanString(mActivity, TimeUnit.SECONDS.toMillis(time), currentTimeMillis));

        if (item.user_has_liked) {
            viewHolder.like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_red_24dp, 0, 0, 0);
        } else {
            viewHolder.like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_grey600_24dp, 0, 0, 0);
        }

        viewHolder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The heart grows to 1.25x over 200 ms; only when that ends does it shrink back,
                // after a further 200 ms delay, and the like toggles, so the change appears about
                // 200 ms after the tap.
                viewHolder.like.animate()
                        .scaleX(1.25f)
                        .scaleY(1.25f)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.like.animate()
                                        .scaleX(1f)
                                        .scaleY(1f)
                                        .setStartDelay(200)
                                        .setDuration(200)
                                        .start();
                                toggleLike(item, viewHolder);
                            }
                        })
                        .setDuration(200)
                        .start();
            }
        });

        viewHolder.comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediumDetail(viewHolder, item);
            }
        });

        viewHolder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.share(mActivity, item);
            }
        });

        viewHolder.repost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepost(item);
            }
        });

        View.OnClickListener onUserClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity.start(mActivity, item.user, viewHolder.profileImage);
            }
        };

        viewHolder.userContainer.setOnClickListener(onUserClick);

        // Records the video holder so stopPlaybacks can stop it later.
        if (itemViewType == VIEW_TYPE_VIDEO) {
            FeedItemVideoViewHolder videoViewHolder = (FeedItemVideoViewHolder) viewHolder;
            viewHolders.add(videoViewHolder);
        }
    }

    private void showMediumDetail(FeedItemImageViewHolder viewHolder, Media item) {
        // All recorded videos stop before the detail screen opens.
        stopPlaybacks();
        // The position comes from indexOf, so it is -1 if the item is no longer in the list.
        MediumDetailActivity.startForResult(mActivity, "feed_cache", item.id, getPosition(item), viewHolder.media, item.images.standard_resolution.url, REQUEST_CODE_SHOW_MEDIA);
    }

    private int getPosition(Media item) {
        return mMediaDataHolder.data.indexOf(item);
    }

    private void showRepost(Media item) {
        Intent repostIntent = new Intent(mActivity, RepostActivity.class);
        // The medium travels to RepostActivity as Gson JSON under the "medium" extra.
        repostIntent.putExtra("medium", new Gson().toJson(item));
        mActivity.startActivity(repostIntent);
    }

    private void setComment(final FeedItemImageViewHolder viewHolder, final Media item) {
        viewHolder.commentViewFlipperContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediumDetail(viewHolder, item);
            }
        });

        // A recycled card may still hold the previous item's flipper, so the container is emptied
        // before anything is added.
        viewHolder.commentViewFlipperContainer.removeAllViews();

        List<Comment> comments = item.comments.data;
        if (comments.size() > 0) {
            StableAdapterViewFlipper viewFlipper = new StableAdapterViewFlipper(mActivity);
            viewFlipper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            viewHolder.commentViewFlipperContainer.addView(viewFlipper);
            viewHolder.commentViewFlipperContainer.setVisibility(View.VISIBLE);
            CommentPreviewAdapter commentAdapter = new CommentPreviewAdapter(mActivity);
            // Keeps at most the last three comments: with 5 comments min is 2 and indices 2 to 4
            // are shown; with 2 comments min is 0 and both are shown.
            int min = Math.max(0, comments.size() - 3);
            List<Comment> lastThreeComments = comments.subList(min, comments.size()); //the most recent 3 comments
            commentAdapter.setItems(lastThreeComments);
            viewFlipper.setAdapter(commentAdapter);

            // Created without a target; the flipper applies them to the views it swaps.
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(null, "alpha", 0.0f, 1.0f);
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(null, "alpha", 1.0f, 0.0f);

            fadeIn.setDuration(COMMENT_ANIMATION_DURATION);
            fadeOut.setDuration(COMMENT_ANIMATION_DURATION);
            viewFlipper.setInAnimation(fadeIn);
            viewFlipper.setOutAnimation(fadeOut);

            viewFlipper.setFlipInterval(COMMENT_FLIP_INTERVAL);
            // Auto start makes the flipper begin cycling by itself, every COMMENT_FLIP_INTERVAL
            // ms.
            viewFlipper.setAutoStart(true);
            viewFlipper.setVisibility(View.VISIBLE);
        } else {
            viewHolder.commentViewFlipperContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Unliking updates the card at once and restores the like if the request fails; liking goes
     * through like().
     */
    private void toggleLike(final Media item, final FeedItemImageViewHolder viewHolder) {
        if (item.user_has_liked) {
            removeLike(item, viewHolder);
            APIService.getInstance(mActivity).getService().deleteLike(item.id, new ServiceCallback<ServiceResponse>(mActivity) {
                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    addLike(item, viewHolder);
                }
            });
        } else {
            like(item, viewHolder);
        }
    }

    private void like(final Media item, final FeedItemImageViewHolder viewHolder) {
        // The guard makes a double tap on an already liked item do nothing, so the count is not
        // raised twice.
        if (!item.user_has_liked) {
            addLike(item, viewHolder);
            APIService.getInstance(mActivity).getService().postLike(item.id, "", new ServiceCallback<ServiceResponse>(mActivity) {
                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    removeLike(item, viewHolder);
                }
            });
        }
    }

    /**
     * Changes the Media held in the adapter list directly; the new state is not saved through
     * DataProvider here.
     */
    private void removeLike(Media item, FeedItemImageViewHolder viewHolder) {
        item.user_has_liked = false;
        item.likes.count--;
        viewHolder.like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_grey600_24dp, 0, 0, 0);
        viewHolder.like.setText(Utils.withThousandSeparators(item.likes.count));
    }

    private void addLike(Media item, FeedItemImageViewHolder viewHolder) {
        item.user_has_liked = true;
        item.likes.count++;
        viewHolder.like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_red_24dp, 0, 0, 0);
        viewHolder.like.setText(Utils.withThousandSeparators(item.likes.count));
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns the holder's own list, so changes made by callers affect the adapter.
     */
    public List<Media> getAll() {
        return mMediaDataHolder.data;
    }

    @Override
    public int getItemCount() {
        return mMediaDataHolder.data.size();
    }

    /**
     * Stops every video holder ever bound by this adapter, whether on screen or not.
     */
    public void stopPlaybacks() {
        for (FeedItemVideoViewHolder viewHolder : viewHolders) {
            viewHolder.video.stopVideo(true);
        }
    }

    /**
     * Only stores the flag; cards change when they are next bound.
     */
    public void setWideCards(boolean wideCards) {
        this.mWideCards = wideCards;
    }

}
