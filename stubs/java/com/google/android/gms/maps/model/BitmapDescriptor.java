/* Stand-in for the Google Maps SDK's BitmapDescriptor (see GoogleMap): a marker icon, from BitmapDescriptorFactory. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Holds the image openly; the SDK's descriptor is opaque.
 */
public final class BitmapDescriptor {
    /** The icon's image (the stand-in map draws it). */
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
