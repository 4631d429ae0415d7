// Stand-in for Google Maps' BitmapDescriptor: keeps the drawable resource id of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable given to fromResource, 0 for the default marker (test observation). */
    public int getResourceId() {
        return resourceId;
    }
}
