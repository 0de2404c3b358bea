// Stand-in for the Google Maps SDK's UiSettings: the stand-in map has no toolbar or gestures,
// so the switches change nothing.
package com.google.android.gms.maps;

public class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
