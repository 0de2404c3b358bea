/*
 * Looks up the views of one feed card once, when the row is created, so the adapter can bind a
 * medium through these fields instead of searching the view tree on every bind. It also builds a
 * popup menu anchored on the share view and inflated from feed_item. Tapping share only shows that
 * menu.
 */
package com.syvefen.view;

import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.syvefen.R;

/**
 * A feed card from item_feed with view_image in its stub. The share button opens the popup menu;
 * the adapter sets what its items do.
 */
public class ImageViewHolder extends FeedViewHolder {
    public CardView card;
    public View header;
    public ProfileImageView profileImage;
    public TextView username;
    public TextView location;
    public View noLocationSpacer;
    public View likeOverlay;
    public ViewGroup userTags;
    public TextView caption;
    public TextView likes;
    public TextView comments;
    public TextView time;
    public ViewGroup commentsContainer;
    public View repostButton;
    public PopupMenu popupMenu;

    public ImageViewHolder(View v) {
        super(v);
        card = (CardView) v.findViewById(R.id.card_view);
        header = v.findViewById(R.id.user_container);
        profileImage = (ProfileImageView) v.findViewById(R.id.feed_item_profile_image);
        username = (TextView) v.findViewById(R.id.feed_item_user_name);
        location = (TextView) v.findViewById(R.id.feed_item_location);
        noLocationSpacer = v.findViewById(R.id.no_location_spacer);
        likeOverlay = v.findViewById(R.id.double_tap_to_like_indicator);
        userTags = (ViewGroup) v.findViewById(R.id.users_in_photo);
        caption = (TextView) v.findViewById(R.id.feed_item_caption);
        likes = (TextView) v.findViewById(R.id.feed_item_like);
        comments = (TextView) v.findViewById(R.id.feed_item_comment);
        time = (TextView) v.findViewById(R.id.feed_item_time);
        commentsContainer = (ViewGroup) v.findViewById(R.id.feed_view_flipper_stub);
        repostButton = v.findViewById(R.id.feed_item_repost);

        View share = v.findViewById(R.id.feed_item_share);
        // Built once per holder and kept in a field, so the adapter can set the item listener on
        // each bind while the share click always shows this same instance.
        popupMenu = new PopupMenu(v.getContext(), share);
        popupMenu.inflate(R.menu.feed_item);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu.show();
            }
        });
    }
}
