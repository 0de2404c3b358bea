package com.syvefen.search;

import android.view.View;

import com.syvefen.activity.BaseActivity;
import com.syvefen.adapter.UserCardAdapter;
import com.syvefen.adapter.UserListAdapter;
import com.squareup.otto.Subscribe;

/**
 * Shows results that arrive on the bus as UserListHolder events in a card list, replacing the
 * adapter's users with each event.
 */
public class TagSearchFragment extends BaseSearchFragment
{
    private UserListAdapter adapter;

    @Override
    protected void setupViews(View contentView)
    {
        super.setupViews(contentView);
        adapter = new UserCardAdapter(getActivity());
        // Attaches the manager built by super.setupViews, which must therefore run first.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Subscribe
    public void onSearchResult(BaseActivity.UserListHolder holder)
    {
        adapter.setUsers(holder.users);
    }
}
