/*
 * Shows media thumbnails in a grid from a MediaDataHolder whose source is "user_grid_cache", and
 * opens MediumDetailActivity with that source and the position when a cell is tapped. Wi-Fi state
 * is read once in the constructor and decides through getImageUrl whether low-resolution images or
 * the smaller thumbnails are loaded. Binding loads the image with Picasso and skips the load when
 * the cell already shows that item. For videos, a dark colour taken from the loaded bitmap with
 * Palette is stored on the Media and tints the video badge, so later binds reuse it without
 * running Palette again.
 */
package com.syvefen.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvefen.R;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.data.DataProvider;
import com.syvefen.data.MediaDataHolder;
import com.syvefen.model.Media;
import com.syvefen.model.Pagination;
import com.syvefen.util.ThemeUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

/**
 * The adapter that is used to show the specified media items in a grid view.
 */
public class RecyclerGridAdapter extends RecyclerView.Adapter<RecyclerGridAdapter.ViewHolder> {
    /**
     * Request code passed to startForResult so the hosting activity can recognise the detail
     * screen's result.
     */
    public static int REQUEST_CODE_SHOW_MEDIA = 100;
    private final int mMediaPlaceholderResource;
    private Activity mActivity;
    /**
     * Read only once at construction; a later network change does not alter which image size is
     * used by this adapter.
     */
    private boolean mConnectedToWifi;
    public MediaDataHolder mMediaDataHolder = new MediaDataHolder("user_grid_cache");
    private boolean mIsMock;

    public RecyclerGridAdapter(Activity activity) {
        this.mActivity = activity;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // No Wi-Fi network info is treated as not connected.
        mConnectedToWifi = wifi != null && wifi.isConnected();

        mMediaPlaceholderResource = ThemeUtils.getThemeResource(mActivity, R.attr.imagePlaceholderColor);
        mIsMock = activity.getResources().getBoolean(R.bool.mock);
    }

    public List<Media> getItems() {
        return mMediaDataHolder.data;
    }

    /**
     * Duplicates by Media.equals are skipped; each new item is appended and its insertion
     * notified, then the holder is saved once.
     */
    public void addItems(List<Media> items) {
        for (Media media : items) {
            if (!mMediaDataHolder.data.contains(media)) {
                mMediaDataHolder.data.add(media);
                notifyItemInserted(mMediaDataHolder.data.indexOf(media));
            }
        }
        DataProvider.getInstance().save(mActivity, mMediaDataHolder);
    }

    public Pagination getPagination() {
        return mMediaDataHolder.pagination;
    }

    public void setPagination(Pagination pagination) {
        // Only sets the pagination in memory; it is written out with the holder at the next
        // addItems save.
        this.mMediaDataHolder.pagination = pagination;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_medium, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Media item = mMediaDataHolder.data.get(position);

        // Hidden on every bind so a recycled cell does not keep the previous item's video badge.
        // The load callback, or the branch for a skipped load, shows it again for videos.
        holder.videoIndicator.setVisibility(View.GONE);

        ((View)holder.thumbnail.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time and the same URL the thumbnail was
                // loaded from.
                MediumDetailActivity.startForResult(mActivity, mMediaDataHolder.source, item.id, position, holder.thumbnail, getImageUrl(position), REQUEST_CODE_SHOW_MEDIA);
            }
        });

        RequestCreator requestCreator = Picasso.with(mActivity)
                .load(getImageUrl(position))
                .fit()
                .placeholder(mMediaPlaceholderResource);
        if (mIsMock) {
            requestCreator = requestCreator.centerCrop();
        }
        // The tag is set only in onSuccess, so a failed load is retried on the next bind, while
        // rebinding an item already shown falls to the else branch.
        if (holder.thumbnail.getTag() == null || (holder.thumbnail.getTag() != null && !holder.thumbnail.getTag().equals(item.id))) {
            requestCreator.into(holder.thumbnail, new Callback.EmptyCallback() {
                @Override
                public void onSuccess() {
                    //once image is loaded, get the background color and give it to the video indicator
                    holder.thumbnail.setTag(item.id);
                    if (item.isVideo()) {

                        // A colour of 0 means none has been computed yet; once set it stays on the
                        // Media and later binds skip Palette.
                        if (item.color == 0) {
                            Bitmap bitmap = ((BitmapDrawable) holder.thumbnail.getDrawable()).getBitmap();
                            Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    // Prefers the dark vibrant swatch and falls back to dark
                                    // muted; if neither exists the colour stays Color.BLACK, which
                                    // is non-zero and so is kept as the cached value.
                                    item.color = palette.getDarkVibrantColor(Color.BLACK);
                                    if (item.color == Color.BLACK) {
                                        item.color = palette.getDarkMutedColor(Color.BLACK);
                                    }
                                    // The holder may have been recycled for another item meanwhile.
                                    if (holder.getAdapterPosition() != position) {
                                        return;
                                    }

                                    holder.videoIndicatorBackground.setColorFilter(item.color);
                                    // Starts transparent and fades in over 200 ms, made visible as
                                    // the fade begins.
                                    holder.videoIndicator.setAlpha(0.0f);
                                    holder.videoIndicator.animate()
                                            .alpha(1.0f)
                                            .setDuration(200)
                                            .withStartAction(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            holder.videoIndicator.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                            )
                                            .start();
                                }
                            });
                        } else {
                            holder.videoIndicatorBackground.setColorFilter(item.color);
                            holder.videoIndicator.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else if (item.isVideo() && item.color != 0) {
            // The image was already shown, so only the cached colour is reapplied; a video whose
            // colour is still 0 keeps the badge hidden.
            holder.videoIndicatorBackground.setColorFilter(item.color);
            holder.videoIndicator.setVisibility(View.VISIBLE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Naming the thumbnail by media id lets it serve as the shared element passed to the
            // detail screen.
            holder.thumbnail.setTransitionName(item.id);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return mMediaDataHolder.data.size();
    }

    public String getImageUrl(int position) {
        // Wi-Fi loads the low_resolution image; otherwise the smaller thumbnail image.
        return mConnectedToWifi ? mMediaDataHolder.data.get(position).images.low_resolution.url : mMediaDataHolder.data.get(position).images.thumbnail.url;
    }

    /**
     * Holds the thumbnail and video badge views, looked up once per inflated cell.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        View videoIndicator;
        ImageView videoIndicatorBackground;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            videoIndicator = itemView.findViewById(R.id.video_indicator);
            videoIndicatorBackground = (ImageView) itemView.findViewById(R.id.video_indicator_background);
        }
    }
}
