package com.syvefen.search;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvefen.R;
import com.syvefen.fragment.BaseFragment;
import com.syvefen.util.BusProvider;

/**
 * Serves as the base for search result screens. It inflates the shared search layout and lets
 * subclasses finish the view setup. It keeps the fragment on the app's event bus only while
 * resumed, so results posted on the bus reach a list that is on screen.
 */
public abstract class BaseSearchFragment extends BaseFragment
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_search, container, false);
        setupViews(contentView);
        setHasOptionsMenu(false);
        return contentView;
    }

    /**
     * Builds the layout manager without attaching it, so overrides must call super first and then
     * set it on recyclerView. A user_columns value of 2 gives a two-span grid, and 1 gives a plain
     * vertical list.
     */
    protected void setupViews(View contentView)
    {
        recyclerView = (RecyclerView) contentView.findViewById(R.id.fragment_search_results);
        int columns = getResources().getInteger(R.integer.user_columns);
        layoutManager = columns > 1 ? new GridLayoutManager(getActivity(), columns) : new LinearLayoutManager(getActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This call and the unregister in onPause bound the time in which the subclass's
        // @Subscribe methods receive events.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }
}
