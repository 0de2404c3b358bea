/*
 * Holds direct references to the child views of one image feed card, so a RecyclerView adapter can
 * bind data without repeated lookups. The constructor resolves each view once by id from the item
 * root, and callers then read and write the public fields.
 */
package com.syvefen.view;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvefen.R;

public class FeedItemImageViewHolder extends RecyclerView.ViewHolder {
    public CardView cardView;
    /**
     * Not assigned by the constructor, so it reads 0 until a caller sets it.
     */
    public int position;
    public View userContainer;
    public TextView profileName;
    public ImageView profileImage;
    public TextView location;
    public ImageView media;
    public TextView like;
    public TextView comment;
    public ImageView share;
    public ImageView repost;
    public TextView time;
    public TextView caption;
    public RelativeLayout commentViewFlipperContainer;

    public View commentRoot;
    public TextView comment_user;
    public TextView comment_text;
    public ImageView comment_thumb;

    /**
     * Each lookup searches v's hierarchy; an id missing from it leaves that field null, while a
     * view of another class throws ClassCastException here.
     */
    public FeedItemImageViewHolder(View v) {
        super(v);
        cardView = (CardView) v.findViewById(R.id.card_view);
        userContainer = v.findViewById(R.id.user_container);
        profileName = (TextView) v.findViewById(R.id.feed_item_user_name);
        profileImage = (ImageView) v.findViewById(R.id.feed_item_profile_image);
        location = (TextView) v.findViewById(R.id.feed_item_location);
        media = (ImageView) v.findViewById(R.id.image_view);
        like = (TextView) v.findViewById(R.id.feed_item_like);
        comment = (TextView) v.findViewById(R.id.feed_item_comment);
        share = (ImageView) v.findViewById(R.id.feed_item_share);
        repost = (ImageView) v.findViewById(R.id.feed_item_repost);
        time = (TextView) v.findViewById(R.id.feed_item_time);
        caption = (TextView) v.findViewById(R.id.feed_item_caption);
        commentViewFlipperContainer = (RelativeLayout) v.findViewById(R.id.feed_view_flipper_stub);

        // These four fields come from the same item view as the card fields, so they point into
        // one inline comment row within this card.
        comment_user = (TextView) v.findViewById(R.id.username);
        comment_text = (TextView) v.findViewById(R.id.text);
        comment_thumb = (ImageView) v.findViewById(R.id.profile_image);
        commentRoot = v.findViewById(R.id.comment_item_root);
    }
}
