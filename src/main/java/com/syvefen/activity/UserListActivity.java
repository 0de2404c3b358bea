/*
 * Shows a paged list of users in one of three modes from the required "mode" int extra: 1 a user's
 * followers, 2 the accounts a user follows, 3 a post's likers. The user or post comes in as JSON
 * extras. loadList picks the request by mode; follower and following responses store nextMaxId in
 * cursor, and the endless scroll listener asks for the next page only while cursor is non-null,
 * sending it back with the same request. Likers come from a single request with no cursor, so that
 * list never pages.
 */
package com.syvefen.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import api.internal.Store;
import api.model.Media;
import api.model.User;
import api.model.UsersResponse;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.adapter.UserListAdapter;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ResultCallback;
import com.syvefen.util.BusProvider;
import com.syvefen.util.EndlessScrollListener;
import com.syvefen.util.MiscUtils;

public class UserListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private UserListAdapter adapter;
    private User user;
    private Media media;
    /**
     * 1 followers, 2 following, 3 likers; any other value loads nothing and sets no title.
     */
    private int mode;

    /**
     * Paging token from the last response; null before the first page and after the last one,
     * which stops further loads.
     */
    private String cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_list);

        // No default mode is accepted, so a missing extra fails at once.
        if (!getIntent().hasExtra("mode")) {
            throw new IllegalArgumentException("IntExtra mode is missing");
        }

        mode = getIntent().getIntExtra("mode", 0);

        if (getIntent().hasExtra("user")) {
            user = new Gson().fromJson(getIntent().getStringExtra("user"), User.class);
        }

        if (getIntent().hasExtra("medium")) {
            media = new Gson().fromJson(getIntent().getStringExtra("medium"), Media.class);
        }

        // The recycler view and layoutManager must exist before the first load and before the
        // scroll listener, which is built on layoutManager.
        setupRecyclerView();
        loadList();
        setupScrollListener();
    }

    private void setupScrollListener() {
        EndlessScrollListener listener = new EndlessScrollListener(layoutManager, new EndlessScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null cursor means there is no next page, or mode 3, so reaching the end does
                // nothing.
                if (cursor != null) {
                    loadList();
                }
            }
        });
        recyclerView.setOnScrollListener(listener);
    }

    private void setupRecyclerView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.user_list);

        int gridColumns = getResources().getInteger(R.integer.user_columns);
        // The column count comes from resources, so it can differ by configuration; more than one
        // column uses a grid.
        if (gridColumns > 1) {
            layoutManager = new GridLayoutManager(this, gridColumns) {
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state) {
                    // 300 px of extra layout space makes items beyond the visible area lay out
                    // ahead of scrolling; the linear manager below does the same.
                    return 300;
                }
            };
        } else {
            layoutManager = new LinearLayoutManager(this) {
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state) {
                    return 300;
                }
            };
        }

        adapter = new UserListAdapter(this);

        // Follow buttons appear only on follower and following lists.
        if (mode == 1 || mode == 2) {
            adapter.setShowFollowButton(true);
        }

        long userId = Store.with(this).getUserId();
        // On the signed-in user's own following list every entry is marked as followed; mode 2
        // reads user.pk here, so it needs the user extra.
        if (mode == 2 && userId == user.pk) {
            adapter.setMarkAsFollowing(true);
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void loadList() {
        switch (mode) {
            case 1:
                setTitle(MiscUtils.capitalize(getString(R.string.followers)));
                loadFollowers();
                break;
            case 2:
                setTitle(MiscUtils.capitalize(getString(R.string.following)));
                loadFollowing();
                break;
            case 3:
                setTitle(getString(R.string.likers));
                loadLikers();
                break;
        }
    }

    private void loadFollowers() {
        ApiRequests.getFollowers(user.pk, cursor, new ResultCallback.EmptyCallback<UsersResponse>() {
            @Override
            public void onResult(UsersResponse response) {
                // The cursor is updated before appending, and each page is added to the adapter
                // rather than replacing it.
                cursor = response.nextMaxId;
                adapter.addUsers(response.users);
            }
        });
    }

    private void loadFollowing() {
        ApiRequests.getFollowings(user.pk, cursor, new ResultCallback.EmptyCallback<UsersResponse>() {
            @Override
            public void onResult(UsersResponse response) {
                cursor = response.nextMaxId;
                adapter.addUsers(response.users);
            }
        });
    }

    private void loadLikers() {
        // No cursor is passed, so only the likers in this one response are shown.
        ApiRequests.getMediaLikers(media.id, new ResultCallback.EmptyCallback<UsersResponse>() {
            @Override
            public void onResult(UsersResponse response) {
                adapter.addUsers(response.users);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on the event bus only while in the foreground, and unregistered in onPause so
        // the calls stay paired.
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

}
