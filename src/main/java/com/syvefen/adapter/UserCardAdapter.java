/*
 * Reuses the user list binding with the follow button hidden, and makes the whole card, not only
 * the clickable area, open the profile with a transition from the avatar.
 */
package com.syvefen.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import api.model.User;

import com.syvefen.activity.ProfileActivity;

public class UserCardAdapter extends UserListAdapter {

	public UserCardAdapter(FragmentActivity activity) {
		super(activity);
		setShowFollowButton(false);
	}

	@Override public void onBindViewHolder(final UserViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		final User user = getUser(position);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				ProfileActivity.startWithTransition(activity, user, holder.image);
			}
		});
	}
}
