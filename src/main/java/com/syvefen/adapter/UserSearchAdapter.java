/*
 * Reuses UserAdapter's row binding for search results but hides the follow controls and makes the
 * whole row open the user's profile.
 */
package com.syvefen.adapter;

import android.app.Activity;
import android.view.View;

import com.syvefen.activity.ProfileActivity;
import com.syvefen.model.User;

/**
 * Adapter for the list of users shown during search
 */
public class UserSearchAdapter extends UserAdapter {

    public UserSearchAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public void onBindViewHolder(final UserViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        final User user = getItem(position);

        // This runs after the parent bind, so it overrides the visibility set for the viewer's own
        // row. The relationship request still runs, but its buttons stay hidden.
        viewHolder.followButtons.setVisibility(View.GONE);

        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity.start(mActivity, user, viewHolder.profileImage);
            }
        });
    }
}
