// Stand-in for the Google Maps SDK's MapsInitializer: nothing to initialize.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    public static void initialize(Context context) {
    }
}
