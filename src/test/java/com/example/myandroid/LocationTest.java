package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.junit.Test;

/** Location fixes with their filters, and GNSS status. */
public class LocationTest extends TrackerTestBase {

    @Test
    public void gpsFixShowsTheRoundedPositionLogsItAndCentresTheMap() throws Exception {
        launch();
        deliver(fix(LocationManager.GPS_PROVIDER, 37.42249996, -122.0841, 12));

        assertEquals("GPS  37.42250 -122.08410 h 0", shown(4));
        assertEquals("R  12 vel 0.00 azi   0", shown(5));
        assertEquals(37.4225, CellTracker.latitude, 0.0);
        assertEquals(1, countRows("gps", "GPS LL "));
        assertTrue(rows("gps").get(0).contains(" 37.4225 -122.0841 alt 0.0 acc 12.0"));
        assertEquals(1, countRows("cell", ",GPS,"));
        assertEquals(37.42249996, map().a().target.c, 0.0);

        // Turning the GPS provider off sets the position back to 0.0 and the provider name to
        // none.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals(0.0, CellTracker.latitude, 0.0);
        assertEquals("none", tracker.providerName);
    }

    @Test
    public void networkFixesAreLabelledByTheirSourceAndIgnoredSoonAfterGps() throws Exception {
        launch();
        deliver(network(40.5, -74.0, "wifi"));
        assertEquals("WIFI 40.50000 -74.00000", shown(4));
        assertEquals(1, countRows("cell", ",WIFI,"));

        advanceSeconds(3);
        deliver(fix(LocationManager.GPS_PROVIDER, 40.6, -74.1, 10));
        advanceSeconds(3);
        // Three seconds after a GPS fix, a network fix changes nothing and writes no NETWORK row.
        deliver(network(40.7, -74.2, "cell"));
        assertEquals(40.6, CellTracker.latitude, 0.0);
        assertEquals(0, countRows("cell", ",NETWORK,"));

        // A GPS fix taken more than 100 s ago no longer holds network fixes back.
        advanceSeconds(3);
        Location old = fix(LocationManager.GPS_PROVIDER, 40.65, -74.1, 10);
        old.setTime(System.currentTimeMillis() - 101000);
        deliver(old);
        advanceSeconds(3);
        // With the last GPS fix older than 100 s, the cell-type network fix is taken and logged as
        // NETWORK.
        deliver(network(40.8, -74.2, "cell"));
        assertEquals(40.8, CellTracker.latitude, 0.0);
        assertEquals(1, countRows("cell", ",NETWORK,"));
    }

    private static Location network(double lat, double lon, String type) {
        // Network fixes carry 30 m accuracy.
        Location location = fix(LocationManager.NETWORK_PROVIDER, lat, lon, 30);
        Bundle extras = new Bundle();
        extras.putString("networkLocationType", type);
        location.setExtras(extras);
        return location;
    }

    @Test
    public void gpsFixesWithinTheirAccuracyAreDroppedEightTimesInARow() throws Exception {
        launch();
        // Fixes that swing 25 m to and fro, less than their 50 m accuracy.
        for (int k = 0; k < 10; k++) {
            advanceSeconds(3);
            // 0.000225 degrees of latitude is about 25 m; odd k moves north and even k returns.
            deliver(fix(LocationManager.GPS_PROVIDER, 40.5 + (k % 2) * 0.000225, -74.0, 50));
        }
        // The first fix and the tenth are taken; the eight between are dropped.
        assertEquals(10, countRows("gps", "GPS LL "));
        // Every fix is logged to the gps file, but after eight drops in a row the next fix is
        // taken anyway. That tenth fix, with k = 9, leaves the latitude at 40.500225.
        assertEquals(2, countRows("cell", ",GPS,"));
        assertEquals(40.500225, CellTracker.latitude, 1e-9);

        advanceSeconds(3);
        // A jump of about 11 km, far beyond the 50 m accuracy, is taken at once.
        deliver(fix(LocationManager.GPS_PROVIDER, 40.6, -74.0, 50));
        assertEquals(3, countRows("cell", ",GPS,"));
    }

    @Test
    public void gnssStatusIsLoggedAndCountedOnLine5() throws Exception {
        launch();
        deliver(fix(LocationManager.GPS_PROVIDER, 40.5, -74.0, 8));
        shadowOf(locations).simulateGnssStatusStarted();
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid : new int[] {5, 12, 20}) {
            // The arguments are constellation, svid, C/N0 30, elevation 45, azimuth 90, and
            // ephemeris and almanac both true. Used in fix is true only for svid below 20, so 5
            // and 12 are used and 20 is not.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid < 20,
                    false, 0, false, 0);
        }
        shadowOf(locations).simulateGnssStatus(status.build());
        shadowOf(locations).simulateGnssStatusFirstFix(4500);
        shadowOf(locations).simulateGnssStatusStopped();
        idle();

        // Sat 2/3 is the used satellites over those seen.
        assertEquals("R   8 vel 0.00 azi   0 Sat 2/3", shown(5));
        // Started, status, first fix and stopped each add a GNSS SL row. Row 0 is the GPS fix, so
        // row 4 is the stopped one, and 4500 ms prints as 4.5 sec.
        assertEquals(4, countRows("gps", "GNSS SL "));
        assertEquals(1, countRows("gps", "of 3 satellites, 3 have almanac, 3 have ephemeris, 2 used"));
        assertEquals(1, countRows("gps", "TimetoFirstFix 4.5 sec"));
        assertTrue(rows("gps").get(4).endsWith(" STOPPED"));
    }
}
