/*
 * Stand-in for the Google Maps SDK's GoogleMap (play-services-maps never calls onMapReady without Google Play
 * services, so no map code could run here): the members the app calls, under their real names. The map is a plain
 * view keeping a camera (centre and zoom, Web Mercator projection, 256 dp world at zoom 0) and its markers, drawn
 * there (icon centred above its point; a round pin when it has none). A tap on a marker calls the marker-click
 * listener and, unless that takes the click, shows the marker's info window above it and centres the camera on it;
 * a tap on the window calls the info-window-click listener; a tap elsewhere closes the window and calls the
 * map-click listener. Every camera move ends with the camera-idle listener; the loaded callback comes once the map
 * has a size. Tiles, gestures other than taps and the other SDK features are left out.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    final FrameLayout view;
    private final Map<Marker, Bitmap> markers = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraIdleListener cameraIdleListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoMarker;
    private View infoWindow;

    GoogleMap(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        pinPaint.setColor(0xFFE53935);
        view = new FrameLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                mapLoaded();
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                if (infoWindow == null) return;
                Rect icon = iconRect(infoMarker);
                int w = infoWindow.getMeasuredWidth();
                infoWindow.layout(icon.centerX() - w / 2, icon.top - infoWindow.getMeasuredHeight(),
                        icon.centerX() - w / 2 + w, icon.top);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                for (Map.Entry<Marker, Bitmap> marker : markers.entrySet()) {
                    Rect icon = iconRect(marker.getKey());
                    if (marker.getValue() != null) canvas.drawBitmap(marker.getValue(), icon.left, icon.top, null);
                    else canvas.drawCircle(icon.exactCenterX(), icon.exactCenterY(), icon.width() / 2f, pinPaint);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) tap((int) event.getX(), (int) event.getY());
                return true;
            }
        };
        view.setWillNotDraw(false);
        view.setBackgroundColor(0xFFE8E4DA);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::removeMarker);
        BitmapDescriptor icon = options.getIcon();
        markers.put(marker, icon == null ? null : icon.bitmap);
        view.invalidate();
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.move.apply(camera, view.getWidth(), view.getHeight(), 256 * density));
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        mapLoaded();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** A point in the zoom-0 world square: x from the west edge, y from the north edge, both 0..1. */
    static double[] world(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return new double[]{(point.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private double scale() {
        return 256 * density * Math.pow(2, camera.zoom);
    }

    private Point toScreen(LatLng point) {
        double[] p = world(point), c = world(camera.target);
        return new Point((int) Math.round(view.getWidth() / 2.0 + (p[0] - c[0]) * scale()),
                (int) Math.round(view.getHeight() / 2.0 + (p[1] - c[1]) * scale()));
    }

    private Rect iconRect(Marker marker) {
        Point at = toScreen(marker.getPosition());
        Bitmap icon = markers.get(marker);
        int w = icon != null ? icon.getWidth() : (int) (16 * density), h = icon != null ? icon.getHeight() : w;
        return new Rect(at.x - w / 2, at.y - h, at.x - w / 2 + w, at.y);
    }

    private void tap(int x, int y) {
        Marker hit = null;
        int slop = (int) (8 * density); // a finger's reach around a marker
        for (Marker marker : markers.keySet()) {
            Rect icon = iconRect(marker);
            icon.inset(-slop, -slop);
            if (icon.contains(x, y)) hit = marker;
        }
        if (hit == null) {
            showInfoWindow(null);
            double[] c = world(camera.target);
            if (mapClickListener != null) mapClickListener.onMapClick(fromWorld(
                    c[0] + (x - view.getWidth() / 2.0) / scale(), c[1] + (y - view.getHeight() / 2.0) / scale()));
        } else if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
            showInfoWindow(hit);
            moveTo(CameraPosition.fromLatLngZoom(hit.getPosition(), camera.zoom));
        }
    }

    private void showInfoWindow(Marker marker) {
        if (infoWindow != null) view.removeView(infoWindow);
        infoMarker = marker;
        infoWindow = null;
        if (marker == null) return;
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) window = infoWindowAdapter.getInfoContents(marker);
        if (window == null && marker.getTitle() != null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            title.setBackgroundColor(0xFFFFFFFF);
            title.setPadding(12, 8, 12, 8);
            window = title;
        }
        if (window == null) return;
        if (window.getParent() != null) ((ViewGroup) window.getParent()).removeView(window);
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        infoWindow = window;
    }

    private void removeMarker(Marker marker) {
        if (!markers.containsKey(marker)) return;
        markers.remove(marker);
        if (marker == infoMarker) showInfoWindow(null);
        view.invalidate();
    }

    private void moveTo(CameraPosition position) {
        camera = position;
        view.invalidate();
        view.requestLayout();
        main.post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    private void mapLoaded() {
        OnMapLoadedCallback callback = mapLoadedCallback;
        if (callback == null || view.getWidth() == 0) return;
        mapLoadedCallback = null;
        main.post(callback::onMapLoaded);
    }
}
