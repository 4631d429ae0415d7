// Stand-in for Google Maps' PolygonOptions: what addPolygon starts a polygon with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    /**
     * Defaults here are zero; the real stroke is 10 px, opaque black.
     */
    float strokeWidth, zIndex;
    int strokeColor, fillColor;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) this.points.add(p);
        return this;
    }

    public PolygonOptions strokeWidth(float width) { strokeWidth = width; return this; }
    public PolygonOptions strokeColor(int color) { strokeColor = color; return this; }
    public PolygonOptions fillColor(int color) { fillColor = color; return this; }
    public PolygonOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
}
