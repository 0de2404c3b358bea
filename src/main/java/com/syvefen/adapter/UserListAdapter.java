/*
 * Binds users to rows showing username, optional full name, avatar and an optional follow button;
 * tapping the row's clickable area opens ProfileActivity with a transition from the avatar.
 * addUsers appends and setUsers replaces, and both refresh the whole list. The two flags are read
 * only at bind time, so they must be set before rows bind or be followed by a refresh.
 */
package com.syvefen.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import api.model.FriendshipStatus;
import api.model.User;

import com.syvefen.R;
import com.syvefen.activity.ProfileActivity;
import com.syvefen.view.FollowButton;
import com.syvefen.view.ProfileImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for loading users
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {

	/**
	 * Starts as the adapter's own list; setUsers swaps in the caller's list by reference, so later
	 * addUsers calls append into that list.
	 */
	private List<User> users;

	/**
	 * Protected so subclasses can launch screens from their own listeners.
	 */
	protected FragmentActivity activity;

	private boolean showFollowButton;

	/**
	 * When true together with showFollowButton, every bound user is marked as followed before the
	 * button reads it.
	 */
	private boolean markAsFollowing;

	public UserListAdapter(FragmentActivity activity) {
		this.users = new ArrayList<>();
		this.activity = activity;
	}

	public void addUsers(List<User> users) {
		this.users.addAll(users);
		// Rebinds every row, not only the appended tail.
		notifyDataSetChanged();
	}

	public void setUsers(List<User> users) {
		if (users == null) {
			this.users = new ArrayList<>();
		} else {
			this.users = users;
		}
		notifyDataSetChanged();
	}

	@Override public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
		return new UserViewHolder(view);
	}

	public User getUser(int position) {
		return users.get(position);
	}

	@Override public void onBindViewHolder(final UserViewHolder holder, int position) {
		final User user = users.get(position);
		holder.username.setText(user.username);
		holder.fullName.setText(user.fullName);
		// The full-name line is hidden for null or empty names.
		holder.fullName.setVisibility(TextUtils.isEmpty(user.fullName) ? View.GONE : View.VISIBLE);
		holder.image.setImageUrl(user.profilePicUrl);

		holder.clickable.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				ProfileActivity.startWithTransition(activity, user, holder.image);
			}
		});

		if (showFollowButton) {
			if (markAsFollowing) {
				// Replaces the user's friendshipStatus object itself, so the change stays on the
				// User instance beyond this row.
				FriendshipStatus friendshipStatus = new FriendshipStatus();
				friendshipStatus.following = true;
				user.friendshipStatus = friendshipStatus;
			}
			holder.followButton.setUser(user);
		} else {
			// With the button off, setUser is never called.
			holder.followButton.setVisibility(View.GONE);
		}
	}

	public void setShowFollowButton(boolean showFollowButton) {
		this.showFollowButton = showFollowButton;
	}

	public void setMarkAsFollowing(boolean markAsFollowing) {
		this.markAsFollowing = markAsFollowing;
	}

	@Override public long getItemId(int position) {
		return 0;
	}

	@Override public int getItemCount() {
		return users.size();
	}

	/**
	 * Looks up every row subview once when the holder is created.
	 */
	static class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView username;

		TextView fullName;

		ProfileImageView image;

		ViewGroup clickable;

		View itemView;

		FollowButton followButton;

		TextView distance;

		public UserViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			username = (TextView) itemView.findViewById(R.id.user_item_user_name);
			fullName = (TextView) itemView.findViewById(R.id.user_item_full_name);
			image = (ProfileImageView) itemView.findViewById(R.id.user_item_profile_image);
			followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
			clickable = (ViewGroup) itemView.findViewById(R.id.user_item_clickable);
			distance = (TextView) itemView.findViewById(R.id.user_item_distance);
		}

		@Override public void onClick(View v) {
		}
	}
}
