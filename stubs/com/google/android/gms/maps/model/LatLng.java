/* Stand-in for the map library's position: c is the latitude, d the longitude, in degrees. */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double c;
    public final double d;

    public LatLng(double latitude, double longitude) {
        c = latitude;
        d = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + c + "," + d + ")";
    }
}
