// Stand-in for the Places SDK's Place: a name and a point; Serializable so it rides in an Intent.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public final class Place implements Serializable {
    public enum Field { ID, NAME, LAT_LNG }

    private final String name;
    private final double latitude, longitude;

    private Place(String name, LatLng latLng) {
        this.name = name;
        // Building without a point throws NullPointerException here; real places allow it, with
        // getLatLng null.
        latitude = latLng.latitude;
        longitude = latLng.longitude;
    }

    public String getName() { return name; }
    public LatLng getLatLng() { return new LatLng(latitude, longitude); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String name;
        private LatLng latLng;

        public Builder setName(String name) { this.name = name; return this; }
        public Builder setLatLng(LatLng latLng) { this.latLng = latLng; return this; }
        public Place build() { return new Place(name, latLng); }
    }
}
