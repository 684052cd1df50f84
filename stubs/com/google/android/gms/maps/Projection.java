// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.Projection, written from the app's call sites (toScreenLocation,
// fromScreenLocation, visibleRegion.latLngBounds). A snapshot of the camera, map size and padding
// at the time getProjection() was called, using the Web Mercator projection of a 256 dp tile world
// (2^zoom tiles across), with the camera target at the centre of the padded map area.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double targetX;
    private final double targetY;
    private final double scale;
    private final float centerX;
    private final float centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.targetX = worldX(camera.target.longitude);
        this.targetY = worldY(camera.target.latitude);
        this.scale = worldSize(camera.zoom, density);
        this.width = width;
        this.height = height;
        this.centerX = padding[0] + (width - padding[0] - padding[2]) / 2f;
        this.centerY = padding[1] + (height - padding[1] - padding[3]) / 2f;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - targetX;
        if (dx > 0.5) dx -= 1.0;
        if (dx < -0.5) dx += 1.0;
        double dy = worldY(location.latitude) - targetY;
        return new Point((int) Math.round(centerX + dx * scale), (int) Math.round(centerY + dy * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng topLeft = fromScreen(0, 0);
        LatLng bottomRight = fromScreen(width, height);
        double west = topLeft.longitude;
        double east = bottomRight.longitude;
        if (width / scale >= 1.0) {
            west = -180.0;
            east = 180.0;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(bottomRight.latitude, west), new LatLng(topLeft.latitude, east)));
    }

    private LatLng fromScreen(double x, double y) {
        double wx = targetX + (x - centerX) / scale;
        double wy = targetY + (y - centerY) / scale;
        wy = Math.max(0.0, Math.min(1.0, wy));
        return new LatLng(latitude(wy), (wx - 0.5) * 360.0);
    }

    // Web Mercator helpers, in world units (the whole world is 1 x 1).
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    static double worldX(double longitude) {
        return longitude / 360.0 + 0.5;
    }

    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        s = Math.max(-0.9999, Math.min(0.9999, s));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latitude(double worldY) {
        double m = (0.5 - worldY) * 2 * Math.PI;
        return Math.toDegrees(2 * Math.atan(Math.exp(m)) - Math.PI / 2);
    }
}
