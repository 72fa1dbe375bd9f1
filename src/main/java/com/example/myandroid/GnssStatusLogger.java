/*
 * Receives GNSS status callbacks and turns each into a "GNSS SL" line for the debug log. When GPS
 * writing is on and the tracker's GPS file stream is open, the same line also goes to the file
 * through writeGpsRow. Start and stop reset the tracker's tracked and used satellite counts, and a
 * first fix reports time to first fix with the last known position if there is one. Each satellite
 * update counts satellites with almanac, with ephemeris and used in the fix, and stores the totals
 * on the tracker. It may also emit one "GNSS PR" row per satellite, and it redraws the tracker's
 * fifth display line only when the totals differ from the last ones drawn.
 */
package com.example.myandroid;

import android.location.GnssStatus;
import android.location.Location;
import android.util.Log;

final class GnssStatusLogger extends GnssStatus.Callback {

    final CellTracker tracker;
    String logTag = "onGnssStatusChanged";
    String callbackSuffix = "(Callback)";
    String extraSuffix = "";
    /**
     * Last built line; each callback overwrites it before use, so it carries nothing from one
     * callback to the next.
     */
    String message;

    GnssStatusLogger(CellTracker owner) { tracker = owner; }

    @Override
    public void onStarted() {
        long now = System.currentTimeMillis();
        // Both counts drop to zero, but the previous-count fields are left alone, so the next
        // satellite update compares its new totals with the last ones drawn.
        tracker.satsTracked = tracker.satsUsed = 0;
        message = "GNSS SL " + tracker.formatLogTime(now) + " STARTED";
        if (CellTracker.debug) Log.v(logTag, message + " " + callbackSuffix);
        if (CellTracker.gpsWrite && tracker.gpsFileStream != null) {
            tracker.writeGpsRow(message + "\n");
        }
    }

    @Override
    public void onStopped() {
        long now = System.currentTimeMillis();
        tracker.satsTracked = tracker.satsUsed = 0;
        message = "GNSS SL " + tracker.formatLogTime(now) + " STOPPED";
        if (CellTracker.debug) Log.v(logTag, message + " " + callbackSuffix);
        if (CellTracker.gpsWrite && tracker.gpsFileStream != null) {
            tracker.writeGpsRow(message + "\n");
        }
    }

