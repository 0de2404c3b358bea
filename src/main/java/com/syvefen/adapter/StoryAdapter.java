/*
 * Binds story items: a relative time, text with clickable user links, a profile image and an
 * optional horizontal strip of media thumbnails. Each click first fetches the target through
 * ApiRequests and then hands the loaded User or Media to the StoryListener. When a user lookup
 * fails with NOT_FOUND, a toast is shown instead. The story list is held by reference and replaced
 * as a whole by setStories.
 */
package com.syvefen.adapter;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import api.model.Media;
import api.model.Story;
import api.model.User;

import com.bumptech.glide.Glide;
import com.syvefen.R;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;
import com.syvefen.databinding.ItemStoryBinding;
import com.syvefen.util.RelativeTimeFormatter;
import com.syvefen.util.ThemeUtils;
import com.syvefen.util.UserLinkSpan;

import java.util.List;

public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.StoryViewHolder> {

	private List<Story> stories;

	private StoryListener listener;

	/**
	 * Zero means not yet resolved; it is filled lazily from the first bound view's context, since
	 * the constructor gets no Context.
	 */
	private int placeholderColor;

	/**
	 * Implemented by the host; each callback receives an object already fetched from the API, not
	 * the ids stored in the story.
	 */
	public interface StoryListener {

		void onMediaClick(Media media, View root);

		void onUserClick(User profile);

		void onUserImageClick(User profile, View profileImageView);
	}

	public StoryAdapter(List<Story> stories, StoryListener listener) {
		this.stories = stories;
		this.listener = listener;
	}

	@Override public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_story, parent, false);
		return new StoryViewHolder(view);
	}

	@Override public void onBindViewHolder(final StoryViewHolder holder, int position) {
		final Story story = stories.get(position);
		final Context context = holder.itemView.getContext();

		// The timestamp is in seconds and the L suffix makes the multiplication use long
		// arithmetic; e.g. 90 s becomes 90000 ms.
		CharSequence timeAgo = RelativeTimeFormatter.formatTimeAgo(context, story.args.timestamp * 1000L, System.currentTimeMillis());
		holder.binding.time.setText(timeAgo);

		// Spans are laid over the raw text at each link's start and end offsets, so those offsets
		// must fall inside the text.
		Spannable span = new SpannableString(story.args.text);
		for (final Story.Link link : story.args.links) {
			// Only user links become clickable; links of any other type stay plain text.
			if (Story.Link.TYPE_USER.equals(link.type)) {
				span.setSpan(new UserLinkSpan() {
					@Override public void onClick(View widget) {
						// The user is fetched by link id on each tap; errors other than NOT_FOUND
						// show no message.
						ApiRequests.getUser(link.id, new ResultCallback<User>() {
							@Override public void onResult(User result) {
								listener.onUserClick(result);
							}

							@Override public void onError(ErrorType errorType) {
								if (errorType == ErrorType.NOT_FOUND) {
									Toast.makeText(context, R.string.error_user_not_found, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}, link.start, link.end, 0);
				// A second span on the same range sets the link text to the sans-serif family.
				span.setSpan(new TypefaceSpan("sans-serif"), link.start, link.end, 0);
			}
		}
		holder.binding.text.setText(span);
		// LinkMovementMethod is what routes taps on the text to the link spans' onClick.
		holder.binding.text.setMovementMethod(LinkMovementMethod.getInstance());

		holder.binding.profileImage.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// profileId is turned into a string because getUser takes a string id.
				ApiRequests.getUser(String.valueOf(story.args.profileId), new ResultCallback<User>() {
					@Override public void onResult(User result) {
						listener.onUserImageClick(result, holder.binding.profileImage);
					}

					@Override public void onError(ErrorType errorType) {
						if (errorType == ErrorType.NOT_FOUND) {
							Toast.makeText(context, R.string.error_user_not_found, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
		holder.binding.profileImage.setImageUrl(story.args.profileImage);

		if (placeholderColor == 0) {
			placeholderColor = ThemeUtils.resolveThemeAttributeResId(context, R.attr.imagePlaceholderColor);
		}

		// Stories without media hide the whole strip.
		if (story.args.media == null) {
			holder.binding.mediaScrollView.setVisibility(View.GONE);
		} else {
			// Removes thumbnails left by the previous story bound to this recycled holder before
			// adding new ones.
			holder.binding.mediaContainer.removeAllViews();
			holder.binding.mediaScrollView.setVisibility(View.VISIBLE);
			for (final Story.Media media : story.args.media) {
				// Inflated with attachToRoot false and then added explicitly, so the container
				// supplies its layout params.
				final ImageView view = (ImageView) LayoutInflater.from(context).inflate(R.layout.item_story_media, holder.binding.mediaContainer, false);
				holder.binding.mediaContainer.addView(view);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					view.setTransitionName(media.id);
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// Only onResult is overridden here, so only a successful lookup reaches
						// the listener, together with the tapped thumbnail as the shared element.
						ApiRequests.getMedia(media.id, new ResultCallback.EmptyCallback<Media>() {
							@Override public void onResult(Media result) {
								listener.onMediaClick(result, view);
							}
						});
					}
				});
				Glide.with(context)
						.load(media.image)
						.placeholder(placeholderColor)
						.into(view);
			}
		}
	}

	@Override public int getItemCount() {
		return stories.size();
	}

	/**
	 * The data binding for item_story is created once per inflated view.
	 */
	class StoryViewHolder extends RecyclerView.ViewHolder {

		ItemStoryBinding binding;

		public StoryViewHolder(View itemView) {
			super(itemView);
			binding = DataBindingUtil.bind(itemView);
		}
	}

	public void setStories(List<Story> stories) {
		this.stories = stories;
		notifyDataSetChanged();
	}
}
