/* Stand-in for the map library's circle options. */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng center;
    double radius;
    /**
     * An unset stroke colour stays 0, which is transparent, unlike the library, where it defaults
     * to black.
     */
    int strokeColor;
    int fillColor;
    boolean clickable;

    public CircleOptions b(LatLng center) { this.center = center; return this; }
    public CircleOptions c(double radius) { this.radius = radius; return this; }
    public CircleOptions d(int color) { strokeColor = color; return this; }
    public CircleOptions e(int color) { fillColor = color; return this; }
    public CircleOptions f(boolean clickable) { this.clickable = clickable; return this; }
}
