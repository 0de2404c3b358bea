/*
 * Shows a list of stories through FragmentActivityFollowingBinding. A new view fetches stories
 * with ApiRequests.getNews, while a recreated one restores them from the saved state as JSON;
 * swipe-to-refresh fetches again. The stories field holds the last result and is shared by the
 * load callback and onSaveInstanceState. Taps on users and media open profile and detail screens.
 */
package com.syvefen.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import api.model.Media;
import api.model.Story;
import api.model.User;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.activity.ProfileActivity;
import com.syvefen.adapter.StoryAdapter;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;
import com.syvefen.databinding.FragmentActivityFollowingBinding;
import com.syvefen.util.ThemeUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FollowingFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        StoryAdapter.StoryListener {

    private List<Story> stories;
    private FragmentActivityFollowingBinding binding;
    private StoryAdapter adapter;

    public static FollowingFragment newInstance() {
        return new FollowingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paints the window background with the theme's feedBackgroundColor attribute.
        getActivity().getWindow().getDecorView().setBackgroundColor(
                ThemeUtils.resolveThemeAttribute(getContext(), R.attr.feedBackgroundColor));
        View view = inflater.inflate(R.layout.fragment_activity_following, container, false);
        binding = android.databinding.DataBindingUtil.bind(view);
        binding.swipeRefresh.setOnRefreshListener(this);
        binding.swipeRefresh.setColorSchemeResources(R.color.blue);
        // Starts with an empty list; stories arrive later from the saved state or the network.
        adapter = new StoryAdapter(Collections.<Story>emptyList(), this);
        binding.recyclerView.setAdapter(adapter);
        // toolbar must be set before setupToolbar, which uses it without a null check.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setupToolbar();
        setToolbarTitle(R.string.activity);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restoring skips the network call; the saved JSON array becomes a fixed-size list from
        // Arrays.asList.
        if (savedInstanceState != null && savedInstanceState.getString("stories") != null) {
            stories = Arrays.asList(new Gson().fromJson(savedInstanceState.getString("stories"),
                    Story[].class));
            adapter.setStories(stories);
        } else {
            setLoading(true);
            loadStories();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the binding along with the view hierarchy.
        binding.unbind();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until a load or restore has set stories, so a fragment recreated from
        // such a state loads from the network again.
        if (stories != null) {
            outState.putString("stories", new Gson().toJson(stories));
        }
    }

    @Override
    public void onUserImageClick(User user, View transitionView) {
        ProfileActivity.startWithTransition(getActivity(), user, transitionView);
    }

    @Override
    public void onUserClick(User user) {
        ProfileActivity.start(getContext(), user);
    }

    @Override
    public void onMediaClick(Media media, View transitionView) {
        MediumDetailActivity.startWithTransition(getActivity(), media, transitionView);
    }

    private void loadStories() {
        ApiRequests.getNews(new ResultCallback<List<Story>>() {
            @Override
            public void onResult(List<Story> stories) {
                // The callback can arrive after the fragment is detached; its views are then left
                // alone.
                if (!isAdded()) return;
                FollowingFragment.this.stories = stories;
                adapter.setStories(stories);
                setLoading(false);
            }

            @Override
            public void onError(ErrorType error) {
                if (!isAdded()) return;
                // On error the current stories stay and only the loading state ends.
                setLoading(false);
            }
        });
    }

    private void setLoading(boolean loading) {
        if (loading) {
            // While loading, swipe refresh is disabled so a second fetch cannot start from a pull.
            binding.loadingBar.setVisibility(View.VISIBLE);
            binding.swipeRefresh.setEnabled(false);
        } else {
            binding.loadingBar.setVisibility(View.GONE);
            // setRefreshing(false) also stops the spinner a pull started, since onRefresh does not
            // call setLoading(true).
            binding.swipeRefresh.setRefreshing(false);
            binding.swipeRefresh.setEnabled(true);
        }
    }

    @Override
    public void onRefresh() {
        // Fetches again without the loading bar; the swipe layout shows its own spinner.
        loadStories();
    }
}
