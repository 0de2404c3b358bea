/*
 * Shows a media grid for one tag, reusing the grid, adapter and paging of its parent fragment. The
 * tag travels as JSON in the arguments and is decoded at view creation. Its name is used both for
 * the page request and as the cache cursor. Media comes either from a paged tag-media request or
 * from a cache entry posted on the bus, and the fragment is registered on the bus only while
 * started.
 */
package com.syvefen.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import api.PrivateApi;
import api.model.MediaResponse;
import api.model.Tag;

import com.google.gson.Gson;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.cache.CacheEntry;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;
import com.syvefen.util.BusProvider;

public class TagFragment extends DiscoverFragment {

    private Tag tag;

    public static TagFragment newInstance(Tag tag) {
        TagFragment fragment = new TagFragment();

        Bundle args = new Bundle();
        Gson gson = new Gson();
        // Serializing with Gson lets the whole Tag object be kept in the argument Bundle, which is
        // restored when the fragment is recreated.
        args.putString("tag", gson.toJson(tag));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tag is decoded on each view creation; it must be set before tag.name is read below
        // and in loadMedia.
        loadTag();

        View view = super.onCreateView(inflater, container, savedInstanceState);

        adapter.cache.key = "tag_grid_cache";
        adapter.cache.cursor = tag.name;

        toolbar.setVisibility(View.GONE);

        return view;
    }

    private void loadTag() {
        Gson gson = new Gson();
        tag = gson.fromJson(getArguments().getString("tag"), Tag.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle("#" + tag.name);
    }

    @Override
    public void loadMedia() {
        super.loadMedia();

        // Reads the paging cursor before the request; after a result, the response's nextMaxId
        // becomes the cursor for the next page.
        final String cursor = adapter.getMaxId();
        ApiRequests.getTagMedia(tag.name, cursor, new ResultCallback<MediaResponse>() {
            @Override
            public void onResult(MediaResponse response) {
                showMedia(response.items);
                adapter.setMaxId(response.nextMaxId);
            }

            @Override
            public void onError(ErrorType errorType) {
                // A login-required error starts a login with this fragment as the logged-in
                // callback; showMedia(null) runs for every error, login or not.
                if (errorType == ErrorType.LOGIN_REQUIRED) {
                    PrivateApi api = PrivateApi.with(getActivity());
                    api.setLoggedInCallback(TagFragment.this);
                    api.login();
                }

                showMedia(null);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getBus().unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void onLoadData(CacheEntry cacheEntry) {
        // Every cache entry posted on the bus reaches this subscriber, so only entries with this
        // fragment's key are applied.
        if (cacheEntry.key.equals("tag_grid_cache")) {
            adapter.setMaxId(cacheEntry.maxId);
            showMedia(cacheEntry.media);
        }
    }

    @com.squareup.otto.Subscribe
    public void onScrollEvent(MediumDetailActivity.PagePositionEvent event) {
        // Scrolls to three items past the position the detail screen reports; for example,
        // position 10 scrolls to item 13.
        recyclerView.scrollToPosition(event.getPosition() + 3);
    }
}
