/*
 * Shows liked media in the grid built by DiscoverFragment, reusing its adapter, toolbar and
 * showMedia path. After the parent builds the view, the adapter's cache key is set to the likes
 * key, which onLoadData matches to restore cached items and the next-page key. loadMedia requests
 * the page after the adapter's max id and stores the response's next key. On error it starts a
 * login when one is required and calls showMedia with null.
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
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;
import com.syvefen.cache.CacheEntry;
import com.syvefen.util.BusProvider;
import com.squareup.otto.Subscribe;

public class LikesFragment extends DiscoverFragment
{
	public static LikesFragment newInstance()
	{
		return new LikesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setToolbarTitle(R.string.likes);
		setupToolbar();
		// Set after the parent creates the adapter; onLoadData accepts only entries under this
		// same key.
		adapter.cache.key = "likes_grid_cache";
		return view;
	}

	@Override
	public void loadMedia()
	{
		super.loadMedia();
		ApiRequests.getLikedMedia(adapter.getMaxId(), new ResultCallback<MediaResponse>()
		{
			@Override
			public void onResult(MediaResponse mediaResponse)
			{
				showMedia(mediaResponse.items);
				adapter.setMaxId(mediaResponse.nextMaxId);
			}

			@Override
			public void onError(ErrorType errorType)
			{
				if (errorType == ErrorType.LOGIN_REQUIRED)
				{
					PrivateApi api = PrivateApi.with(getActivity());
					api.setLoggedInCallback(LikesFragment.this);
					api.login();
				}
				showMedia(null);
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		BusProvider.getBus().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		BusProvider.getBus().unregister(this);
	}

	@Subscribe
	public void onLoadData(CacheEntry cacheEntry)
	{
		if (cacheEntry.key.equals("likes_grid_cache"))
		{
			adapter.setMaxId(cacheEntry.maxId);
			showMedia(cacheEntry.media);
		}
	}

	@Subscribe
	public void onScrollEvent(MediumDetailActivity.PagePositionEvent event)
	{
		recyclerView.scrollToPosition(event.getPosition() + 3);
	}
}
