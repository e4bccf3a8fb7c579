/*
 * Stand-in for android-maps-utils' DefaultClusterRenderer (see ClusterManager): puts the clusterer's groups on the
 * map, one marker per group that shouldRenderAsCluster (made by onBeforeClusterRendered), else one per item (made by
 * onBeforeClusterItemRendered; by default titled with the item's title or snippet). Markers whose item or group is
 * still shown are kept as they are; the others are taken off. No animation, no default cluster icon.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    /** Shown markers by what they show: an item, or the set of a group's items. */
    private Map<Object, Marker> shown = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusters = new HashMap<>();
    private final Map<Marker, T> items = new HashMap<>();

    /**
     * The context and clusterManager go unused here; the library uses the context to draw its
     * cluster icons.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= 4;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        // No snippet is set here; the library also copies the snippet when an item has both a
        // title and a snippet.
        markerOptions.title(item.getTitle() != null ? item.getTitle() : item.getSnippet());
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    public void onClustersChanged(Set<? extends Cluster<T>> newClusters) {
        Map<Object, Marker> next = new HashMap<>();
        clusters.clear();
        items.clear();
        for (Cluster<T> cluster : newClusters) {
            if (shouldRenderAsCluster(cluster)) {
                Set<T> key = new HashSet<>(cluster.getItems());
                Marker marker = shown.remove(key);
                if (marker == null) {
                    MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                    onBeforeClusterRendered(cluster, options);
                    marker = map.addMarker(options);
                }
                next.put(key, marker);
                clusters.put(marker, cluster);
            } else for (T item : cluster.getItems()) {
                Marker marker = shown.remove(item);
                if (marker == null) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    marker = map.addMarker(options);
                }
                next.put(item, marker);
                items.put(marker, item);
            }
        }
        for (Marker gone : shown.values()) gone.remove();
        shown = next;
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusters.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return items.get(marker);
    }
}
