package com.syvefen.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import api.model.Tag;
import api.model.User;

import com.squareup.otto.Subscribe;
import com.syvefen.R;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ResultCallback;
import com.syvefen.search.TagSearchFragment;
import com.syvefen.search.UserSearchFragment;
import com.syvefen.util.BusProvider;

import java.util.List;

/**
 * Searches users and tags for the typed query. Both result lists sit in tabs and get the results
 * over the bus; a tapped tag opens its feed, a tapped user opens the profile.
 */
public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The search field takes the title's place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ViewPager pager = (ViewPager) findViewById(R.id.fragment_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The names are swapped: TagSearchFragment lists users, UserSearchFragment tags.
                return position == 0 ? new TagSearchFragment() : new UserSearchFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.search_users : R.string.search_tags);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        EditText input = (EditText) findViewById(R.id.search_input);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString());
                return true;
            }
        });
    }

    /**
     * Results go out as holders; the result fragments listen only while resumed.
     */
    private void search(String query) {
        if (TextUtils.isEmpty(query)) return;

        ApiRequests.searchUsers(query, new ResultCallback.EmptyCallback<List<User>>() {
            @Override
            public void onResult(List<User> users) {
                BusProvider.getBus().post(new UserListHolder(users));
            }
        });
        ApiRequests.searchTags(query, new ResultCallback.EmptyCallback<List<Tag>>() {
            @Override
            public void onResult(List<Tag> tags) {
                BusProvider.getBus().post(new TagListHolder(tags));
            }
        });
    }

    @Subscribe
    public void onTagSelected(TagHolder holder) {
        openTag(holder.tag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button is the only item.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The screen below is resumed by now, so its subscriber gets this.
        if (isFinishing()) {
            BusProvider.getBus().post(new CloseSearchFragmentEvent());
        }
        super.onDestroy();
    }

    /**
     * Posted when the search closes.
     */
    public static class CloseSearchFragmentEvent {
    }
}
