// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.model.BitmapDescriptor, written from the app's call sites: an icon
// made by BitmapDescriptorFactory and handed to MarkerOptions.icon / Marker.setIcon.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private final float hue;
    private Bitmap decoded;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** Stand-in only: the bitmap given to fromBitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Stand-in only: the drawable id given to fromResource, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** Stand-in only: the hue given to defaultMarker, or -1 when the icon is a bitmap or resource. */
    public float getHue() {
        return hue;
    }

    /** Stand-in only: the image to draw (decoded once from the resource), or null for a default marker. */
    public Bitmap toBitmap(Resources resources) {
        if (bitmap != null) return bitmap;
        if (resourceId != 0 && decoded == null && resources != null) {
            decoded = BitmapFactory.decodeResource(resources, resourceId);
        }
        return decoded;
    }
}
