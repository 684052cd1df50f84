// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.CameraUpdate: an opaque camera move made by CameraUpdateFactory and
// applied by GoogleMap.moveCamera/animateCamera (which works out the new CameraPosition).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final int NEW_CAMERA_POSITION = 1;
    static final int NEW_LAT_LNG = 2;
    static final int NEW_LAT_LNG_ZOOM = 3;
    static final int NEW_LAT_LNG_BOUNDS = 4;
    static final int ZOOM_TO = 5;

    final int kind;
    final CameraPosition cameraPosition;
    final LatLng latLng;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(int kind, CameraPosition cameraPosition, LatLng latLng, float zoom, LatLngBounds bounds, int padding) {
        this.kind = kind;
        this.cameraPosition = cameraPosition;
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * Describes the move, for example "CameraUpdate{newLatLngZoom <point>, 15.0}", where the real
     * CameraUpdate keeps no such text and prints as a plain object.
     */
    @Override
    public String toString() {
        switch (kind) {
            case NEW_CAMERA_POSITION: return "CameraUpdate{newCameraPosition " + cameraPosition + "}";
            case NEW_LAT_LNG: return "CameraUpdate{newLatLng " + latLng + "}";
            case NEW_LAT_LNG_ZOOM: return "CameraUpdate{newLatLngZoom " + latLng + ", " + zoom + "}";
            case NEW_LAT_LNG_BOUNDS: return "CameraUpdate{newLatLngBounds " + bounds + ", " + padding + "}";
            default: return "CameraUpdate{zoomTo " + zoom + "}";
        }
    }
}
