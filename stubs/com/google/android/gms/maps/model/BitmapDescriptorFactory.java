// Stand-in for Google Maps' BitmapDescriptorFactory: loads nothing, keeps the resource id.
// The real library needs Google Play services, which no machine here has.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
