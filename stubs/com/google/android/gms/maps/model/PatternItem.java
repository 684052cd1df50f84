// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.model.PatternItem, the base of Dot and Gap.
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
