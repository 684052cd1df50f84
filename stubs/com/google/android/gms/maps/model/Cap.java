// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.model.Cap, the base of SquareCap (PolylineOptions.startCap/endCap).
package com.google.android.gms.maps.model;

public class Cap {
    protected Cap() {
    }
}
