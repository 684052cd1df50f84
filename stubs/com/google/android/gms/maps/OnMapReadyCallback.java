// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.OnMapReadyCallback (implemented by LMBookRequestingMap, passed as a
// SAM lambda by LMMapSearchFragment).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
