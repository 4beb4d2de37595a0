// Stand-in for Google Maps' CameraUpdate: holds the camera change to apply; the stand-in map
// applies it. The real library needs Google Play services, which no machine here has.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition position;
    private final boolean keepBearing;

    CameraUpdate(CameraPosition position, boolean keepBearing) {
        this.position = position;
        this.keepBearing = keepBearing;
    }

    /** The camera after this update is applied to current. */
    public CameraPosition applyTo(CameraPosition current) {
        return keepBearing
                ? CameraPosition.builder(position).bearing(current.bearing).build()
                : position;
    }
}
