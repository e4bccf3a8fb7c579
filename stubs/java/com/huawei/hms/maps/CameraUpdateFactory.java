/* Stand-in for the Huawei Map Kit's CameraUpdateFactory (see HuaweiMap): the camera moves the app asks for. */
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Centres the point at the zoom. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((from, width, height, tileSize) -> CameraPosition.fromLatLngZoom(latLng,
                Math.max(HuaweiMap.MIN_ZOOM, Math.min(HuaweiMap.MAX_ZOOM, zoom))));
    }

    /** Centres the bounds and takes the largest zoom that shows them whole inside the map less padding px a side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((from, width, height, tileSize) -> {
            double[] sw = HuaweiMap.world(bounds.southwest), ne = HuaweiMap.world(bounds.northeast);
            double zoom = Math.min(fit(width - 2 * padding, (ne[0] - sw[0]) * tileSize),
                    fit(height - 2 * padding, (sw[1] - ne[1]) * tileSize));
            return CameraPosition.fromLatLngZoom(HuaweiMap.fromWorld((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2),
                    (float) Math.max(HuaweiMap.MIN_ZOOM, Math.min(HuaweiMap.MAX_ZOOM, zoom)));
        });
    }

    private static double fit(int pixels, double spanAtZoom0) {
        return spanAtZoom0 <= 0 ? HuaweiMap.MAX_ZOOM : Math.log(Math.max(1, pixels) / spanAtZoom0) / Math.log(2);
    }
}
