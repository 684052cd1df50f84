// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.model.Marker, written from the app's call sites (remove, setIcon,
// position, isVisible, alpha - the last set reflectively by ObjectAnimator.ofFloat(marker, "alpha"))
// plus rotation, anchor, tag, flat, zIndex. Keeps its state; the map redraws it.
package com.google.android.gms.maps.model;

public final class Marker {
    private final OverlayHost host;
    private final String id;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float rotation;
    private boolean flat;
    private boolean visible;
    private float alpha;
    private float zIndex;
    private Object tag;
    private boolean removed;

    /** Stand-in: made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options, OverlayHost host, String id) {
        this.host = host;
        this.id = id;
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Position must be set before adding a marker");
        }
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.rotation = options.getRotation();
        this.flat = options.isFlat();
        this.visible = options.isVisible();
        this.alpha = options.getAlpha();
        this.zIndex = options.getZIndex();
    }

    private void changed() {
        if (host != null && !removed) host.onOverlayChanged(this);
    }

    public String getId() {
        return id;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        if (host != null) host.onOverlayRemoved(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = latlng;
        changed();
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
        changed();
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        changed();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        changed();
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
        changed();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        changed();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Stand-in only: the current icon (null = default marker). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Stand-in only: horizontal anchor, 0..1 of the icon width (default 0.5). */
    public float getAnchorU() {
        return anchorU;
    }

    /** Stand-in only: vertical anchor, 0..1 of the icon height (default 1.0 = bottom). */
    public float getAnchorV() {
        return anchorV;
    }

    /** Stand-in only: whether remove() was called. */
    public boolean isRemoved() {
        return removed;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && ((Marker) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
