// Stand-in for Google Maps' GoogleMap (Play services maps do not run here): draws nothing and keeps
// what it would show. My location comes from Android's LocationManager (GPS and network providers).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_TERRAIN = 3, MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    private final LocationManager locationManager;
    View view;
    private LatLng target = new LatLng(0, 0);
    private float zoom, minZoom;
    private int mapType = MAP_TYPE_NORMAL;
    private int[] padding = new int[4];
    private String style;
    private boolean myLocation;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private OnCameraIdleListener idleListener;
    private OnCameraMoveListener moveListener;
    private OnMyLocationChangeListener myLocationListener;
    private OnMarkerClickListener markerClickListener;
    private final LocationListener locationListener = location -> {
        if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
    };

    GoogleMap(Context context) {
        locationManager = context.getSystemService(LocationManager.class);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        // Only the minimum zoom preference bounds the zoom here; the real map also caps it at the
        // map's maximum zoom and keeps latitude within its range.
        if (update.zoom != null) zoom = Math.max(update.zoom, minZoom);
        // Like the real map, the listeners hear of the move after the call returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (moveListener != null) moveListener.onCameraMove();
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once, so the move listener hears a single move; the real map animates over time
        // and calls it repeatedly.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    /** The view's size, or 320x480 px while it has none. */
    public Projection getProjection() {
        boolean sized = view != null && view.getWidth() > 0 && view.getHeight() > 0;
        return new Projection(target, zoom, sized ? view.getWidth() : 320, sized ? view.getHeight() : 480);
    }

    public void setMinZoomPreference(float min) { minZoom = min; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public void setPadding(int left, int top, int right, int bottom) { padding = new int[] {left, top, right, bottom}; }
    /**
     * Returns nothing and never parses the style here; the real method returns false when the
     * style fails to parse.
     */
    public void setMapStyle(MapStyleOptions options) { style = options == null ? null : options.getJson(); }
    public UiSettings getUiSettings() { return uiSettings; }

    public void setOnCameraIdleListener(OnCameraIdleListener l) { idleListener = l; }
    public void setOnCameraMoveListener(OnCameraMoveListener l) { moveListener = l; }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }

    public void setMyLocationEnabled(boolean on) {
        myLocation = on;
        if (!on) {
            stopLocation();
            return;
        }
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            if (locationManager.getAllProviders().contains(p))
                locationManager.requestLocationUpdates(p, 0, 0, locationListener, Looper.getMainLooper());
    }

    /** The map view is gone: no more location updates. */
    void stopLocation() {
        locationManager.removeUpdates(locationListener);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        markers.add(m);
        return m;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(options);
        polygons.add(p);
        return p;
    }

    public void clear() {
        for (Marker m : markers) m.remove();
        for (Polygon p : polygons) p.remove();
        markers.clear();
        polygons.clear();
    }

    // Test observation hooks (not part of the map's API as the app uses it); kept minimal.

    public List<Marker> getMarkers() {
        List<Marker> shown = new ArrayList<>();
        for (Marker m : markers) if (!m.isRemoved()) shown.add(m);
        return shown;
    }

    public List<Polygon> getPolygons() {
        List<Polygon> shown = new ArrayList<>();
        for (Polygon p : polygons) if (!p.isRemoved()) shown.add(p);
        return shown;
    }

    public boolean isMyLocationEnabled() { return myLocation; }
    public String getMapStyle() { return style; }
    public int[] getPadding() { return padding.clone(); }

    /** Does what a user's tap on the marker does: calls the marker click listener. */
    public boolean clickMarker(Marker marker) {
        // A false result does nothing more here; the real map then centres the camera on the
        // marker and opens its info window.
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
