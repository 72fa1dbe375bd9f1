/*
 * Shared setup and helpers for the CellTracker tests under Robolectric. Before each test
 * resetStatics restores CellTracker's static fields by reflection, the shadows are set to a GSM
 * phone on operator 310410 with both location providers on, and a LookupServer starts on the
 * loopback address; it is stopped after each test. launch() builds the activity and points its
 * lookup and IP URLs at that server between create and start. Tests then feed events through the
 * shadows, run the main looper with idle, advanceSeconds or waitFor, and read results back from
 * the text lines, the map fragment and the CSV files.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.Window;
import android.widget.TextView;

import com.example.lookup.LookupServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Launches CellTracker under Robolectric with the stand-in lookup server, and reads what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {

    /**
     * The permissions launch() grants when a test names none.
     */
    static final String[] ALL_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    Application app;
    TelephonyManager phone;
    LocationManager locations;
    LookupServer server;
    /**
     * IP URL handed to the tracker at launch; a test may replace it before calling launch().
     */
    String startIpUrl;
    ActivityController<CellTracker> controller;
    CellTracker tracker;

    @Before
    public void setUpPhone() throws Exception {
        // Static fields outlive a test, so they are reset before any shadow or activity is set up.
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Tests that need CDMA change the phone type before launch.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(phone).setNetworkOperator("310410");
        shadowOf(phone).setNetworkOperatorName("Example Mobile");
        shadowOf(phone).setSimOperator("310410");
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        server = new LookupServer();
        startIpUrl = server.ipUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** CellTracker's process-wide settings start afresh in each test, as in a new process. */
    static void resetStatics() throws Exception {
        Object[][] initial = {{"debug", false}, {"versionClickCount", 0}, {"crashCount", 0},
                {"needFineLocation", true}, {"needWriteStorage", true}, {"needPhoneState", true},
                {"hasFineLocation", false}, {"hasWriteStorage", false}, {"hasPhoneState", false},
                {"cellWrite", true}, {"gpsWrite", true}, {"fetchCellInfoOnTouch", true},
                {"requestLocationOnTouch", true}, {"satelliteDetail", false}, {"soundOn", false},
                {"verboseCsv", false}, {"latitude", 0.0}, {"longitude", 0.0}, {"cosLatFactor", 0.0},
                {"externalDir", null}, {"appDir", null}, {"cellDir", null}, {"gpsDir", null},
                {"crashDir", null}};
        // Each entry names a static field and its starting value; a misspelt name throws
        // NoSuchFieldException and fails setup.
        for (Object[] field : initial) setField(null, (String) field[0], field[1]);
    }

    /**
     * With a null target the field must be static; setAccessible lets private fields be written.
     */
    static void setField(Object target, String name, Object value) throws Exception {
        Field field = CellTracker.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object getField(Object target, String name) throws Exception {
        Field field = CellTracker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Creates CellTracker with the given permissions already granted, then starts and resumes it. */
    CellTracker launch(String... granted) {
        // Granted before the activity is created, so checks made while it is created see them.
        shadowOf(app).grantPermissions(granted);
        controller = Robolectric.buildActivity(CellTracker.class).create();
        tracker = controller.get();
        // Set after create and before start, so requests issued from start onwards go to the local
        // server.
        tracker.mmapUrl = server.mmapUrl();
        tracker.ipUrl = startIpUrl;
        controller.start().resume().visible();
        idle();
        return tracker;
    }

    CellTracker launch() {
        return launch(ALL_PERMISSIONS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds; on timeout it returns quietly and the
        // test's own assertion reports the failure.
        for (int k = 0; k < 200 && !condition.getAsBoolean(); k++) {
            Thread.sleep(25);
            idle();
        }
    }

    String line(int k) {
        // Line k is found by resource name, so k must match a txt_message_ id in the layout.
        int id = app.getResources().getIdentifier("txt_message_" + k, "id", app.getPackageName());
        return ((TextView) tracker.findViewById(id)).getText().toString();
    }

    /** A line as shown, without its spinner frame. */
    String shown(int k) {
        String text = line(k);
        // Drops the last two characters; a text shorter than two throws.
        return text.substring(0, text.length() - 2);
    }

    CellPhoneStateListener listener() {
        // The cast fails if the registered listener is of another kind.
        return (CellPhoneStateListener) shadowOf(phone).getListener();
    }

    void deliverGsmCell(int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        // The shadow passes the location to the registered listener; idle then runs what it
        // posted.
        shadowOf(phone).setCellLocation(cell);
        idle();
    }

    GoogleMap map() {
        return ((SupportMapFragment) tracker.getFragmentManager().findFragmentById(R.id.map)).map;
    }

    void clickMenu(int itemId) {
        // Acts as if the options menu item was chosen, then runs the looper.
        tracker.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
        idle();
    }

    static File[] files(String kind) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "CellTracker/" + kind).listFiles();
        // listFiles returns null when the directory is missing.
        if (files == null) return new File[0];
        // Sorted by name; rows() reads the last entry.
        Arrays.sort(files);
        return files;
    }

    /** The lines of the newest cell or GPS file. */
    static List<String> rows(String kind) throws Exception {
        File[] files = files(kind);
        // Throws when no file of that kind exists yet.
        return Files.readAllLines(files[files.length - 1].toPath());
    }

    static long countRows(String kind, String prefix) throws Exception {
        // Matches the text anywhere in a row, so a marker such as ",BASE," finds a field in any
        // column.
        return rows(kind).stream().filter(row -> row.contains(prefix)).count();
    }

    static Location fix(String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Wall-clock and elapsed times are taken from now so the location counts as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    void deliver(Location location) {
        shadowOf(locations).simulateLocation(location);
        idle();
    }

    /** Lets time pass on the main thread. */
    static void advanceSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs an action that ends the process, and returns the exit status it asked for. */
    @SuppressWarnings("removal")
    static int exitStatusOf(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        // Stays -1 if the action never asks to exit.
        int[] status = {-1};
        // Every permission is allowed except exit, which records the status and throws so the test
        // JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (RuntimeException expected) {
            // The process would have ended here (menu handlers wrap the exception).
        } finally {
            // Restores the previous manager even when the action throws.
            System.setSecurityManager(old);
        }
        return status[0];
    }
}
