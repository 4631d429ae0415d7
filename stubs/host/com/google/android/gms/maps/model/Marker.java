// Stand-in for Google Maps' Marker: keeps what it shows; the map lists the markers not removed.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private Object tag;
    private BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();
    private float anchorU = 0.5f, anchorV = 1f, alpha = 1f;
    private boolean visible = true, removed;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }
    public float[] getAnchor() { return new float[] {anchorU, anchorV}; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void remove() { removed = true; }
    public boolean isRemoved() { return removed; }
}
