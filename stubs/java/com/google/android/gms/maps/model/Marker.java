/*
 * Stand-in for the Google Maps SDK's Marker (see GoogleMap): a marker on the stand-in map, made by
 * GoogleMap.addMarker from its options (the constructor is the stand-in's; the map passes how to take it off).
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final Consumer<Marker> onRemove;

    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        position = options.getPosition();
        title = options.getTitle();
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
