package com.syvefen;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests run it (robolectric.properties). When a test ends, replies still on their
 * way (the service's, the image loader's) land while that test's screens exist, and not while the
 * next test is being set up.
 */
public class TestApp extends App {

    @Override
    public void onTerminate() {
        for (int quiet = 0, i = 0; quiet < 15 && i < 300; i++) {
            quiet = shadowOf(getMainLooper()).isIdle() ? quiet + 1 : 0;
            TestSupport.idle();
        }
        super.onTerminate();
    }
}
