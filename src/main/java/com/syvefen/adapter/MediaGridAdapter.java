/*
 * Grid variant of BaseFeedAdapter with one thumbnail layout for every item, thumbnail URLs and no
 * change notifications during merges. Tapping the image's parent opens the detail screen. The
 * video indicator is hidden on each bind and faded in by bindOverlay only after Glide delivers the
 * image of a video medium.
 */
package com.syvefen.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import api.model.Media;

import com.syvefen.R;
import com.syvefen.util.MediaUtil;
import com.syvefen.view.FeedViewHolder;
import com.syvefen.view.GridViewHolder;

public class MediaGridAdapter extends BaseFeedAdapter {
    public MediaGridAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGridHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FeedViewHolder) holder, position);
    }

    @Override
    public boolean isVideoEnabled() {
        // Turns off the per-item change notifications that mergePage sends when replacing cached
        // entries.
        return false;
    }

    public FeedViewHolder createGridHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_medium, parent, false);
        return new GridViewHolder(v);
    }

    @Override
    public void bindItem(final FeedViewHolder holder, int position) {
        super.bindItem(holder, position);
        final Media medium = cache.media.get(position);
        if (holder instanceof GridViewHolder){
            GridViewHolder gvh = (GridViewHolder) holder;
            // Hidden on every bind because a reused holder may still show the indicator from a
            // previous video.
            gvh.videoIndicator.setVisibility(View.GONE);
        }

        // The click target is the image's parent container, not the image view itself.
        final ViewGroup flContainer = ((ViewGroup) holder.image.getParent());
        flContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(holder, medium);
            }
        });
    }

    @Override
    protected void bindOverlay(Media medium, FeedViewHolder holder) {
        // Assumes every holder here is a GridViewHolder, which createGridHolder ensures.
        if (MediaUtil.isVideo(medium)){
            final GridViewHolder gridHolder = (GridViewHolder) holder;
            gridHolder.videoIcon.setColorFilter(Color.parseColor("#333333"));
            // Starting at alpha 0 and becoming visible only when the animation starts gives a
            // 200ms fade-in instead of a pop.
            gridHolder.videoIndicator.setAlpha(0);
            gridHolder.videoIndicator.animate()
                    .alpha(1F)
                    .setDuration(200)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            gridHolder.videoIndicator.setVisibility(View.VISIBLE);
                        }
                    })
                    .start();
        }
    }

    @Override
    String getMediaUrl(Media medium) {
        return MediaUtil.getThumbnailUrl(medium);
    }
}
