/*
 * Binds a list of users to RecyclerView rows that show a name, an optional full name, a round
 * avatar and follow controls, and it opens a profile when the user area is tapped. Each bind
 * requests the viewer's relationship to that user and caches the answer in mRelationships by
 * position. updateRelationshipButtons turns a status into exactly one visible button. Taps go
 * through changeRelationship, which updates the buttons at once, sends the change, and then
 * applies the server's answer or falls back to the cached one. Every callback first compares the
 * row's tag with its user id, so a recycled row now showing another user is left alone.
 */
package com.syvefen.adapter;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvefen.R;
import com.syvefen.activity.ProfileActivity;
import com.syvefen.api.APIService;
import com.syvefen.api.ServiceCallback;
import com.syvefen.fragment.dialog.UnfollowFragment;
import com.syvefen.model.Relationship;
import com.syvefen.model.ServiceResponse;
import com.syvefen.model.User;
import com.syvefen.transformation.RoundTransformation;
import com.syvefen.util.RoundOutlineProvider;
import com.syvefen.util.Settings;
import com.syvefen.util.Store;
import com.syvefen.util.ThemeUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

    protected Activity mActivity;

    /**
     * Row order here is the adapter position used as the key in mRelationships.
     */
    private List<User> mItems = new ArrayList<User>();

    /**
     * Keyed by adapter position, not by user id. Entries are written only by the relationship
     * callbacks and are removed when setItems replaces the list.
     */
    private HashMap<Integer, Relationship> mRelationships = new HashMap<Integer, Relationship>();

    private Transformation mTransformation;

    private final int mProfileImagePlaceholderResource;

    /**
     * The placeholder drawable is resolved from the activity theme once, so every row uses the
     * same resource id.
     */
    public UserAdapter(Activity activity) {
        super();
        mActivity = activity;
        mTransformation = new RoundTransformation(activity);
        mProfileImagePlaceholderResource = ThemeUtils.getThemeResource(activity, R.attr.profileImagePlaceholder);
    }

    /**
     * Appends without clearing mRelationships, because the positions of existing rows do not
     * change and their cached statuses still match.
     */
    public void addItems(List<User> items) {
        mItems.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later addItems calls also grow
     * that list. A null list becomes an empty one.
     */
    public void setItems(List<User> items) {
        if (items == null) {
            mItems = new ArrayList<User>();
        } else {
            mItems = items;
        }
        mRelationships.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_user, viewGroup, false);
        return new UserViewHolder(view);
    }

    public User getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public void onBindViewHolder(final UserViewHolder viewHolder, final int position) {
        final User user = mItems.get(position);
        // The user id stored as the tag lets the asynchronous callbacks below tell whether this
        // holder still shows the same user after recycling.
        viewHolder.root.setTag(user.id);
        viewHolder.username.setText(user.username);
        viewHolder.fullname.setText(user.full_name);
        // A null or empty full name hides the view, so the username line is not followed by a
        // blank gap.
        viewHolder.fullname.setVisibility(TextUtils.isEmpty(user.full_name) ? View.GONE : View.VISIBLE);
        // Outline providers exist only from Lollipop on, and older versions skip the round
        // outline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.profileImage.setOutlineProvider(new RoundOutlineProvider());
        }
        Picasso.with(mActivity)
                .load(user.profile_picture)
                .fit()
                .placeholder(mProfileImagePlaceholderResource)
                .transform(mTransformation)
                .into(viewHolder.profileImage);

        // Issues one request per bind, including rebinds of the same row. The result is cached
        // under this position and applied to this holder if it still shows this user. On failure
        // the buttons stay as they are.
        APIService.getInstance(mActivity)
                .getService()
                .relationship(user.id, new Callback<ServiceResponse<Relationship>>() {

                    @Override
                    public void success(ServiceResponse<Relationship> relationResponse, Response response) {
                        // A null data value is stored too and replaces any earlier status for this
                        // position. The check at bind time treats that as no status.
                        mRelationships.put(position, relationResponse.data);
                        if (relationResponse.data != null && user.id.equals(viewHolder.root.getTag())) {
                            updateRelationshipButtons(viewHolder, relationResponse.data.getStatus());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });

        viewHolder.followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRelationship(viewHolder, "follow", position);
            }
        });

        viewHolder.followingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Following opens a confirmation dialog, and the unfollow runs only from its
                // callback.
                UnfollowFragment unfollowFragment = UnfollowFragment.newInstance(user);
                unfollowFragment.setCallback(new UnfollowFragment.Callback() {
                    @Override
                    public void onUnfollow() {
                        changeRelationship(viewHolder, "unfollow", position);
                    }
                });

                unfollowFragment.show(mActivity.getFragmentManager(), "dialog");
            }
        });

        viewHolder.requestedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pending request is withdrawn with the same unfollow call, but without the
                // dialog.
                changeRelationship(viewHolder, "unfollow", position);
            }
        });

        if (Settings.isDarkTheme(mActivity)) {
            viewHolder.followingBtn.setBackgroundResource(R.drawable.btn_outline_grey);
            viewHolder.requestedBtn.setBackgroundResource(R.drawable.btn_outline_grey);
        }

        viewHolder.userClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity.start(mActivity, user, viewHolder.profileImage);
            }
        });

        // A status cached from an earlier bind is applied at once, so a rebound row does not wait
        // for the request above. That request may overwrite it later.
        if (mRelationships.get(position) != null) {
            updateRelationshipButtons(viewHolder, mRelationships.get(position).getStatus());
        }
        // The viewer's own row hides all follow buttons. For example, if the current account id
        // equals user.id, followButtons is GONE whatever status arrives.
        String currentAccountId = Store.getCurrentAccount(mActivity).user.id;
        if (currentAccountId.equals(user.id)) {
            viewHolder.followButtons.setVisibility(View.GONE);
        } else {
            viewHolder.followButtons.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Only FOLLOWS, REQUESTED and NONE change the buttons, and each leaves exactly one of the
     * three visible.
     */
    private void updateRelationshipButtons(UserViewHolder viewHolder, Relationship.Status status) {
        switch (status) {
            case FOLLOWS: {
                viewHolder.followBtn.setVisibility(View.GONE);
                viewHolder.followingBtn.setVisibility(View.VISIBLE);
                viewHolder.requestedBtn.setVisibility(View.GONE);
                break;
            }
            case REQUESTED: {
                viewHolder.followBtn.setVisibility(View.GONE);
                viewHolder.followingBtn.setVisibility(View.GONE);
                viewHolder.requestedBtn.setVisibility(View.VISIBLE);
                break;
            }
            case NONE: {
                viewHolder.followBtn.setVisibility(View.VISIBLE);
                viewHolder.followingBtn.setVisibility(View.GONE);
                viewHolder.requestedBtn.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * The buttons change before the request: "follow" shows FOLLOWS and any other relation shows
     * NONE. userId is captured now so the callbacks can match it against the holder's tag later.
     */
    private void changeRelationship(final UserViewHolder viewHolder, String relation, final int position) {
        final String userId = mItems.get(position).id;
        if (relation.equals("follow")) {
            updateRelationshipButtons(viewHolder, Relationship.Status.FOLLOWS);
        } else {
            updateRelationshipButtons(viewHolder, Relationship.Status.NONE);
        }

        APIService.getInstance(mActivity)
                .getService()
                .changeRelationship(mItems.get(position).id, relation, new ServiceCallback<ServiceResponse<Relationship>>(mActivity) {
                    @Override
                    public void success(ServiceResponse<Relationship> relationshipServiceResponse, Response response) {
                        // The server's status replaces the guess, so a follow that comes back as
                        // REQUESTED shows the requested button.
                        mRelationships.put(position, relationshipServiceResponse.data);
                        if (relationshipServiceResponse.data != null && userId.equals(viewHolder.root.getTag())) {
                            updateRelationshipButtons(viewHolder, relationshipServiceResponse.data.getStatus());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        // This code will be used if call fail, so we will return previous values
                        if (mRelationships.get(position) != null && userId.equals(viewHolder.root.getTag())) {
                            updateRelationshipButtons(viewHolder, mRelationships.get(position).getStatus());
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Looks up the row's views once, so binds reuse the references instead of searching the layout
     * again.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View root;

        TextView username;
        TextView fullname;
        ImageView profileImage;
        Button followBtn;
        Button followingBtn;
        Button requestedBtn;
        ViewGroup userClickable;
        FrameLayout followButtons;

        public UserViewHolder(View v) {
            super(v);
            root = v;
            username = (TextView) v.findViewById(R.id.user_item_name);
            fullname = (TextView) v.findViewById(R.id.user_item_full_name);
            profileImage = (ImageView) v.findViewById(R.id.user_item_profile_image);
            followBtn = (Button) v.findViewById(R.id.user_item_follow_btn);
            followingBtn = (Button) v.findViewById(R.id.user_item_following_btn);
            requestedBtn = (Button) v.findViewById(R.id.user_item_requested_btn);
            userClickable = (ViewGroup) v.findViewById(R.id.user_item_clickable);
            followButtons = (FrameLayout) v.findViewById(R.id.user_item_follow_buttons);
        }

        @Override
        public void onClick(View v) {

        }
    }

}