    @Override
    public void onFirstFix(int ttffMillis) {
        long now = System.currentTimeMillis();
        Location lastKnown = tracker.getLastKnownLocation();
        message = "GNSS SL " + tracker.formatLogTime(now) + " ";
        if (lastKnown != null) {
            message += lastKnown.getLatitude() + ", " + lastKnown.getLongitude() + " ";
        }
        // Milliseconds become seconds by floating division, e.g. 2350 gives 2.35 sec.
        message += "TimetoFirstFix " + ttffMillis / 1000.0 + " sec";
        if (CellTracker.debug) Log.v(logTag, message + " " + callbackSuffix);
        if (CellTracker.gpsWrite && tracker.gpsFileStream != null) {
            tracker.writeGpsRow(message + "\n");
        }
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        // Per-update tallies; one satellite can add to all three.
        int almanacCount = 0, ephemerisCount = 0, usedInFixCount = 0;
        long now = System.currentTimeMillis();
        Location lastKnown = tracker.getLastKnownLocation();
        // With zero satellites both loops are skipped and the summary reports 0 of 0.
        int count = status.getSatelliteCount();

        for (int i = 0; i < count; i++) {
            float azimuth = status.getAzimuthDegrees(i);
            float elevation = status.getElevationDegrees(i);
            float snr = status.getCn0DbHz(i);
            int constellation = status.getConstellationType(i);
            // Types outside 0..6 fall back to 0, which keeps the index within the seven
            // constellationNames entries this code can reach.
            if (constellation < 0 || constellation > 6) constellation = 0;
            int svId = status.getSvid(i);
            boolean hasAlmanac = status.hasAlmanacData(i);
            boolean hasEphemeris = status.hasEphemerisData(i);
            boolean usedInFix = status.usedInFix(i);
            if (hasAlmanac) almanacCount++;
            if (hasEphemeris) ephemerisCount++;
            if (usedInFix) usedInFixCount++;
            // Debug per-satellite lines need both flags; the rows built further down need only
            // satelliteDetail.
            if (CellTracker.debug && CellTracker.satelliteDetail) {
                StringBuilder sb = new StringBuilder();
                sb.append(i).append(" ").append(tracker.constellationNames[constellation]).append("  ").append(svId);
                sb.append(hasAlmanac ? " A=Y " : " A=N ");
                sb.append(hasEphemeris ? " E=Y " : " E=N ");
                sb.append(usedInFix ? " U=Y " : " U=N ");
                sb.append(" azi ").append(azimuth);
                sb.append(" ele ").append(elevation);
                sb.append(" cn0 ").append(snr);
                Log.w(logTag, sb.toString());
            }
        }

        // Tracked counts every reported satellite, used only those in the fix; both feed the
        // redraw check at the end.
        tracker.satsTracked = count;
        tracker.satsUsed = usedInFixCount;
        String summary = "GNSS SL " + tracker.formatLogTime(now) + " ";
        if (lastKnown != null) summary += lastKnown.getLatitude() + ", " + lastKnown.getLongitude() + " ";
        summary += "of " + count + " satellites, " + almanacCount + " have almanac, " +
                ephemerisCount + " have ephemeris, " + usedInFixCount + " used ";
        if (CellTracker.debug) Log.w(logTag, summary + callbackSuffix + "\n");
        if (CellTracker.gpsWrite && tracker.gpsFileStream != null) {
            tracker.writeGpsRow(summary + "\n");
        }

        // A second pass re-reads each satellite so that its rows come after the summary, in the
        // log and in the file.
        if (CellTracker.satelliteDetail) {
            for (int i = 0; i < count; i++) {
                StringBuilder row = new StringBuilder(128);
                float azimuth = status.getAzimuthDegrees(i);
                float elevation = status.getElevationDegrees(i);
                float snr = status.getCn0DbHz(i);
                int constellation = status.getConstellationType(i);
                if (constellation < 0 || constellation > 6) constellation = 0;
                int svId = status.getSvid(i);
                boolean hasAlmanac = status.hasAlmanacData(i);
                boolean hasEphemeris = status.hasEphemerisData(i);
                boolean usedInFix = status.usedInFix(i);

                row.append("GNSS PR ");
                row.append(tracker.constellationNames[constellation]).append(" ");
                // Padding keeps the columns aligned: svId 7 prints as " 7", Cn0 8.5 as " 8.5",
                // azimuth 5.0 as "  5.0" and 45.0 as " 45.0", elevation 3.0 as " 3.0".
                if (svId < 10) row.append(" ");
                row.append(svId);
                row.append(hasAlmanac ? " A=Y " : " A=N ");
                row.append(hasEphemeris ? " E=Y " : " E=N ");
                row.append(usedInFix ? " U=Y " : " U=N ");
                row.append(" Cn0DbHz ");
                if (snr < 10) row.append(" ");
                row.append(snr);
                row.append(" azi ");
                if (azimuth < 100) row.append(" ");
                if (azimuth < 10) row.append(" ");
                row.append(azimuth);
                row.append(" ele ");
                if (elevation < 10) row.append(" ");
                row.append(elevation);

                String line = row.toString();
                // Unlike the other log calls here, this one is not gated by debug.
                Log.v(logTag, line + " " + extraSuffix);
                if (CellTracker.gpsWrite && tracker.gpsFileStream != null) {
                    tracker.writeGpsRow(line + "\n");
                }
            }
        }

        // Refresh the display only when the satellite counts have changed
        if (tracker.satsTracked != tracker.satsTrackedPrev ||
                tracker.satsUsed != tracker.satsUsedPrev) {
            tracker.updateLine5(false);
            // The previous values change only after a redraw, so a later update with the same
            // totals skips it.
            tracker.satsTrackedPrev = tracker.satsTracked;
            tracker.satsUsedPrev = tracker.satsUsed;
        }
    }
}
