// Stand-in for the Google Maps SDK's GoogleMap: keeps the marker and camera it is given and
// has its MapView redraw them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    MarkerOptions marker;
    CameraUpdate camera;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addMarker(MarkerOptions options) {
        marker = options;
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.invalidate();
    }
}
