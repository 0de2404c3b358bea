/*
 * Exposes a feed's media items together with the RecyclerView displaying them.
 */
package com.syvefen.util;

import android.support.v7.widget.RecyclerView;

import api.model.Media;

import java.util.List;

public interface MediaFeed {
    List<Media> getMedia();

    RecyclerView getRecyclerView();
}
