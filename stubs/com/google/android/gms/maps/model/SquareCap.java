// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.model.SquareCap (PolyLineUtil: startCap(SquareCap())).
package com.google.android.gms.maps.model;

public final class SquareCap extends Cap {
    public SquareCap() {
    }

    @Override
    public String toString() {
        return "[SquareCap]";
    }
}
