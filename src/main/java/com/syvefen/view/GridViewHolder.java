package com.syvefen.view;

import android.view.View;
import android.widget.ImageView;

import com.syvefen.R;

/**
 * A grid cell from grid_item_medium, with the indicator shown on videos.
 */
public class GridViewHolder extends FeedViewHolder {
    public View videoIndicator;
    public ImageView videoIcon;

    public GridViewHolder(View v) {
        super(v);
        videoIndicator = v.findViewById(R.id.video_indicator);
        videoIcon = (ImageView) v.findViewById(R.id.video_indicator_background);
    }
}
