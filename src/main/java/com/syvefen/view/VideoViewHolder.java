package com.syvefen.view;

import android.view.View;

import com.syvefen.R;

/**
 * A feed card with view_video in its stub; the image is the video view's still.
 */
public class VideoViewHolder extends ImageViewHolder {
    public InstagramVideoView videoView;

    public VideoViewHolder(View v) {
        super(v);
        videoView = (InstagramVideoView) v.findViewById(R.id.instagram_video_view);
        image = videoView.getImage();
    }
}
