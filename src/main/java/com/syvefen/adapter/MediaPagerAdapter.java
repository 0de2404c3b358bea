/*
 * Supplies one MediumDetailFragment per item of a shared CacheEntry to a ViewPager, and only the
 * selected page gets the transition name. addMedia appends to the entry, persists it and refreshes
 * the pager, while setPrimaryItem tracks which fragment is currently shown.
 */
package com.syvefen.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import api.model.Media;

import com.syvefen.cache.CacheEntry;
import com.syvefen.cache.CacheManager;
import com.syvefen.fragment.MediumDetailFragment;

import java.util.List;

public class MediaPagerAdapter extends FragmentStatePagerAdapter {

	private CacheEntry cache;

	/**
	 * Index of the page that gets the transition name; every other page gets null.
	 */
	private int selectedPosition;

	private MediumDetailFragment currentFragment;

	private Context context;

	private String transitionName;

	public MediaPagerAdapter(Context context, FragmentManager fm, CacheEntry cache, int selectedPosition, String transitionName) {
		super(fm);
		this.context = context;
		this.cache = cache;
		this.selectedPosition = selectedPosition;
		this.transitionName = transitionName;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public void addMedia(List<Media> media) {
		// Appends as given, with no check for items already present.
		cache.media.addAll(media);
		CacheManager.getInstance().store(context, cache);
		notifyDataSetChanged();
	}

	@Override public Fragment getItem(int i) {
		// E.g. with selectedPosition 3 only getItem(3) gets true and transitionName;
		// setSelectedPosition affects only pages created after it.
		return MediumDetailFragment.newInstance(cache.media.get(i), selectedPosition == i,
				selectedPosition == i ? transitionName : null);
	}

	@Override public int getCount() {
		return cache.media.size();
	}

	public MediumDetailFragment getCurrentFragment() {
		return currentFragment;
	}

	@Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// The pager passes the object getItem created for this position, so the cast holds;
		// getCurrentFragment returns null until this first runs.
		currentFragment = (MediumDetailFragment) object;
	}

	public CacheEntry getCache() {
		return cache;
	}
}
