/* Stand-in for the map library's ready callback. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    /** Called on the main thread with the fragment's map. */
    void bg(GoogleMap googleMap);
}
