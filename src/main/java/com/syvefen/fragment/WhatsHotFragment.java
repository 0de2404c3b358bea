/*
 * Shows a grid of popular media using the parent fragment's grid and paging, under its own toolbar
 * title. Pages come from the popular-media request or from a cache entry posted on the bus. A
 * cache entry is used only if its key matches the one set on the adapter's cache, and the fragment
 * is registered on the bus only while started.
 */
package com.syvefen.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import api.PrivateApi;
import api.model.MediaResponse;

import com.syvefen.R;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.cache.CacheEntry;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;
import com.syvefen.util.BusProvider;

public class WhatsHotFragment extends DiscoverFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setToolbarTitle(R.string.whats_hot);
        setupToolbar();

        adapter.cache.key = "whatshot_grid_cache";

        return view;
    }

    @Override
    public void loadMedia() {
        super.loadMedia();

        ApiRequests.getPopularMedia(adapter.getMaxId(), new ResultCallback<MediaResponse>() {
            @Override
            public void onResult(MediaResponse response) {
                showMedia(response.items);
                // The paging cursor advances only when the page is non-empty and its last item has
                // a positive nextMaxId; otherwise the old cursor stays, so an empty page leaves it
                // unchanged.
                if (!response.items.isEmpty() && response.items.get(response.items.size() - 1).nextMaxId > 0) {
                    adapter.setMaxId(response.nextMaxId);
                }
            }

            @Override
            public void onError(ErrorType errorType) {
                // A login-required error starts a login with this fragment as the callback; every
                // error then passes null to showMedia.
                if (errorType == ErrorType.LOGIN_REQUIRED) {
                    PrivateApi api = PrivateApi.with(getActivity());
                    api.setLoggedInCallback(WhatsHotFragment.this);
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
        // Only entries under this fragment's cache key are applied; entries for other grids are
        // ignored.
        if (cacheEntry.key.equals("whatshot_grid_cache")) {
            adapter.setMaxId(cacheEntry.maxId);
            showMedia(cacheEntry.media);
        }
    }

    @com.squareup.otto.Subscribe
    public void onScrollEvent(MediumDetailActivity.PagePositionEvent event) {
        // Jumps three items beyond the position the detail screen reports; for example, 5 becomes
        // 8.
        recyclerView.scrollToPosition(event.getPosition() + 3);
    }
}
