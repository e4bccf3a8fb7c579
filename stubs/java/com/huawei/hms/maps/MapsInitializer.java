/* Stand-in for the Huawei Map Kit's MapsInitializer (see HuaweiMap): the stand-in map needs no set-up. */
package com.huawei.hms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * A no-op here, unlike Map Kit, which sets up its SDK.
     */
    public static void initialize(Context context) {
    }
}
