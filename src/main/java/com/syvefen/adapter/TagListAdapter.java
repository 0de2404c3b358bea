/*
 * Lists hashtags with their post counts. A tap posts a TagItem wrapping the tag to the event bus
 * from BusProvider, so the adapter holds no listener. setTags replaces the list outright.
 */
package com.syvefen.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import api.model.Tag;

import com.syvefen.R;
import com.syvefen.util.BusProvider;

import java.util.ArrayList;
import java.util.List;

public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagViewHolder> {

	private List<Tag> tags;

	private Context context;

	public TagListAdapter(Context context) {
		this.tags = new ArrayList<>();
		this.context = context;
	}

	public void setTags(List<Tag> tags) {
		// Null becomes an empty list so getItemCount and binding never dereference null.
		if (tags == null) {
			this.tags = new ArrayList<>();
		} else {
			// Kept by reference, not copied.
			this.tags = tags;
		}
		notifyDataSetChanged();
	}

	@Override public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false);
		return new TagViewHolder(view);
	}

	@Override public void onBindViewHolder(TagViewHolder holder, int position) {
		final Tag tag = tags.get(position);
		holder.name.setText("#" + tag.name);
		// A count of zero or less hides the label; e.g. 12 shows "12 " followed by the posts
		// string.
		if (tag.mediaCount > 0) {
			holder.mediaCount.setText(tag.mediaCount + " " + context.getString(R.string.posts));
			holder.mediaCount.setVisibility(View.VISIBLE);
		} else {
			holder.mediaCount.setVisibility(View.GONE);
		}
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Posts the tag captured when this row was bound.
				BusProvider.getBus().post(new TagItem(tag));
			}
		});
	}

	@Override public long getItemId(int position) {
		return 0;
	}

	@Override public int getItemCount() {
		return tags.size();
	}

	static class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView name;

		TextView mediaCount;

		View itemView;

		public TagViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			name = (TextView) itemView.findViewById(R.id.tag_name);
			mediaCount = (TextView) itemView.findViewById(R.id.tag_media_count);
		}

		@Override public void onClick(View v) {
		}
	}

	/**
	 * Event posted to the bus on a tag tap, carrying the tapped tag.
	 */
	public static class TagItem {

		public Tag tag;

		public TagItem(Tag tag) {
			this.tag = tag;
		}
	}
}
