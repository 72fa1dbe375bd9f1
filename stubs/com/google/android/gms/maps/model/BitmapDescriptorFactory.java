/* Stand-in for the map library's marker image factory. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    /** The image of a drawable resource. */
    public static BitmapDescriptor c(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
