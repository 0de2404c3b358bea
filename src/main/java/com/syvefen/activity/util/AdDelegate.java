/*
 * Provides ad setup hooks for interstitials and banners plus resume, pause and destroy callbacks;
 * every body is empty, so calls change nothing.
 */
package com.syvefen.activity.util;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Empty delegate class for ads.
 */
public class AdDelegate {
    public AdDelegate(FragmentActivity activity) {
    }

    public void initInterstitial() {
    }

    public void initBanner(View adContainer) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
