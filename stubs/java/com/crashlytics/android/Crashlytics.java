// Stand-in for the Crashlytics crash-reporting kit: reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static class Builder {

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
