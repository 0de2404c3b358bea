/*
 * Shows a grid of media with loading and empty states and exposes the grid and its media through
 * MediaFeed. The adapter is created in onCreateView, so getMedia returns null before that.
 * loadMedia only reveals the loading view while the adapter is empty, and showMedia later hides it
 * and either appends media or shows the empty view. onLoggedIn, the endless scroll listener and
 * view creation each go through loadMedia.
 */
package com.syvefen.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import api.PrivateApi;
import api.model.Media;

import com.syvefen.R;
import com.syvefen.adapter.MediaGridAdapter2;
import com.syvefen.event.BooleanEvent;
import com.syvefen.event.PauseEvent;
import com.syvefen.util.BusProvider;
import com.syvefen.util.EndlessScrollListener;
import com.syvefen.util.GridSpacingDecoration;
import com.syvefen.util.MediaFeed;
import com.syvefen.util.ThemeUtils;

import java.util.List;

public class DiscoverFragment extends BaseFragment implements PrivateApi.LoggedInCallback, MediaFeed {
    protected RecyclerView recyclerView;
    protected View loadingView;
    protected View emptyView;
    protected MediaGridAdapter2 adapter;

    public DiscoverFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);
        // The window background is set from the theme's windowBackground attribute, used as a
        // color.
        getActivity().getWindow().getDecorView().setBackgroundColor(ThemeUtils.
                resolveThemeAttribute(getActivity(), android.R.attr.windowBackground));
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // This fragment does not call setupToolbar, so it wires its own navigation click that
        // posts a PauseEvent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getBus().post(new PauseEvent());
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.grid);
        emptyView = view.findViewById(R.id.empty);
        loadingView = view.findViewById(R.id.loading);
        adapter = new MediaGridAdapter2(getActivity());
        // Column count is read from an integer resource, and the spacing decoration is given the
        // same span count.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.photo_grid_columns));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingDecoration(layoutManager.getSpanCount()));
        recyclerView.setOnScrollListener(new EndlessScrollListener(
                layoutManager, new EndlessScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Loading more only re-runs loadMedia, and only once the adapter has a
                // max id.
                if (adapter.getMaxId() != null) {
                    loadMedia();
                }
            }
        }));
        loadMedia();
        return view;
    }

    @Override
    public void onLoggedIn() {
        loadMedia();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts a BooleanEvent carrying false on the app bus.
        BusProvider.getBus().post(new BooleanEvent(false));
    }


    protected void loadMedia() {
        if (adapter.getMedia().size() == 0) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }


    protected void showMedia(List<Media> media) {
        // A detached fragment touches no views.
        if (getActivity() == null) return;
        loadingView.setVisibility(View.GONE);
        // Null media still hides the loading view but changes nothing else.
        if (media == null) return;
        // An empty result hides the grid and shows the empty view; 12 items, for example, instead
        // show the grid and are appended to what the adapter already holds.
        if (media.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.addMedia(media);
        }
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public List<Media> getMedia() {
        return adapter != null ? adapter.getMedia() : null;
    }
}
