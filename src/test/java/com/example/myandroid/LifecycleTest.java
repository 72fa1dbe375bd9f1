/*
 * Drives CellTracker through its Android lifecycle with Robolectric and checks what each step
 * leaves behind. Launch makes the permission request, and granted permissions open the log files.
 * Resume starts listeners and receivers, and pause drops them. Settings return after a restart or
 * a recreation, and destroy closes the files. Most tests launch through TrackerTestBase and read
 * results back from the shadow services, the CSV rows and the screen lines.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;

import android.location.LocationRequest;
import android.os.Looper;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Launch, permission answers, resume, settings kept, pause and destroy. */
public class LifecycleTest extends TrackerTestBase {

    @Test
    public void launchFromTheLauncherIntentShowsTheScreenAndAsksForPermissions() throws Exception {
        // The static position is set before launch, and the map values read below are compared
        // with 40.5 and -74.0.
        CellTracker.latitude = 40.5;
        CellTracker.longitude = -74.0;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must resolve to CellTracker itself.
        assertEquals(CellTracker.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start and resume, so the screen lines and the permission request
        // exist when checked.
        ActivityController<CellTracker> started = Robolectric.buildActivity(CellTracker.class, launch).setup();
        tracker = started.get();
        idle();

        for (int k = 1; k <= 11; k++) assertNotNull(line(k));
        // The title flag is cleared from the action bar's display options.
        assertEquals(0, tracker.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        // The three permissions are asked together, in this order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(tracker).getLastRequestedPermission().requestedPermissions));
        GoogleMap map = map();
        assertEquals(1, map.mapType);
        assertEquals(11.0f, map.a().d_2, 0.0f);
        assertEquals(40.5, map.a().target.c, 1e-9);
        assertEquals(-74.0, map.a().target.d, 1e-9);
        assertTrue(Arrays.equals(new boolean[] {true, false, true, false, true, false, false, true},
                map.h().switches));
        // The my-location layer stays off.
        assertFalse(map.myLocationEnabled);
        started.pause().stop().destroy();
    }

    @Test
    public void grantsOpenTheLogsAtOnceAndADenialIsNotAskedAgain() throws Exception {
        // Built without any granted permission, so no cell file is opened yet.
        controller = Robolectric.buildActivity(CellTracker.class).setup();
        tracker = controller.get();
        idle();
        assertEquals(0, files("cell").length);

        String[] asked = ALL_PERMISSIONS;
        // Only storage and phone state are granted in the shadow app, and the answer denies fine
        // location. The logs still open straight from the callback with a RESUME row of id 0, and
        // a toast names the missing permission.
        shadowOf(app).grantPermissions(asked[1], asked[2]);
        tracker.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        List<String> cell = rows("cell");
        assertTrue(cell.get(0).startsWith("id,source,mUTC"));
        assertTrue(cell.get(1).startsWith("0,RESUME,"));
        assertEquals(1, files("gps").length);
        assertEquals("You must grant ACCESS_FINE_LOCATION permission to get fine location",
                ShadowToast.getTextOfLatestToast());

        // A new activity asks nothing, so the denial is remembered beyond this instance.
        CellTracker again = Robolectric.buildActivity(CellTracker.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void resumeOpensTheLogsAndStartsEveryListener() throws Exception {
        // One valid five-number line makes a table that launch loads as exactly one station.
        File table = new File(CellTracker.getAppDir(), "base_station_coordinates.csv");
        Files.write(table.toPath(), "4106,12,5142,40.712776,-74.005974\n".getBytes());
        launch();

        List<String> cell = rows("cell");
        assertEquals(2, cell.size());
        assertTrue(cell.get(1).startsWith("0,RESUME,"));
        assertEquals(1, files("gps").length);
        assertNotNull(shadowOf(phone).getListener());
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        assertEquals(1, getField(tracker, "baseStationCount"));
        // 310 and 410 are the MCC and MNC taken from the phone's operator code.
        assertEquals(310, tracker.netMcc);
        assertEquals(410, tracker.simMnc);
        assertTrue(line(11).endsWith("G unknown |"));
        assertTrue(tracker.allCellInfoPending);
        waitFor(() -> line(8).contains("127.0.0.1"));
        assertTrue(line(8), line(8).matches("IP \\S+ 127\\.0\\.0\\.1 ."));

        // Starting GNSS status reporting writes one GNSS SL row to the gps file.
        shadowOf(locations).simulateGnssStatusStarted();
        idle();
        assertEquals(1, countRows("gps", "GNSS SL"));
    }

    @Test
    public void settingsSurviveARestartAndARecreation() throws Exception {
        // Satellite sets map type 4, GPS turns GPS writing off and Large Step sets a 100 m step. A
        // map value of 15.0 and a fix at 40.5, -74.0 are also given before destroy.
        launch();
        clickMenu(R.id.menuSatellite);
        clickMenu(R.id.menuGps);
        clickMenu(R.id.menuLargeStep);
        map().b(CameraUpdateFactory.c(15.0f));
        deliver(fix(LocationManager.GPS_PROVIDER, 40.5, -74.0, 10));
        controller.pause().stop().destroy();

        // Clearing the statics makes the second launch take these settings from what the first run
        // stored, not from fields left over in memory.
        resetStatics();
        launch();
        assertEquals(4, map().mapType);
        assertEquals(15.0f, map().a().d_2, 0.0f);
        assertFalse(CellTracker.gpsWrite);
        assertEquals(40.5, CellTracker.latitude, 1e-5);
        // The first GPS request after relaunch already uses the 100 m step.
        LocationRequest request = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(100.0f, request.getMinUpdateDistanceMeters(), 0.0f);

        // The saved-instance-state path alone also restores gpsWrite and the position into cleared
        // statics.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        resetStatics();
        Robolectric.buildActivity(CellTracker.class).create(saved);
        assertFalse(CellTracker.gpsWrite);
        assertEquals(-74.0, CellTracker.longitude, 1e-5);
    }

    @Test
    public void pauseStopsListeningAndDestroyClosesTheFiles() throws Exception {
        launch();
        // Pause writes row 1 and unregisters the GPS listener and the battery receiver.
        controller.pause();
        List<String> cell = rows("cell");
        assertTrue(cell.get(cell.size() - 1).startsWith("1,PAUSE,"));
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));

        // A cell change and 61 s of main-looper time while paused add no rows; only RESUME and
        // PAUSE remain.
        GsmCellLocation cellLocation = new GsmCellLocation();
        cellLocation.setLacAndCid(7033, 17811);
        shadowOf(phone).setCellLocation(cellLocation);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(2, rows("cell").size() - 1);
        // Screen brightness is not left at 0 during the pause.
        assertTrue(tracker.getWindow().getAttributes().screenBrightness != 0.0f);

        // Destroy writes row 2 and sets both file streams to null.
        controller.stop().destroy();
        cell = rows("cell");
        assertTrue(cell.get(cell.size() - 1).startsWith("2,DESTROY,"));
        assertNull(tracker.cellFileStream);
        assertNull(tracker.gpsFileStream);
    }

    @Test
    public void pauseAndRecreationBeforeTheMapIsReadyKeepTheZoom() throws Exception {
        // All permissions are granted but the map never reports ready. Pause, state save and
        // destroy must still leave the zoom field at 11.0, as at launch.
        shadowOf(app).grantPermissions(ALL_PERMISSIONS);
        controller = Robolectric.buildActivity(CellTracker.class).create().start().resume();
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();
        assertEquals(11.0f, getField(controller.get(), "zoom"));
    }
}
