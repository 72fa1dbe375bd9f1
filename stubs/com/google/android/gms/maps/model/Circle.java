/* Stand-in for the map library's circle: a copy of its options while it is on the map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> onMap;
    private final LatLng center;
    private final double radius;
    public final int strokeColor;
    public final int fillColor;
    public final boolean clickable;

    public Circle(List<Circle> onMap, CircleOptions options) {
        this.onMap = onMap;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        clickable = options.clickable;
    }

    /** Removes the circle from the map. */
    public void a() {
        onMap.remove(this);
    }

    /** The centre. */
    public LatLng b() {
        return center;
    }

    /** The radius in metres. */
    public double c() {
        return radius;
    }
}
