// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.model.BitmapDescriptorFactory, written from the app's call sites
// (fromResource, fromBitmap) plus defaultMarker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId, -1f);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) throw new NullPointerException("image must not be null");
        return new BitmapDescriptor(image, 0, -1f);
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null, 0, HUE_RED);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(null, 0, hue);
    }
}
