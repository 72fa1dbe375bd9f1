/*
 * Copies each location fix into a shared tracker, then refreshes the tracker's display lines, base
 * marker, row logs and map centre. onLocationChanged reads the provider extras and decides whether
 * to drop the fix. It drops a network fix soon after a GPS fix, or a GPS fix that moved less than
 * its accuracy. It then rounds and stores the fix and writes rows. Latitude and longitude are
 * static fields of CellTracker, so all instances share them. onProviderDisabled zeroes the
 * position state, so the next GPS fix is handled as the first one.
 */
package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

/**
 * Track location provider updates.
 */
final class CellLocationListener implements LocationListener {
    final CellTracker tracker;

    /**
     * Constructor.
     *
     * @param cellTracker tracker that receives the location updates.
     */
    CellLocationListener(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    /**
     * Location has changed, so update various fields.
     *
     * @param   location the new location fix
     */
    @Override
    public void onLocationChanged(Location location) {
        String provider = location.getProvider();
        boolean isGps = (provider.compareTo(LocationManager.GPS_PROVIDER) == 0);
        Bundle extras = location.getExtras();

        // Both fields are cleared first, so a fix with null or empty extras leaves them null.
        // travelState, satellites and isWifi then keep their earlier values.
        tracker.networkLocationType =  tracker.networkLocationSource = null;
        if (extras != null) {
            if (extras.size() > 0) {
                tracker.travelState = extras.getString("travelState");
                if (tracker.travelState != null) Log.i("onLocationChanged", "travelState "+ tracker.travelState +" (Location Listener)");
                // Bundle.getInt returns 0 when the key is absent.
                tracker.satellites = extras.getInt("satellites");
                tracker.networkLocationType = extras.getString("networkLocationType");
                tracker.networkLocationSource = extras.getString("networkLocationSource");
                tracker.isWifi = (tracker.networkLocationType != null && (tracker.networkLocationType.compareTo("wifi") == 0));
            }
        } else if (CellTracker.debug) Log.w("onLocationChanged", "EXTRA BUNDLE for Provider "+provider+" is NULL");

        // cellRowTime is updated even for fixes that are ignored below.
        tracker.cellRowTime = System.currentTimeMillis();

        // After a GPS fix, ignore non-GPS locations for a period.
        if (!isGps && tracker.gpsLocation && (tracker.cellRowTime < tracker.gpsSinceMs + 100000)) {
            // Reached when a network fix arrives less than 100000 ms (100 s) after the time of the
            // last accepted GPS fix. For example, GPS at T and network at T+60000 is dropped, and
            // the stored position keeps the GPS values.
            if (CellTracker.debug) Log.v("onLocationChanged", "Ignoring location update soon after update");
            return;
        }
        tracker.providerName	= provider;
        tracker.gpsLocation    = isGps;
        // The fix's own timestamp is stored, not the receive time held in cellRowTime.
        tracker.gpsSinceMs = location.getTime();
        CellTracker.latitude	= location.getLatitude();
        CellTracker.longitude	= location.getLongitude();
        // Round to six decimal places.
        int latE6 =(int)Math.round(CellTracker.latitude * 1000000);
        // Example: 37.4219999 * 1000000 rounds to 37422000, which gives 37.422. ±180 degrees
        // scaled this way still fits in an int.
        int lonE6 =(int)Math.round(CellTracker.longitude * 1000000);
        CellTracker.latitude = latE6 / 1000000.0;
        CellTracker.longitude = lonE6 / 1000000.0;
        tracker.altitude	= location.getAltitude();
        tracker.accuracy	= location.getAccuracy();
        tracker.speed		= location.getSpeed();
        tracker.bearing	= location.getBearing();
        // Speed keeps three decimals and bearing one. For example, 12.34567 becomes 12.346 and
        // 123.45 becomes 123.5.
        tracker.speed	= (float)(Math.round(tracker.speed * 1000.0f)/1000.0);
        tracker.bearing= (float)(Math.round(tracker.bearing * 10.0f)/10.0);

        if (tracker.gpsLocation) {
            if (CellTracker.gpsWrite && tracker.gpsFileStream != null) {
                String gpsRow = "GPS LL " + tracker.formatLogTime(tracker.gpsSinceMs) + " " + CellTracker.latitude + " " + CellTracker.longitude +
                        " alt " + tracker.altitude + " acc " + tracker.accuracy + " vel " + tracker.speed + " bea " + tracker.bearing;
                tracker.writeGpsRow(gpsRow + "\n");
            }

            // A zero previous point means there is no earlier fix, as after onProviderDisabled, so
            // the distance test is skipped.
            if (tracker.prevLatitude != 0.0 && tracker.prevLongitude != 0.0) {
                tracker.gpsDistance = tracker.distanceMeters(tracker.prevLatitude, tracker.prevLongitude, CellTracker.latitude, CellTracker.longitude);
                if (tracker.gpsDistance < tracker.accuracy) {
                    // jitterCount increases on every fix inside the accuracy radius. Up to 8 such
                    // fixes in a row are dropped, but only while the last accepted fix was GPS and
                    // no base position is valid; the ninth passes and resets the count. A dropped
                    // fix has already overwritten the position fields above, and it skips only the
                    // previous-point update and the display steps.
                    if (tracker.jitterCount++ < 8 && tracker.wasGpsFix && !tracker.baseValid) {
                        // Ignore the update if stationary.
                        return;
                    }
                }
            }
            tracker.prevLatitude = CellTracker.latitude;
            tracker.prevLongitude = CellTracker.longitude;
            tracker.jitterCount = 0;
        }
        else if (CellTracker.debug) {
            String source = tracker.networkLocationType == null ? "NETWORK" : tracker.networkLocationType.toUpperCase(Locale.US);
            // dT is the fix time minus the receive time.
            String networkRow = source + " " + CellTracker.latitude + " " + CellTracker.longitude + " R " + tracker.accuracy + " dT " + (tracker.gpsSinceMs - tracker.cellRowTime);
            Log.i("onLocationChanged", networkRow + " (Location Listener)");
        }

        // This is recorded only after the jitter test, so it describes the last fix that got this
        // far.
        tracker.wasGpsFix = tracker.gpsLocation;

        tracker.updateLine4(true);

        tracker.updateLine5(true);

        tracker.updateLine1(false, tracker.radioType);
        if (tracker.baseValid) {
            if (CellTracker.debug) Log.i("onLocationChanged", "bsLat/bsLon " + tracker.baseLat + " " + tracker.baseLon);
        }
        if (tracker.baseValid) tracker.updateLine6(TelephonyManager.PHONE_TYPE_CDMA);
        tracker.showBaseMarkerIf(tracker.baseValid, tracker.sectorDigit);
        if (CellTracker.cellWrite && tracker.cellFileStream != null) {
            // A GPS fix logs GPS. A network fix logs WIFI when networkLocationType was "wifi", and
            // NETWORK otherwise.
            LogEvent event = tracker.gpsLocation ? LogEvent.GPS : (tracker.isWifi ? LogEvent.WIFI : LogEvent.NETWORK);
            tracker.writeCellRow(event);
        }

        if (tracker.centerMap) {
            // The map is centred on the unrounded coordinates, not the six-decimal values stored
            // above.
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            if (CellTracker.debug) Log.w("onLocationChanged", "LatLng (" + lat + ", " + lon + ")");
            tracker.centerMap(lat, lon);
        }
    }

    /**
     * Status of location provider has changed. This function reads the number of satellites.
     *
     * @param   provider the Location provider
     * @param   status of location provider
     * @param   extras bundle of values, which includes a "satellites" key
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // -1 remains when extras are null or empty, so the log shows that the satellite count is
        // unknown.
        int satellites = -1;

        if (extras != null && extras.size() > 0) satellites = extras.getInt("satellites");
        if (CellTracker.debug) Log.v("onStatusChanged", "Provider: " + provider +
                " status: " + tracker.describeAvailability(status) + " (" + status + ") " + satellites + " satellites");
     }

    /**
     * Receives status change when provider is enabled.
     *
     * {@inheritDoc}
     * @param   provider the location provider
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (CellTracker.debug) Log.i("onProviderEnabled", provider + " enabled");
    }

    /**
     * Receives status change when provider is disabled.
     *
     * {@inheritDoc}
     * @param   provider the location provider
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (CellTracker.debug) Log.i("onProviderDisabled", provider + " disabled");
        tracker.providerName = "none";
        // Zeroing the previous point as well disables the jitter test until a new GPS fix sets it.
        CellTracker.latitude = CellTracker.longitude = tracker.altitude = 0;
        tracker.prevLatitude = tracker.prevLongitude = 0;
        tracker.accuracy = tracker.speed = tracker.bearing = 0;
        tracker.gpsSinceMs = 0;
        tracker.locationCount = 0;
    }
}
