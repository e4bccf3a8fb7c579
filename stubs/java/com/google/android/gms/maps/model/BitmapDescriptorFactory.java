/* Stand-in for the Google Maps SDK's BitmapDescriptorFactory (see GoogleMap): marker icons from images. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // No check here; the SDK throws until the maps are initialized.
        return new BitmapDescriptor(image);
    }
}
