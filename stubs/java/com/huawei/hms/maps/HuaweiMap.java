/*
 * Stand-in for the Huawei Map Kit's HuaweiMap (Huawei's packages are not served here), made from the Google Maps
 * stand-in (com.google.android.gms.maps.GoogleMap): the members the app calls, under their real names. The map is a plain
 * view keeping a camera (centre and zoom, Web Mercator projection, 256 dp world at zoom 0) and its markers, drawn
 * there (icon centred above its point; a round pin when it has none), and its circles. A tap on a marker calls the
 * marker-click listener and, unless that takes the click, shows the marker's info window above it and centres the
 * camera on it; a tap on the window calls the info-window-click listener; a tap elsewhere closes the window and
 * calls the map-click listener. Every camera move ends with the camera-idle listener; the loaded callback comes once
 * the map has a size. The map type sets the background (no tiles); the my-location layer is the device's last
 * known location (android.location.LocationManager), drawn as a blue dot. Gestures other than taps, buildings,
 * indoor maps, traffic, the controls and the other SDK features are left out. Huawei's own: the minimum zoom
 * preference bounds the camera; the clustering and watermark flags are kept (the stand-in draws every marker).
 */
package com.huawei.hms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.hms.maps.model.BitmapDescriptor;
import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.Circle;
import com.huawei.hms.maps.model.CircleOptions;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HuaweiMap {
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

    public static final int MAP_TYPE_NONE = 0, MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_TERRAIN = 3,
            MAP_TYPE_HYBRID = 4;
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    /** The background of each map type. */
    private static final int[] MAP_COLORS = {0xFFFFFFFF, 0xFFE8E4DA, 0xFF42513A, 0xFFDCD8C0, 0xFF4A5540};
    private static final double EARTH_RADIUS = 6378137;

    final FrameLayout view;
    private final Map<Marker, Bitmap> markers = new LinkedHashMap<>();
    private final Map<Circle, CircleOptions> circles = new LinkedHashMap<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint locationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled, markersClustering, watermarkEnabled;
    private float minZoom = MIN_ZOOM;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraIdleListener cameraIdleListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoMarker;
    private View infoWindow;

    HuaweiMap(Context context) {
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
                for (CircleOptions circle : circles.values()) drawCircle(canvas, circle);
                Location here = getMyLocation();
                if (here != null) {
                    Point at = toScreen(new LatLng(here.getLatitude(), here.getLongitude()));
                    canvas.drawCircle(at.x, at.y, 6 * density, locationPaint);
                }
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
        view.setBackgroundColor(MAP_COLORS[mapType]);
        locationPaint.setColor(0xFF4285F4);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::removeMarker, (m, show) -> {
            if (show) showInfoWindow(m);
            else if (m == infoMarker) showInfoWindow(null);
        });
        BitmapDescriptor icon = options.getIcon();
        markers.put(marker, icon == null ? null
                : icon.bitmap != null ? icon.bitmap : BitmapFactory.decodeResource(view.getResources(), icon.resource));
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(c -> {
            if (circles.remove(c) != null) view.invalidate();
        });
        circles.put(circle, options);
        view.invalidate();
        return circle;
    }

    /** Takes off every marker and circle. */
    public void clear() {
        showInfoWindow(null);
        markers.clear();
        circles.clear();
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type >= 0 && type < MAP_COLORS.length ? type : MAP_TYPE_NORMAL;
        view.setBackgroundColor(MAP_COLORS[mapType]);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** As the SDK: needs a location permission, else a SecurityException. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != 0
                && context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
        view.invalidate();
    }

    /** The my-location layer's location: the newest last known location of the device's providers; null when off. */
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager == null ? new java.util.ArrayList<String>() : manager.getProviders(true)) {
            try {
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (best == null || known.getTime() > best.getTime())) best = known;
            } catch (SecurityException e) {
                return null;
            }
        }
        return best;
    }

    /** No 3D buildings on the stand-in (no tiles). */
    public void setBuildingsEnabled(boolean enabled) {
    }

    /** No indoor maps on the stand-in: false, they could not be enabled. */
    public boolean setIndoorEnabled(boolean enabled) {
        return false;
    }

    /** No traffic layer on the stand-in. */
    public void setTrafficEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(this, camera);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition to = update.move.apply(camera, view.getWidth(), view.getHeight(), 256 * density);
        moveTo(to.zoom < minZoom ? CameraPosition.fromLatLngZoom(to.target, minZoom) : to);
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

    /** Markers made clusterable are grouped when on (kept; the stand-in draws each marker). */
    public void setMarkersClustering(boolean enabled) {
        markersClustering = enabled;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public void setWatermarkEnabled(boolean enabled) {
        watermarkEnabled = enabled;
    }

    /** A point in the zoom-0 world square: x from the west edge, y from the north edge, both 0..1. */
    static double[] world(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return new double[]{(point.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private double scale(CameraPosition camera) {
        return 256 * density * Math.pow(2, camera.zoom);
    }

    private Point toScreen(LatLng point) {
        return toScreen(point, camera);
    }

    Point toScreen(LatLng point, CameraPosition camera) {
        double[] p = world(point), c = world(camera.target);
        return new Point((int) Math.round(view.getWidth() / 2.0 + (p[0] - c[0]) * scale(camera)),
                (int) Math.round(view.getHeight() / 2.0 + (p[1] - c[1]) * scale(camera)));
    }

    LatLng fromScreen(int x, int y, CameraPosition camera) {
        double[] c = world(camera.target);
        return fromWorld(c[0] + (x - view.getWidth() / 2.0) / scale(camera), c[1] + (y - view.getHeight() / 2.0) / scale(camera));
    }

    private void drawCircle(Canvas canvas, CircleOptions circle) {
        Point at = toScreen(circle.getCenter());
        double metresPerWorld = 2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(circle.getCenter().latitude));
        float radius = (float) (circle.getRadius() / metresPerWorld * scale(camera));
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(circle.getFillColor());
        canvas.drawCircle(at.x, at.y, radius, circlePaint);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(circle.getStrokeWidth());
        circlePaint.setColor(circle.getStrokeColor());
        canvas.drawCircle(at.x, at.y, radius, circlePaint);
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
            if (mapClickListener != null) mapClickListener.onMapClick(fromScreen(x, y, camera));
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
        // The default window here shows only the title; the SDK's default window also shows the
        // snippet.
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
