/* Stand-in for the map library's map. Nothing is drawn: it keeps the camera, the map type, the
 * settings, the markers and circles and the listeners, so the app runs and a run can see them. */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), 2.0f);

    public final List<Marker> markers = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public int mapType = 1;
    public boolean myLocationEnabled = false;
    public OnMyLocationButtonClickListener myLocationButtonListener;
    public OnCircleClickListener circleClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    /** The camera position. */
    public CameraPosition a() {
        return camera;
    }

    /** Moves the camera. */
    public void b(CameraUpdate update) {
        camera = update.applyTo(camera);
    }

    public Circle c(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public Marker d(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /** Sets the map type. */
    public void e(int type) {
        mapType = type;
    }

    /** Turns the my-location layer on or off. */
    public void f(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The device's last known GPS location while the my-location layer is on, else null. */
    public Location g() {
        if (!myLocationEnabled) return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public UiSettings h() {
        return uiSettings;
    }

    public void i(OnMyLocationButtonClickListener listener) {
        myLocationButtonListener = listener;
    }

    public void j(OnCircleClickListener listener) {
        circleClickListener = listener;
    }
}
