// Stand-in for Android Maps Extensions' Marker: holds state, draws nothing. The real library
// needs Google Play services, which no machine here has.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

/**
 * Nothing can move it once added, unlike the library's Marker, which has setPosition.
 */
public class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;

    Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    /** The icon; getIcon().getResourceId() tells which drawable it shows. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
