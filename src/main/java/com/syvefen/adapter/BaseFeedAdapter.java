/*
 * Backs a RecyclerView with a list of media held in a CacheEntry keyed "feed_cache", and writes
 * that entry through CacheManager after each method that changes the list or the max id.
 * Subclasses supply the holders, the image URL, the overlay drawn once an image has loaded, and
 * whether merged items get change notifications. bindItem loads the image with Glide and tags the
 * container with the medium id. openDetail passes the same cache key, the item's position and its
 * URL to the detail screen. loadCache swaps in a stored entry only while the in-memory list is
 * empty, so it never overwrites items already fetched.
 */
package com.syvefen.adapter;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;

import api.model.Media;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.syvefen.R;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.cache.CacheEntry;
import com.syvefen.cache.CacheManager;
import com.syvefen.util.MediaUtil;
import com.syvefen.util.ThemeUtils;
import com.syvefen.view.FeedViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFeedAdapter extends RecyclerView.Adapter {
    /**
     * Request code handed to the detail launch in openDetail.
     */
    public static int REQUEST_CODE_SHOW_MEDIA = 100;
    /**
     * Holds the resource id resolved from the theme's placeholder attribute, not a color value,
     * and is passed to Glide's placeholder().
     */
    protected int placeholderColor;
    protected Activity activity;
    private Handler handler;
    /**
     * Holds both the media list and the paging max id; loadCache may replace this object, so a
     * list obtained earlier from getItems can go stale.
     */
    protected CacheEntry cache;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FeedViewHolder) holder, position);
    }

    public BaseFeedAdapter(Activity activity){
        this.activity = activity;
        placeholderColor = ThemeUtils.resolveThemeAttributeResId(activity, R.attr.imagePlaceholderColor);
        // Same key that loadCache reads back and openDetail passes on, so all three refer to one
        // stored entry.
        cache = new CacheEntry("feed_cache");
        // A Handler built with no arguments is bound to the constructing thread's Looper;
        // refreshUi posts to it.
        handler = new Handler();
    }

    public String getMaxId() {
        return cache.maxId;
    }

    public void setMaxId(String maxId) {
        cache.maxId = maxId;
        CacheManager.getInstance().store(activity, cache);
    }

    public void replaceItems(List<Media> items){
        cache.media.clear();
        cache.media.addAll(items);
        CacheManager.getInstance().store(activity, cache);
        notifyDataSetChanged();
    }

    /**
     * Appends each item the list does not already contain (by equals) and notifies its index,
     * which is the end of the list. Duplicates within items are also dropped: with cache [A,B] and
     * items [B,C,C], only C is appended, at index 2.
     */
    public void addNewItems(List<Media> items){
        for (Media medium : items){
            if (!cache.media.contains(medium)) {
                cache.media.add(medium);
                notifyItemInserted(cache.media.indexOf(medium));
            }
        }
        CacheManager.getInstance().store(activity, cache);
    }

    public void addPage(List<Media> items){
        mergePage(items, null);
    }

    /**
     * Existing entries are replaced in place. New ones are appended only if they are older than
     * the oldest cached item and nextMaxId is non-null. With an empty cache, or via addPage
     * (null id), nothing is appended, and the max id stays unchanged.
     */
    public void mergePage(List<Media> items, String nextMaxId) {
        // Computed once before the loop, so items appended in this call do not move the age
        // threshold.
        Media oldestExistingMedia = findOldest();
        List<Media> mediumToAdd = new ArrayList<>();
        for (Media medium : items){
            if (cache.media.contains(medium)){
                // if already exists, replace the entry at the same position
                int i = cache.media.indexOf(medium);
                // Removing and re-adding at the same index keeps the position while swapping in
                // the fresher equal object.
                cache.media.remove(i);
                cache.media.add(i, medium);
                // Only subclasses that enable video get a change notification here; otherwise the
                // row keeps its old binding until it is rebound.
                if (isVideoEnabled())
                    notifyItemChanged(i);
            }

            // only media older than the oldest cached one are appended
            if (oldestExistingMedia != null && medium.takenAt < oldestExistingMedia.takenAt) {
                // getItems() is cache.media, so this check excludes media already cached as well
                // as duplicates within the page.
                if (!mediumToAdd.contains(medium) && !getItems().contains(medium)) {
                    mediumToAdd.add(medium);
                }
            }

        }

        // Example: if the oldest cached item has takenAt 1000, an uncached page item with takenAt
        // 900 is appended, while one with 1100 is dropped. If nothing qualifies, the max id is
        // left as it was.
        if (nextMaxId != null && mediumToAdd.size() > 0) {
            addNewItems(mediumToAdd);
            // Set after addNewItems has already stored the entry; the store below persists the new
            // max id.
            cache.maxId = nextMaxId;
        }

        CacheManager.getInstance().store(activity, cache);
    }

    public void reset() {
        cache.media.clear();
        cache.maxId = null;
        CacheManager.getInstance().store(activity, cache);
    }

    /**
     * Linear scan returning the smallest takenAt; the first item wins on ties, and the result is
     * null on an empty list.
     */
    public Media findOldest(){
        long takenAt = Long.MAX_VALUE;
        Media oldestExistingMedia = null;
        for (Media medium : cache.media){
            if (medium.takenAt < takenAt){
                takenAt = medium.takenAt;
                oldestExistingMedia = medium;
            }
        }
        return oldestExistingMedia;
    }

    /**
     * Because the scan starts at 0, items with takenAt of 0 or less are never returned, and null
     * comes back if every item has such a value or the list is empty.
     */
    public Media findNewest(){
        long takenAt = 0;
        Media newestMedia = null;
        for (Media medium : cache.media){
            if (medium.takenAt > takenAt){
                takenAt = medium.takenAt;
                newestMedia = medium;
            }
        }
        return newestMedia;
    }

    /**
     * Walking items backwards while inserting at 0 keeps their order: items [X,Y] insert Y, then
     * X, giving [X,Y,old...]. Items already cached are skipped.
     */
    public void prependItems(List<Media> items){
        for (int i = items.size() - 1; i >= 0; i--) {
            Media medium = items.get(i);
            if (!cache.media.contains(medium)) {
                cache.media.add(0, medium);
                notifyItemInserted(0);
            }
        }
        CacheManager.getInstance().store(activity, cache);
    }

    public abstract boolean isVideoEnabled();

    public List<Media> getItems(){
        return cache.media;
    }

    @Override
    public int getItemCount() {
        return cache.media.size();
    }

    protected int findPosition(Media medium) {
        return cache.media.indexOf(medium);
    }

    /**
     * Media without imageVersions2 get nothing bound here. bindOverlay runs only after Glide
     * delivers the drawable, so a failed load never draws an overlay.
     */
    public void bindItem(final FeedViewHolder holder, int position) {
        final Media medium = cache.media.get(position);

        if (medium.imageVersions2 != null){
            Glide.with(activity)
                    .load(getMediaUrl(medium))
                    .placeholder(placeholderColor)
                    .into(new GlideDrawableImageViewTarget(holder.image) {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                            super.onResourceReady(resource, animation);
                            bindOverlay(medium, holder);
                        }
                    });

            // The container carries the medium id and, under a second key, the image view's id.
            holder.container.setTag(medium.id);
            holder.container.setTag(R.string.image_view_id, holder.image.getId());
        }
    }

    abstract String getMediaUrl(Media medium);
    protected abstract void bindOverlay(Media medium, FeedViewHolder holder);

    /**
     * Empty hook; MediaFeedAdapter overrides it to pause videos.
     */
    public void stopPlayback() {

    }

    protected void openDetail(FeedViewHolder holder, Media medium){
        // findPosition yields -1 if the medium is no longer in the list.
        MediumDetailActivity.startWithTransition(activity, null, holder.image, "feed_cache", medium.id, findPosition(medium), getMediaUrl(medium), REQUEST_CODE_SHOW_MEDIA);
    }

    public void loadCache(boolean refreshUiOnLoad) {
        // The stored list is filtered through removeUnsupportedMedia before it becomes the
        // adapter's data.
        CacheEntry entry = CacheManager.getInstance().get(activity, "feed_cache");
        if (entry != null && isCacheEmpty()) {
            MediaUtil.removeUnsupportedMedia(entry.media);
            cache = entry;
            if (refreshUiOnLoad)
                refreshUi();
        }
    }

    private boolean isCacheEmpty() {
        // A null list counts as empty.
        return cache.media == null || cache.media.size() == 0;
    }

    private void refreshUi(){
        // Posting defers notifyDataSetChanged to the constructing thread's loop rather than
        // running it inside loadCache.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
}
