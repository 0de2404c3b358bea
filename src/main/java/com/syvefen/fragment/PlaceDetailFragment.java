/*
 * Shows one place as a static map with a marker, a collapsing toolbar titled with its name, and a
 * paged grid of its media. newInstance stores the place as JSON in the arguments, and onCreateView
 * decodes it before building the toolbar, map and grid. Each loadMedia call asks the API for one
 * page, passing the adapter's max id as the cursor. The results pass through showMedia, which
 * appends them to the adapter. Bus events can restore a cached grid or scroll it, and the MapView
 * receives lifecycle calls forwarded from the fragment.
 */
package com.syvefen.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.model.Location;
import api.model.Media;
import api.model.MediaResponse;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.adapter.MediaGridAdapter2;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;
import com.syvefen.cache.CacheEntry;
import com.syvefen.util.AppPreferences;
import com.syvefen.util.BusProvider;
import com.syvefen.util.EndlessScrollListener;
import com.syvefen.util.GridSpacingDecoration;
import com.syvefen.util.MediaFeed;
import com.syvefen.util.MiscUtils;
import com.syvefen.util.ThemeUtils;

import java.util.List;

/**
 * Implements MediaFeed by exposing its grid and the adapter's media list, and receives the map
 * through onMapReady.
 */
public class PlaceDetailFragment extends BaseFragment implements OnMapReadyCallback, MediaFeed {

    private RecyclerView recyclerView;
    private MediaGridAdapter2 adapter;
    private ProgressBar progressBar;

    private MapView mapView;
    /**
     * Null until onCreateView decodes it from the arguments; onMapReady checks for null before
     * using it.
     */
    private Location place;
    private CollapsingToolbarLayout collapsingToolbar;

    /**
     * The place travels as a Gson JSON string under "location", and onCreateView reads the same
     * key back, so the two must stay in step.
     */
    public static PlaceDetailFragment newInstance(Location place) {
        PlaceDetailFragment fragment = new PlaceDetailFragment();
        Bundle args = new Bundle();
        args.putString("location", new Gson().toJson(place));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_place_detail, container, false);

        // Decoded before setupMap requests the map, so the place is already set when onMapReady
        // runs.
        place = new Gson().fromJson(getArguments().getString("location"), Location.class);

        setupToolbar(view);
        setupMap(view);

        TextView title = (TextView) view.findViewById(R.id.title);
        if (title != null) {
            title.setText(place.name);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View statusBarBackground = view.findViewById(R.id.status_bar_background);
            if (statusBarBackground != null) {
                // The spacer view is given the status bar's height so it spans the area behind the
                // status bar.
                statusBarBackground.getLayoutParams().height = MiscUtils.getStatusBarHeight();
            }
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.grid);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        adapter = new MediaGridAdapter2(getActivity());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.user_detail_grid_columns));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The spacing decoration takes the same span count as the layout manager, so the gaps
        // follow the column count.
        recyclerView.addItemDecoration(new GridSpacingDecoration(layoutManager.getSpanCount()));
        recyclerView.setOnScrollListener(new EndlessScrollListener(layoutManager, new EndlessScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The max id holds the last response's nextMaxId. Once a response carries none,
                // the max id is null and scrolling stops asking for more pages.
                if (adapter.getMaxId() != null) {
                    loadMedia();
                }
            }
        }));

        // Uses the same key string that onLoadData compares against, so cache events with this key
        // refill this grid.
        adapter.cache.key = "locations_grid_cache";
        adapter.cache.location = place;
        loadMedia();

        return view;
    }

    public void loadMedia() {
        // The spinner shows only while the grid is empty; later pages are appended without it.
        if (adapter.getMedia().size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }

        ApiRequests.getLocationMedia(place.facebookPlacesId, adapter.getMaxId(), new ResultCallback<MediaResponse>() {
            @Override public void onResult(MediaResponse response) {
                // nextMaxId is stored before the items are shown, so the next onLoadMore request
                // continues from the right page.
                adapter.setMaxId(response.nextMaxId);
                showMedia(response.items);
            }

            @Override public void onError(ErrorType errorType) {
                // Passing null lets showMedia hide the spinner without adding anything.
                showMedia(null);
            }
        });
    }

    protected void showMedia(List<Media> media) {
        progressBar.setVisibility(View.GONE);
        // Stops after hiding the spinner when the fragment has no activity or no items came back.
        if (getActivity() == null || media == null) return;

        adapter.addMedia(media);
        // The grid is hidden when the adapter holds no items, for example when the first page
        // comes back empty.
        if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar(View root) {
        collapsingToolbar = (CollapsingToolbarLayout) root.findViewById(R.id.collapsing_toolbar_layout);

        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // In landscape on Lollipop and later, the toolbar is pushed down by the status bar height.
        if (isLandscape() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            params.topMargin = MiscUtils.getStatusBarHeight();
        }

        if (collapsingToolbar != null) {
            int statusColor;
            // A light theme uses fixed blue content and status-bar scrims, and the status-bar
            // scrim is set only on Lollipop and later. Other themes take the content scrim from
            // the toolbar background attribute.
            if (AppPreferences.isLightTheme(getActivity())) {
                statusColor = getResources().getColor(R.color.blue);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    collapsingToolbar.setStatusBarScrimColor(getResources().getColor(R.color.blue_dark));
                }
            } else {
                statusColor = ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.toolbarBackgroundColor);
            }
            collapsingToolbar.setContentScrimColor(statusColor);
        }
    }

    private void setupMap(View root) {
        mapView = (MapView) root.findViewById(R.id.mapview);
        // The MapView gets no saved state, so it starts fresh each time the view is created.
        mapView.onCreate(null);

        mapView.getMapAsync(this);
    }

    @Override
    public void onResume() {
        // MapView needs the fragment's resume, destroy and low-memory calls forwarded to it to
        // keep its state in step.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public List<Media> getMedia() {
        return adapter.getMedia();
    }

    @Override public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means bus events reach this fragment
        // only while it is started.
        BusProvider.getBus().register(this);
    }

    @Override public void onStop() {
        super.onStop();
        BusProvider.getBus().unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void onLoadData(CacheEntry event){
        // Cache events carrying other keys are ignored; a match restores both the paging cursor
        // and the items.
        if (event.key.equals("locations_grid_cache")) {
            adapter.setMaxId(event.maxId);
            showMedia(event.media);
        }
    }

    @com.squareup.otto.Subscribe
    public void onScrollEvent(MediumDetailActivity.PagePositionEvent event) {
        // Shifts the target by three, so page position 5 asks the grid to bring item 8 into view.
        recyclerView.scrollToPosition(event.getPosition() + 3);
    }

    @Override public void onMapReady(GoogleMap googleMap) {

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Turning off every gesture and the map toolbar leaves a fixed preview that the user
        // cannot pan or zoom.
        googleMap.getUiSettings().setAllGesturesEnabled(false);

        MapsInitializer.initialize(getActivity());

        if (place != null){
            LatLng position = new LatLng(place.lat, place.lng);
            if (collapsingToolbar != null) {
                collapsingToolbar.setTitle(place.name);
            }
            googleMap.addMarker(new MarkerOptions().position(position));
            // Centres on the marker at zoom level 14 with no animation.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14));
        }
    }
}
