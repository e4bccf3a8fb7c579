/*
 * Stand-in for the Huawei Map Kit's Marker (see HuaweiMap): a marker on the stand-in map, made by
 * HuaweiMap.addMarker from its options (the constructor is the stand-in's; the map passes how to take it off and
 * how to show or hide its info window). A changed title or snippet shows when the window is shown again.
 */
package com.huawei.hms.maps.model;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class Marker {
    private final LatLng position;
    private String title;
    private String snippet;
    private Object tag;
    private final boolean clusterable;
    private final Consumer<Marker> onRemove;
    private final BiConsumer<Marker, Boolean> infoWindow;

    public Marker(MarkerOptions options, Consumer<Marker> onRemove, BiConsumer<Marker, Boolean> infoWindow) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        clusterable = options.isClusterable();
        this.onRemove = onRemove;
        this.infoWindow = infoWindow;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isClusterable() {
        return clusterable;
    }

    public void showInfoWindow() {
        infoWindow.accept(this, true);
    }

    public void hideInfoWindow() {
        infoWindow.accept(this, false);
    }

    public void remove() {
        onRemove.accept(this);
    }
}
