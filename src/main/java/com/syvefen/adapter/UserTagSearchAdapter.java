/*
 * Feeds a suggestion dropdown in which the Filter calls PrivateApi synchronously, searching users
 * when the input starts with "@" and tags when it starts with "#". Results are built off the UI
 * thread and then swapped into the shared items list in publishResults. Users and tags share one
 * list of Object and are told apart by instanceof, which picks one of two row layouts.
 * convertResultToString puts the prefix back, so a chosen suggestion becomes "@name" or "#name".
 */
package com.syvefen.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import api.PrivateApi;
import api.model.Tag;
import api.model.TagsResponse;
import api.model.User;
import api.model.UsersResponse;

import com.syvefen.R;
import com.syvefen.view.ProfileImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit2.Response;

/**
 * Suggestion adapter that searches users for "@" queries and tags for "#" queries.
 */
public class UserTagSearchAdapter extends BaseAdapter implements Filterable {

	/**
	 * Mixes User and Tag objects; only publishResults writes to it.
	 */
	private List<Object> items;

	protected Activity activity;

	public UserTagSearchAdapter(Activity activity) {
		this.items = new ArrayList<>();
		this.activity = activity;
	}

	@Override public Filter getFilter() {
		return filter;
	}

	/**
	 * One instance serves every query; Filter runs performFiltering on a worker thread and
	 * publishResults on the UI thread.
	 */
	private Filter filter = new Filter() {
		@Override public CharSequence convertResultToString(Object resultValue) {
			if (resultValue instanceof User) {
				return "@" + ((User) resultValue).username;
			}
			if (resultValue instanceof Tag) {
				return "#" + ((Tag) resultValue).name;
			}
			// Any other item type yields null.
			return null;
		}

		@Override protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			// A null constraint leaves count at 0, so publishResults just clears the list.
			if (constraint != null) {
				// A local list shadows the field, so the worker thread never touches the adapter's
				// data.
				ArrayList<Object> items = new ArrayList<>();
				try {
					// The whole query is sent lowercased with its prefix; e.g. "@Ann" is searched
					// as "@ann". Input with neither prefix gives an empty list.
					if (constraint.toString().startsWith("@")) {
						Response<UsersResponse> response = PrivateApi.with(activity).getService()
								.searchUsers(constraint.toString().toLowerCase(), null)
								.execute();
						// A failed or bodiless response adds no items.
						if (response.isSuccessful() && response.body() != null) {
							for (User user : response.body().users) {
								items.add(user);
							}
						}
					} else if (constraint.toString().startsWith("#")) {
						Response<TagsResponse> response = PrivateApi.with(activity).getService()
								.searchTags(constraint.toString().toLowerCase(), null)
								.execute();
						if (response.isSuccessful() && response.body() != null) {
							for (Tag tag : response.body().results) {
								items.add(tag);
							}
						}
					}
				} catch (IOException e) {
					// A network failure is logged and yields an empty result.
					e.printStackTrace();
				}
				filterResults.values = items;
				filterResults.count = items.size();
			}
			return filterResults;
		}

		@Override protected void publishResults(CharSequence constraint, FilterResults results) {
			// Cleared first so a query with no hits empties the dropdown instead of keeping old
			// suggestions.
			items.clear();

			if (results != null && results.count > 0) {
				items.addAll((Collection<?>) results.values);
			}

			notifyDataSetChanged();
		}
	};

	@Override public int getItemViewType(int position) {
		Object item = items.get(position);
		// 0 for User and 1 for any other item, matching the cases in getView; getViewTypeCount
		// must stay 2.
		return item instanceof User ? 0 : 1;
	}

	@Override public int getViewTypeCount() {
		return 2;
	}

	@Override public int getCount() {
		return items.size();
	}

	@Override public Object getItem(int position) {
		return items.get(position);
	}

	@Override public long getItemId(int position) {
		return 0;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		// Each case reuses convertView as its own layout, relying on the list to recycle views per
		// view type.
		switch (getItemViewType(position)) {
			case 0: {
				SimpleUserHolder holder;
				if (convertView == null) {
					convertView = activity.getLayoutInflater().inflate(R.layout.item_user_simple, parent, false);

					holder = new SimpleUserHolder();
					holder.name = (TextView) convertView.findViewById(R.id.user_item_name);
					holder.fullName = (TextView) convertView.findViewById(R.id.user_item_full_name);

					holder.image = (ProfileImageView) convertView.findViewById(R.id.user_item_profile_image);
					convertView.setTag(holder);
				} else {
					holder = (SimpleUserHolder) convertView.getTag();
				}
				User user = (User) items.get(position);
				if (user != null) {
					holder.name.setText(user.username);
					holder.fullName.setText(user.fullName);
					holder.fullName.setVisibility(TextUtils.isEmpty(user.fullName) ? View.GONE : View.VISIBLE);
					holder.image.setImageUrl(user.profilePicUrl);
				}
				break;
			}
			case 1: {
				SimpleTagHolder holder;
				if (convertView == null) {
					convertView = activity.getLayoutInflater().inflate(R.layout.item_tag_simple, parent, false);

					holder = new SimpleTagHolder();
					holder.name = (TextView) convertView.findViewById(R.id.tag_name);
					holder.mediaCount = (TextView) convertView.findViewById(R.id.tag_media_count);
					convertView.setTag(holder);
				} else {
					holder = (SimpleTagHolder) convertView.getTag();
				}
				Tag tag = (Tag) items.get(position);
				if (tag != null) {
					holder.name.setText("#" + tag.name);
					holder.mediaCount.setText(String.valueOf(tag.mediaCount));
					// E.g. 12 shows "12 " followed by the posts string, while zero hides the
					// label.
					if (tag.mediaCount > 0) {
						holder.mediaCount.setText(tag.mediaCount + " " + activity.getString(R.string.posts));
						holder.mediaCount.setVisibility(View.VISIBLE);
					} else {
						holder.mediaCount.setVisibility(View.GONE);
					}
				}
				break;
			}
			default:
				convertView = null;
				break;
		}
		return convertView;
	}

	/**
	 * Stored as the row's tag so reused rows skip findViewById.
	 */
	static class SimpleUserHolder {

		TextView name;

		TextView fullName;

		ProfileImageView image;

	}

	static class SimpleTagHolder {

		TextView name;

		TextView mediaCount;
	}
}
