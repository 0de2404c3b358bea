/*
 * Loads an avatar URL into the view with Glide. While it loads, the view shows the placeholder
 * resolved from the theme's profileImagePlaceholder attribute, and the bitmap is cropped to a
 * circle by CircleTransformation.
 */
package com.syvefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.syvefen.R;
import com.syvefen.transform.CircleTransformation;
import com.syvefen.util.ThemeUtils;

/**
 * A user's avatar, loaded round.
 */
public class ProfileImageView extends ImageView {
    public ProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        Glide.with(getContext())
                .load(url)
                .placeholder(ThemeUtils.resolveThemeAttributeResId(getContext(), R.attr.profileImagePlaceholder))
                .bitmapTransform(new CircleTransformation(getContext()))
                .into(this);
    }
}
