package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.example.lookup.LookupServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * Starts CellTracker as Android would, with Robolectric as the host: the launcher intent, the
 * permission dialog answered with Allow, and a phone that reports a cell, a signal, a GPS fix and
 * its battery. Prints the screen, the menu and the files written, then pauses and destroys it.
 */
public final class Start {

    /**
     * JUnitCore runs Host as a one-test suite so RobolectricTestRunner can build the Android
     * environment. Each failure's stack trace goes to stderr, and the exit status is 0 only when
     * the run succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Robolectric's main thread is not a daemon: end the process here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        public void run() throws Exception {
            // The server exists before launch so its URLs can be handed to the tracker between
            // create and start; it is stopped at the very end.
            LookupServer server = new LookupServer();
            Application app = RuntimeEnvironment.getApplication();

            // The phone: its network, and the battery's sticky broadcast.
            TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            // GSM phone type, with operator code 310410, which LifecycleTest reads back as MCC 310
            // and MNC 410.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            shadowOf(phone).setNetworkOperator("310410");
            shadowOf(phone).setNetworkOperatorName("Example Mobile");
            shadowOf(phone).setSimOperator("310410");
            // Sent sticky so the battery receiver the activity registers later gets it at
            // registration. By StateReceiver's arithmetic, 87 of 100 becomes 87 %, 4100 mV becomes
            // 4.1 V and 250 tenths becomes 25.0 degrees.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 87).putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250));

            // The class is resolved from the manifest's launcher entry rather than named, so the
            // run starts whichever activity the launcher would; asSubclass throws
            // ClassCastException if that is not a CellTracker.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<?> launcher = Class.forName(launch.getComponent().getClassName());
            // Only create() runs here, so the lookup URLs can be replaced before start and resume
            // trigger any lookup.
            ActivityController<? extends CellTracker> controller =
                    Robolectric.buildActivity(launcher.asSubclass(CellTracker.class), launch).create();
            CellTracker tracker = controller.get();
            tracker.mmapUrl = server.mmapUrl();
            tracker.ipUrl = server.ipUrl();
            controller.start().resume();
            // Idling the main looper runs everything posted during resume, including the
            // permission request read next.
            shadowOf(Looper.getMainLooper()).idle();

            // The permission dialog, answered with Allow.
            String[] asked = shadowOf(tracker).getLastRequestedPermission().requestedPermissions;
            // Granting in the shadow app makes later permission checks pass; the callback below
            // only delivers the answer.
            shadowOf(app).grantPermissions(asked);
            int[] granted = new int[asked.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Request code 0 with every entry PERMISSION_GRANTED is the answer the dialog's Allow
            // would give.
            tracker.onRequestPermissionsResult(0, asked, granted);
            // Runs the pause and resume path again now that the permissions are held, as returning
            // from the dialog would.
            controller.pause().resume();

            // The phone reports its cell, signal and a GPS fix.
            GsmCellLocation cell = new GsmCellLocation();
            // GSM cell with LAC 7033 and CID 17811; the signal that follows has RSSI -83 and BER
            // 3.
            cell.setLacAndCid(7033, 17811);
            shadowOf(phone).setCellLocation(cell);
            shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                    Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-83).setBer(3).build()))
                    .build());
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(37.4225);
            fix.setLongitude(-122.0841);
            fix.setAccuracy(12);
            fix.setTime(System.currentTimeMillis());
            // simulateLocation hands the fix to the location listeners registered during resume.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            waitForLookups(tracker, app.getResources().getIdentifier("txt_message_7", "id", app.getPackageName()));

            System.out.println("== Screen ==");
            // The screen lines are the TextViews txt_message_1 to txt_message_11, looked up by
            // built name through getIdentifier.
            for (int k = 1; k <= 11; k++) {
                int id = app.getResources().getIdentifier("txt_message_" + k, "id", app.getPackageName());
                System.out.printf("%2d  %s%n", k, ((TextView) tracker.findViewById(id)).getText());
            }

            System.out.println("== Menu ==");
            // The PopupMenu only supplies an empty Menu. Calling onCreateOptionsMenu and then
            // onPrepareOptionsMenu fills it and sets checks and visibility as the action bar
            // would.
            Menu menu = new PopupMenu(tracker, tracker.findViewById(android.R.id.content)).getMenu();
            tracker.onCreateOptionsMenu(menu);
            tracker.onPrepareOptionsMenu(menu);
            // Hidden items are skipped. Checkable ones are prefixed [x] or [ ], and the others get
            // four spaces so the titles line up.
            for (int k = 0; k < menu.size(); k++) {
                MenuItem item = menu.getItem(k);
                if (item.isVisible()) {
                    System.out.println((item.isCheckable() ? (item.isChecked() ? "[x] " : "[ ] ") : "    ") + item.getTitle());
                }
            }

            System.out.println("== Files under CellTracker/ ==");
            // Top-level files are printed as themselves, and each folder, such as cell or gps, by
            // the files it holds.
            File dir = new File(Environment.getExternalStorageDirectory(), "CellTracker");
            for (File sub : dir.listFiles()) {
                File[] files = sub.isDirectory() ? sub.listFiles() : new File[] {sub};
                for (File f : files) {
                    // Each path is printed relative to CellTracker with its line count, then every
                    // line indented by four spaces.
                    System.out.println(dir.toPath().relativize(f.toPath()) + "  ("
                            + Files.readAllLines(f.toPath()).size() + " lines)");
                    for (String line : Files.readAllLines(f.toPath())) System.out.println("    " + line);
                }
            }

            // Runs after the printout, so the PAUSE and DESTROY rows these steps write are not in
            // it.
            controller.pause().stop().destroy();
            server.stop();
        }

        /** Lets the lookup thread answer and its screen update run. */
        private static void waitForLookups(CellTracker tracker, int line7) throws InterruptedException {
            TextView view = (TextView) tracker.findViewById(line7);
            for (int k = 0; k < 200 && view.getText().length() == 0; k++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
