/* Stand-in for the Google Maps SDK's CameraUpdate (see GoogleMap): a camera move, made by CameraUpdateFactory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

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
