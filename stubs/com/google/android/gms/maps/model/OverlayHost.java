// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// not a class of the real library: the plumbing by which Marker and Polyline tell the stand-in
// GoogleMap that they changed (redraw) or were removed.
package com.google.android.gms.maps.model;

public interface OverlayHost {
    void onOverlayChanged(Object overlay);

    void onOverlayRemoved(Object overlay);
}
