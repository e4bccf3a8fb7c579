/* Stand-in for the Google Maps SDK's Projection (see GoogleMap): points on the map and on the screen, for the camera then. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final GoogleMap map;
    private final CameraPosition camera;

    Projection(GoogleMap map, CameraPosition camera) {
        this.map = map;
        this.camera = camera;
    }

    public Point toScreenLocation(LatLng location) {
        return map.toScreen(location, camera);
    }

    public LatLng fromScreenLocation(Point point) {
        return map.fromScreen(point.x, point.y, camera);
    }
}
