/* Stand-in for the Huawei Map Kit's Projection (see HuaweiMap): points on the map and on the screen, for the camera then. */
package com.huawei.hms.maps;

import android.graphics.Point;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;

public final class Projection {
    private final HuaweiMap map;
    private final CameraPosition camera;

    Projection(HuaweiMap map, CameraPosition camera) {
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
