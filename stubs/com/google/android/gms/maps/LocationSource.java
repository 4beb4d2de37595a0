// Stand-in for Google Maps' LocationSource interface, so the app's LocationDetector can feed the
// stand-in map. The real library needs Google Play services, which no machine here has.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
