package com.syvefen.search;

import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.syvefen.R;
import com.syvefen.activity.BaseActivity;
import com.syvefen.adapter.TagListAdapter;
import com.syvefen.util.BusProvider;
import com.squareup.otto.Subscribe;

/**
 * Shows results that arrive as TagListHolder events and turns a tag click from the adapter into a
 * TagHolder event posted back on the bus for other subscribers.
 */
public class UserSearchFragment extends BaseSearchFragment
{
    private TagListAdapter adapter;

    @Override
    protected void setupViews(View contentView)
    {
        super.setupViews(contentView);
        adapter = new TagListAdapter(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Only a grid takes the tag_columns span count; when user_columns is 1 the list stays
        // linear and tag_columns is not used.
        if (layoutManager instanceof GridLayoutManager)
        {
            ((GridLayoutManager) layoutManager).setSpanCount(getResources().getInteger(R.integer.tag_columns));
        }
    }

    @Subscribe
    public void onSearchResult(BaseActivity.TagListHolder holder)
    {
        adapter.setTags(holder.tags);
    }

    @Subscribe
    public void onTagClick(TagListAdapter.TagItem item)
    {
        // The tag from the clicked item is passed on unchanged inside a new TagHolder.
        BusProvider.getBus().post(new BaseActivity.TagHolder(item.tag));
    }
}
