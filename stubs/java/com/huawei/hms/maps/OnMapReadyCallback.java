/* Stand-in for the Huawei Map Kit's OnMapReadyCallback (see HuaweiMap): told when the map can be used. */
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap huaweiMap);
}
