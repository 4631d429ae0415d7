// Stand-in for Google Maps' Projection: the visible region from camera and view size
// (Web Mercator, a 256 px world at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion region;

    Projection(LatLng target, float zoom, int width, int height) {
        double world = 256 * Math.pow(2, zoom);
        double x = (target.longitude + 180) / 360 * world;
        double s = Math.sin(Math.toRadians(target.latitude));
        double y = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
        // Longitudes past ±180 stay unwrapped here, unlike the real LatLng, which normalises them
        // into that range.
        region = new VisibleRegion(new LatLngBounds(
                new LatLng(lat(y + height / 2.0, world), (x - width / 2.0) / world * 360 - 180),
                new LatLng(lat(y - height / 2.0, world), (x + width / 2.0) / world * 360 - 180)));
    }

    private static double lat(double y, double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }

    public VisibleRegion getVisibleRegion() {
        return region;
    }
}
