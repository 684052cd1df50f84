// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.GoogleMap, written from the app's call sites. It keeps the markers,
// polylines, camera position, padding, map type, my-location flag, UI settings and listeners.
// moveCamera/animateCamera change the camera at once (animateCamera does not animate) and then,
// posted on the main looper, tell the listeners onCameraMoveStarted(REASON_DEVELOPER_ANIMATION),
// onCameraMove and onCameraIdle (changes made in one looper turn give one round of calls).
// setOnMapLoadedCallback calls back once, posted on the main looper. When a map view is attached
// (SupportMapFragment) the markers and polylines are drawn on it and its size is used for
// newLatLngBounds and the projection; otherwise the screen size is used.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.OverlayHost;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private int nextId;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private int pendingMoveReason;
    private MapCanvasView view;

    private final OverlayHost host = new OverlayHost() {
        @Override
        public void onOverlayChanged(Object overlay) {
            redraw();
        }

        @Override
        public void onOverlayRemoved(Object overlay) {
            markers.remove(overlay);
            polylines.remove(overlay);
            redraw();
        }
    };

    private final Runnable dispatchCameraEvents = new Runnable() {
        @Override
        public void run() {
            int reason = pendingMoveReason;
            pendingMoveReason = 0;
            if (reason == 0) return;
            if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        }
    };

    /** Stand-in: SupportMapFragment makes one per fragment; tests may make one without a view. */
    public GoogleMap() {
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(resolve(update), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) {
        setCamera(resolve(update), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        redraw();
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), padding.clone(), density());
    }

    // ---- overlays ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, host, "m" + (nextId++));
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, host, "pl" + (nextId++));
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    // ---- settings ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        this.mapType = type;
        redraw();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Like the real map, needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION to switch it on. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            Context context = view != null ? view.getContext() : null;
            if (context != null
                    && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
        }
        this.myLocationEnabled = enabled;
        if (view != null) view.showMyLocationButton(enabled);
        redraw();
    }

    // ---- listeners ----

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.cameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    /** Called back once, posted on the main looper; a later call replaces a callback still pending. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        this.mapLoadedCallback = callback;
        if (callback == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mapLoadedCallback == callback) {
                    mapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            }
        });
    }

    // ---- stand-in only (not in the real API): for tests ----

    /** Markers on the map (added and not removed), in the order added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Polylines on the map (added and not removed), in the order added. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** Padding as set by setPadding: left, top, right, bottom. */
    public int[] getPadding() {
        return padding.clone();
    }

    /** As if the user dragged/zoomed the map: camera listeners are told with REASON_GESTURE. */
    public void simulateGesture(CameraUpdate update) {
        setCamera(resolve(update), OnCameraMoveStartedListener.REASON_GESTURE);
    }

    /** As if the user tapped the map at point (outside any marker). */
    public void simulateClick(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    // ---- inner workings ----

    void attachView(MapCanvasView view) {
        this.view = view;
    }

    List<Marker> markersForDrawing() {
        return markers;
    }

    List<Polyline> polylinesForDrawing() {
        return polylines;
    }

    private void redraw() {
        if (view != null) view.invalidate();
    }

    private void setCamera(CameraPosition position, int reason) {
        camera = position;
        redraw();
        if (pendingMoveReason == 0) {
            pendingMoveReason = reason;
            mainHandler.post(dispatchCameraEvents);
        }
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private CameraPosition resolve(CameraUpdate u) {
        switch (u.kind) {
            case CameraUpdate.NEW_CAMERA_POSITION:
                return new CameraPosition(u.cameraPosition.target, clampZoom(u.cameraPosition.zoom),
                        u.cameraPosition.tilt, u.cameraPosition.bearing);
            case CameraUpdate.NEW_LAT_LNG:
                return new CameraPosition(u.latLng, camera.zoom, camera.tilt, camera.bearing);
            case CameraUpdate.NEW_LAT_LNG_ZOOM:
                return new CameraPosition(u.latLng, clampZoom(u.zoom), camera.tilt, camera.bearing);
            case CameraUpdate.ZOOM_TO:
                return new CameraPosition(camera.target, clampZoom(u.zoom), camera.tilt, camera.bearing);
            case CameraUpdate.NEW_LAT_LNG_BOUNDS:
            default:
                return fit(u.bounds, u.padding);
        }
    }

    /** The camera that shows the whole of bounds inside the padded map area less padding px each side. */
    private CameraPosition fit(LatLngBounds bounds, int boundsPadding) {
        int w = width() - padding[0] - padding[2];
        int h = height() - padding[1] - padding[3];
        // The real map throws when the padding leaves no room; a phone-sized padding easily does
        // on Robolectric's small default screen, so here the padding is dropped instead.
        if (w - 2 * boundsPadding > 0 && h - 2 * boundsPadding > 0) {
            w -= 2 * boundsPadding;
            h -= 2 * boundsPadding;
        }
        w = Math.max(w, 1);
        h = Math.max(h, 1);
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double spanX = (west <= east ? east - west : east - west + 360.0) / 360.0;
        double northY = Projection.worldY(bounds.northeast.latitude);
        double southY = Projection.worldY(bounds.southwest.latitude);
        double spanY = southY - northY;
        double tile = 256.0 * density();
        double zoomX = spanX > 0 ? Math.log(w / (tile * spanX)) / Math.log(2) : MAX_ZOOM;
        double zoomY = spanY > 0 ? Math.log(h / (tile * spanY)) / Math.log(2) : MAX_ZOOM;
        float zoom = clampZoom((float) Math.min(zoomX, zoomY));
        double centerLng = west <= east ? (west + east) / 2.0 : (west + east + 360.0) / 2.0;
        double centerLat = Projection.latitude((northY + southY) / 2.0);
        return new CameraPosition(new LatLng(centerLat, centerLng), zoom, camera.tilt, camera.bearing);
    }

    private DisplayMetrics metrics() {
        Resources resources = view != null ? view.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics();
    }

    private int width() {
        if (view != null && view.getWidth() > 0) return view.getWidth();
        return metrics().widthPixels;
    }

    private int height() {
        if (view != null && view.getHeight() > 0) return view.getHeight();
        return metrics().heightPixels;
    }

    float density() {
        return metrics().density;
    }
}
