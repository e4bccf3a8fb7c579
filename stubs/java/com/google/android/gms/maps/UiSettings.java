/* Stand-in for the Google Maps SDK's UiSettings (see GoogleMap): the map's controls; the stand-in draws none of them. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
