/* Stand-in for the map library's camera position: its target, and its zoom in d_2. */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float d_2;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.d_2 = zoom;
    }
}
