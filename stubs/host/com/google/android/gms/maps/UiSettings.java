// Stand-in for Google Maps' UiSettings: keeps the switches (nothing is drawn).
package com.google.android.gms.maps;

/**
 * Scroll, zoom and tilt share one switch here; the real class gives each its own setter.
 */
public final class UiSettings {
    private boolean gestures = true, rotateGestures = true, myLocationButton = true, compass = true, mapToolbar = true;

    public void setAllGesturesEnabled(boolean on) { gestures = on; rotateGestures = on; }
    public void setRotateGesturesEnabled(boolean on) { rotateGestures = on; }
    public void setMyLocationButtonEnabled(boolean on) { myLocationButton = on; }
    public void setCompassEnabled(boolean on) { compass = on; }
    public void setMapToolbarEnabled(boolean on) { mapToolbar = on; }

    /** Scroll, zoom and tilt gestures (set by setAllGesturesEnabled). */
    public boolean isGesturesEnabled() { return gestures; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public boolean isCompassEnabled() { return compass; }
    public boolean isMapToolbarEnabled() { return mapToolbar; }
}
