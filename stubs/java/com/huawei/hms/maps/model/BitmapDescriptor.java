/* Stand-in for the Huawei Map Kit's BitmapDescriptor (see HuaweiMap): a marker icon, from BitmapDescriptorFactory. */
package com.huawei.hms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    /** The icon's image (the stand-in map draws it). */
    public final Bitmap bitmap;
    /** Else the image resource's id (the map decodes it). */
    public final int resource;

    BitmapDescriptor(Bitmap bitmap, int resource) {
        this.bitmap = bitmap;
        this.resource = resource;
    }
}
