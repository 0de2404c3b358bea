/*
 * Layers a still image over a VideoView for one medium and switches between the two. setMedia
 * stops playback and resets every flag, so it must run before togglePlayback, because play reads
 * the medium. The first play sets the URI of the medium's first video. The still is hidden only
 * once playback has been asked for and the player is prepared, whichever of the two happens last.
 * Completion, or pause(true), shows the still again.
 */
package com.syvefen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import api.model.Media;

import com.syvefen.R;
import com.syvefen.util.MediaUtil;

/**
 * Shows a post's still image (filled by the caller through getImage() or setImageBitmap) and plays
 * the post's first video under it; the still is hidden while the video plays.
 */
public class InstagramVideoView extends FrameLayout {
    private VideoView videoView;
    private ImageView image;
    private Media media;
    /**
     * videoSet keeps the URI from being set again on later plays; prepared and playing together
     * decide when the still may be hidden.
     */
    private boolean videoSet;
    private boolean prepared;
    private boolean playing;

    public InstagramVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        image = new ImageView(context);
        image.setId(R.id.image_view);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added after the VideoView, so it draws on top and covers the video until it is hidden.
        addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // If play was already tapped, the still is hidden now that the player is ready;
                // otherwise play hides it later.
                if (playing) {
                    image.setVisibility(INVISIBLE);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playing = false;
                image.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Binds the view to a medium, stopping whatever it played before.
     */
    public void setMedia(Media media) {
        this.media = media;
        videoView.stopPlayback();
        videoSet = false;
        prepared = false;
        playing = false;
        image.setVisibility(VISIBLE);
    }

    public void togglePlayback() {
        if (playing) {
            pause(false);
        } else {
            play();
        }
    }

    private void play() {
        if (!videoSet) {
            videoView.setVideoURI(Uri.parse(MediaUtil.getFirstVideo(media).url));
            videoSet = true;
        }
        playing = true;
        if (prepared) {
            image.setVisibility(INVISIBLE);
        }
        videoView.start();
    }

    /**
     * @param showImage whether the still image covers the video again
     */
    public void pause(boolean showImage) {
        playing = false;
        videoView.pause();
        if (showImage) {
            image.setVisibility(VISIBLE);
        }
    }

    public ImageView getImage() {
        return image;
    }

    public void setImageBitmap(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }
}
