// Stand-in for Google Maps' BitmapDescriptor: only remembers the drawable resource id.
// The real library needs Google Play services, which no machine here has.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
