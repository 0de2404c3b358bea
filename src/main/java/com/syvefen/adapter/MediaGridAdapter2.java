/*
 * Shows a grid of media thumbnails whose data is a CacheEntry keyed "user_grid_cache"; its media
 * list and maxId are the adapter's only state. addMedia appends items not already present and
 * persists the entry through CacheManager. A tap persists the entry again and opens
 * MediumDetailActivity with a shared-element transition from the tapped thumbnail. Each bound cell
 * loads its thumbnail with Glide and, once the image is ready, fades in a video badge for video
 * items.
 */
package com.syvefen.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import api.model.Media;

import com.bumptech.glide.Glide;
import com.syvefen.R;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.cache.CacheEntry;
import com.syvefen.cache.CacheManager;
import com.syvefen.util.MediaUtil;
import com.syvefen.util.ThemeUtils;

import java.util.List;

public class MediaGridAdapter2 extends RecyclerView.Adapter<MediaGridAdapter2.MediaViewHolder> {

	/**
	 * Passed to MediumDetailActivity on every tap; as a public static, one assignment changes it
	 * for every instance.
	 */
	public static int maxItems = 100;

	private Activity activity;

	/**
	 * Resolved once from the theme attribute imagePlaceholderColor and used as Glide's placeholder
	 * for every cell.
	 */
	private final int placeholderColor;

	/**
	 * getMedia returns this entry's own list, so callers that change it directly also change what
	 * the grid binds, without any insert notification.
	 */
	public CacheEntry cache;

	public MediaGridAdapter2(Activity activity) {
		cache = new CacheEntry("user_grid_cache");
		this.activity = activity;
		placeholderColor = ThemeUtils.resolveThemeAttributeResId(activity, R.attr.imagePlaceholderColor);
	}

	public List<Media> getMedia() {
		return cache.media;
	}

	public void addMedia(List<Media> media) {
		for (Media medium : media) {
			// Items already present by equals() are skipped, so a page that overlaps the list
			// inserts only new ones; e.g. adding [B, C] to [A, B] inserts only C, at index 2.
			if (!cache.media.contains(medium)) {
				cache.media.add(medium);
				// Because duplicates never get in, indexOf returns the index just appended, which
				// is the last one.
				notifyItemInserted(cache.media.indexOf(medium));
			}
		}
		// Persists once after the loop, even when nothing was added.
		CacheManager.getInstance().store(activity, cache);
	}

	public String getMaxId() {
		return cache.maxId;
	}

	/**
	 * Only the in-memory entry changes; it reaches storage on the next addMedia or cell tap, both
	 * of which store the cache.
	 */
	public void setMaxId(String maxId) {
		this.cache.maxId = maxId;
	}

	@Override public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_medium, parent, false);
		return new MediaViewHolder(view);
	}

	@Override public void onBindViewHolder(final MediaViewHolder holder, int position) {
		// The position indexes straight into cache.media, so that list must not change without a
		// matching notify call.
		final Media media = cache.media.get(position);

		// Recycled holders may still show the badge from an earlier video item; onResourceReady
		// shows it again only for videos.
		holder.videoIndicator.setVisibility(View.GONE);
		// Final copy so the click listener can pass the thumbnail as the shared-element view.
		final ImageView transitionView = holder.image;

		// Computed once and given both to Glide and to the detail screen, so both use the same
		// thumbnail URL.
		final String url = MediaUtil.getThumbnailUrl(cache.media.get(position));
		((View) holder.image.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Stored before launching, so the persisted entry, whose key is passed along,
				// holds every item the grid shows.
				CacheManager.getInstance().store(activity, cache);
				// getAdapterPosition is read at click time, so it stays right when items were
				// inserted after binding.
				MediumDetailActivity.startWithTransition(activity, null, transitionView, cache.key, media.id,
						holder.getAdapterPosition(), url, maxItems);
			}
		});

		// The root gets the media id as its plain tag and the image view's id under the
		// R.string.image_view_id key, so both can be read from the root view.
		holder.root.setTag(media.id);
		holder.root.setTag(R.string.image_view_id, holder.image.getId());
		Glide.with(activity).load(url).placeholder(placeholderColor).into(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(holder.image) {
			@Override public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
					com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
				// super runs first so the drawable is on the image before the badge animation
				// starts.
				super.onResourceReady(resource, glideAnimation);
				// Only videos get the indicator. It fades in from alpha 0 to 1 over 200 ms
				// and becomes visible when the animation starts.
				if (media.mediaType == Media.MEDIA_TYPE_VIDEO) {
					holder.videoIndicatorBackground.setColorFilter(Color.parseColor("#333333"));
					holder.videoIndicator.setAlpha(0);
					holder.videoIndicator.animate()
							.alpha(1)
							.setDuration(200)
							.withStartAction(new Runnable() {
								@Override public void run() {
									holder.videoIndicator.setVisibility(View.VISIBLE);
								}
							})
							.start();
				}
			}
		});
		// setTransitionName exists only from API 21; naming it by media id ties each cell's
		// transition to its item.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			holder.image.setTransitionName(media.id);
		}
	}

	@Override public long getItemId(int position) {
		return 0;
	}

	@Override public int getItemCount() {
		return cache.media.size();
	}

	/**
	 * Looks up the cell's subviews once per inflated view so binding needs no findViewById.
	 */
	static class MediaViewHolder extends RecyclerView.ViewHolder {

		View root;

		ImageView image;

		View videoIndicator;

		ImageView videoIndicatorBackground;

		public MediaViewHolder(View view) {
			super(view);
			root = view.findViewById(R.id.root);
			image = (ImageView) view.findViewById(R.id.image_view);
			videoIndicator = view.findViewById(R.id.video_indicator);
			videoIndicatorBackground = (ImageView) view.findViewById(R.id.video_indicator_background);
		}

	}
}
