// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.model.Dot (PolyLineUtil companion constant CIRCLE_DOT = Dot()).
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
    }

    @Override
    public String toString() {
        return "[Dot]";
    }
}
