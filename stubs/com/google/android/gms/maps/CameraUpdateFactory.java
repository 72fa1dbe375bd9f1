/* Stand-in for the map library's camera update factory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    /** Zoom to a level. */
    public static CameraUpdate c(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    /** Move to a target. */
    public static CameraUpdate d(LatLng target) {
        return new CameraUpdate(target, null);
    }
}
