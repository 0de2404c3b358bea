// Stand-in for the Google Maps SDK's MapView: no tiles, a plain background with the marker
// drawn as a dot where the camera puts it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xe5, 0xe3, 0xdf));
        if (map.marker == null || map.marker.getPosition() == null || map.camera == null) return;
        // Plain degrees-to-pixels: 256 px per 360 degrees at zoom 0, doubling with each level.
        double scale = 256 * Math.pow(2, map.camera.zoom) / 360 * getResources().getDisplayMetrics().density;
        float x = (float) (getWidth() / 2 + (map.marker.getPosition().longitude - map.camera.target.longitude) * scale);
        float y = (float) (getHeight() / 2 - (map.marker.getPosition().latitude - map.camera.target.latitude) * scale);
        paint.setColor(Color.RED);
        canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, paint);
    }
}
