/*
 * Receives the banner calls made by BaseActivity: attachToStub and hide from showBanner and
 * hideBanner, and resume, pause and destroy from the activity lifecycle.
 */
package com.syvefen.activity.banner;

import android.support.v4.app.FragmentActivity;
import android.view.View;

public class BannerController {
    public BannerController(FragmentActivity activity) {
    }

    public void hide() {
    }

    public void attachToStub(View stub) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
