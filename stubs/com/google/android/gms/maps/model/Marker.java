/* Stand-in for the map library's marker: a copy of its options while it is on the map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> onMap;
    public final LatLng position;
    public final BitmapDescriptor icon;
    public final String title;
    public final String snippet;

    public Marker(List<Marker> onMap, MarkerOptions options) {
        this.onMap = onMap;
        position = options.position;
        icon = options.icon;
        title = options.title;
        snippet = options.snippet;
    }

    /** Removes the marker from the map. */
    public void a() {
        onMap.remove(this);
    }
}
