// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.model.Gap (PolyLineUtil companion constant CIRCLE_GAP = Gap(10f)).
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = Math.max(length, 0f);
    }

    @Override
    public String toString() {
        return "[Gap: length=" + length + "]";
    }
}
