/* Stand-in for the Huawei Map Kit's CameraUpdate (see HuaweiMap): a camera move, made by CameraUpdateFactory. */
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        /** The camera after the move, from the one before, on a map of this size (tileSize: px of the zoom-0 world). */
        CameraPosition apply(CameraPosition from, int width, int height, double tileSize);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
