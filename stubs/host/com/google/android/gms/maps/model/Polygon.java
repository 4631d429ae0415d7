// Stand-in for Google Maps' Polygon: keeps what it shows; the map lists the polygons not removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final PolygonOptions o;
    private Object tag;
    private boolean removed;

    public Polygon(PolygonOptions options) {
        o = options;
    }

    public List<LatLng> getPoints() { return o.points; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public int getFillColor() { return o.fillColor; }
    public int getStrokeColor() { return o.strokeColor; }
    public float getStrokeWidth() { return o.strokeWidth; }
    public float getZIndex() { return o.zIndex; }
    public void remove() { removed = true; }
    public boolean isRemoved() { return removed; }
}
