/* Stand-in for the map library's marker options. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;
    String title;
    String snippet;

    public MarkerOptions c(LatLng position) { this.position = position; return this; }
    public MarkerOptions d(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions e(String title) { this.title = title; return this; }
    public MarkerOptions f(String snippet) { this.snippet = snippet; return this; }
}
