/* Stand-in for the Huawei Map Kit's UiSettings (see HuaweiMap): the map's controls; the stand-in draws none of them. */
package com.huawei.hms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true, zoomGesturesEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
