// Stand-in for Android Maps Extensions' GoogleMap: holds markers, camera, settings and the location
// source, draws nothing. The real library needs Google Play services, which no machine
// here has.
package com.androidmapsextensions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = CameraPosition.builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnCameraChangeListener cameraListener;
    private LocationSource locationSource;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** The map counts as shown from here on: one camera change report is posted. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
        reportCamera();
    }

    /** There is no location dot to draw. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (source != null) {
            // The listener drops every location, and the source is activated as soon as it is set,
            // whatever setMyLocationEnabled says; the Maps library activates it only while the
            // my-location layer is on.
            source.activate(location -> { });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** The map's own list: changing it changes the map. */
    public List<Marker> getMarkers() {
        return markers;
    }

    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        reportCamera();
    }

    // Posted, never called at once: a listener that moves the camera would otherwise recurse.
    private void reportCamera() {
        CameraPosition reported = camera;
        mainHandler.post(() -> {
            if (cameraListener != null) {
                cameraListener.onCameraChange(reported);
            }
        });
    }
}
