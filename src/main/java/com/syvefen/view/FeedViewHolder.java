package com.syvefen.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.syvefen.R;

/**
 * A feed row: the medium's image and the container that carries the medium id as its tag.
 */
public class FeedViewHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    public View container;

    public FeedViewHolder(View v) {
        super(v);
        container = v;
        image = (ImageView) v.findViewById(R.id.image_view);
    }
}
