/*
 * Shows, and on tap changes, whether the logged-in user follows another user. setUser hides the
 * button for the logged-in user's own id. Otherwise it shows a friendship status already on the
 * User at once, or disables the button while getFriendship loads one. onClick sends an unfollow or
 * a follow and keeps the button disabled until the reply. Every reply writes the new status into
 * the User object itself and redraws only if the button still holds that same user, since setUser
 * may have rebound it meanwhile.
 */
package com.syvefen.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

import api.internal.Store;
import api.model.FriendshipStatus;
import api.model.User;

import com.syvefen.R;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;

/**
 * Shows whether the logged-in user follows a user (follow / following / requested) and follows or
 * unfollows on tap. A user without a friendship status gets it loaded first. Hidden on the
 * logged-in user.
 */
public class FollowButton extends AppCompatButton implements View.OnClickListener {
    /**
     * Told of each status that setUser fetches, even when the button has since moved on to another
     * user.
     */
    public interface FriendshipStatusListener {
        void onFriendshipStatusLoaded(FriendshipStatus friendshipStatus);
    }

    private User user;
    private FriendshipStatusListener friendshipStatusListener;

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setFriendshipStatusLoadedListener(FriendshipStatusListener listener) {
        this.friendshipStatusListener = listener;
    }

    public void setUser(final User user) {
        this.user = user;
        if (Store.with(getContext()).getUserId() == user.pk) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        if (user.friendshipStatus != null) {
            showStatus();
            return;
        }
        // Stays disabled until a status is known, so onClick never reads a null friendshipStatus.
        setEnabled(false);
        ApiRequests.getFriendship(user.pk, new ResultCallback<FriendshipStatus>() {
            @Override
            public void onResult(FriendshipStatus result) {
                user.friendshipStatus = result;
                // the button may show another user by now (recycled rows)
                if (FollowButton.this.user == user) {
                    showStatus();
                }
                if (friendshipStatusListener != null) {
                    friendshipStatusListener.onFriendshipStatusLoaded(result);
                }
            }

            @Override
            public void onError(ErrorType error) {
            }
        });
    }

    /**
     * Following users and pending requests are undone; anyone else is followed.
     */
    @Override
    public void onClick(View v) {
        // Captured now so that the reply updates the user that was tapped, even if the button is
        // rebound before the reply comes.
        final User clicked = user;
        FriendshipStatus status = clicked.friendshipStatus;
        ResultCallback<FriendshipStatus> callback = new ResultCallback<FriendshipStatus>() {
            @Override
            public void onResult(FriendshipStatus result) {
                clicked.friendshipStatus = result;
                if (user == clicked) {
                    showStatus();
                }
            }

            @Override
            public void onError(ErrorType error) {
                if (user == clicked) {
                    setEnabled(true);
                }
            }
        };
        setEnabled(false);
        // Example: a pending request (following false, outgoingRequest true) is withdrawn through
        // unfollowUser, and the button then shows whatever status the server returns.
        if (status.following || status.outgoingRequest) {
            ApiRequests.unfollowUser(clicked.pk, callback);
        } else {
            ApiRequests.followUser(clicked.pk, callback);
        }
    }

    private void showStatus() {
        FriendshipStatus status = user.friendshipStatus;
        if (status.following) {
            setText(R.string.following);
        } else if (status.outgoingRequest) {
            setText(R.string.requested);
        } else {
            setText(R.string.follow);
        }
        // Ends the disabled spell begun in setUser or onClick.
        setEnabled(true);
    }
}
