/*
 * Clicks each menu item of a launched tracker through the inflated menu and checks its effect. The
 * items cover files saved and reopened, writing toggled on and off, map type and centring, debug
 * and verbose rows, location request settings, the legal notice and exit. clickMenu comes from
 * TrackerTestBase; the tests read back statics, toasts, shadow state and CSV rows.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.provider.Settings;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Each menu item through the inflated menu. */
public class MenuTest extends TrackerTestBase {

    @Test
    public void saveClosesAndReopensTheFilesAndCellAndGpsTurnWritingOffAndOn() throws Exception {
        launch();
        Thread.sleep(1100);   // the new files get the next second's names
        // Save writes a SAVE row with id 1 into the old cell file and then opens new cell and gps
        // files. The new cell file holds only its header, and the toast reports the closed gps
        // file's 0 lines.
        clickMenu(R.id.menuSave);

        assertEquals(2, files("cell").length);
        List<String> saved = java.nio.file.Files.readAllLines(files("cell")[0].toPath());
        assertTrue(saved.get(saved.size() - 1).startsWith("1,SAVE,"));
        assertEquals(1, rows("cell").size());
        assertEquals(2, files("gps").length);
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().matches("Saved: .*/CellTracker/gps/gps_\\d{8}_\\d{6}\\.csv with 0 lines"));

        // Turning Cell off sets cellWrite false and closes the cell stream; turning GPS off does
        // the same for the gps stream.
        clickMenu(R.id.menuCell);
        assertFalse(CellTracker.cellWrite);
        assertNull(tracker.cellFileStream);
        clickMenu(R.id.menuGps);
        assertNull(tracker.gpsFileStream);
        Thread.sleep(1100);
        // Switching both back on opens a third file of each kind, and gpsWrite is true again.
        clickMenu(R.id.menuCell);
        clickMenu(R.id.menuGps);
        assertEquals(3, files("cell").length);
        assertEquals(3, files("gps").length);
        assertTrue(CellTracker.gpsWrite);
    }

    @Test
    public void viewItemsSetTheMapTypeAndCentringAndFlushHidesTheBar() throws Exception {
        launch();
        // Satellite first gives type 4 and Terrain gives 2. Satellite clicked while type 2 is set
        // then gives 3, so the result depends on the current type.
        clickMenu(R.id.menuSatellite);
        assertEquals(4, map().mapType);
        clickMenu(R.id.menuTerrain);
        assertEquals(2, map().mapType);
        clickMenu(R.id.menuSatellite);
        assertEquals(3, map().mapType);

        // Center toggles centerMap, which starts out true.
        clickMenu(R.id.menuCenter);
        assertFalse(tracker.centerMap);
        clickMenu(R.id.menuCenter);
        assertTrue(tracker.centerMap);

        // Flush hides the action bar.
        clickMenu(R.id.menuFlush);
        assertFalse(tracker.getActionBar().isShowing());
    }

    @Test
    public void versionTogglesDebugOnTheFifthClickAndDebugTogglesVerboseRows() throws Exception {
        launch();
        // The first four clicks only show the version toast. The fifth turns debug on, adds (DBG)
        // to the toast and shows the Debug item.
        for (int k = 0; k < 4; k++) clickMenu(R.id.menuVersion);
        assertFalse(CellTracker.debug);
        assertEquals("Version 2.3.422 (422)  (release)", ShadowToast.getTextOfLatestToast());
        clickMenu(R.id.menuVersion);
        assertTrue(CellTracker.debug);
        assertEquals("Version 2.3.422 (422)  (release) (DBG)", ShadowToast.getTextOfLatestToast());
        assertTrue(tracker.optionsMenu.findItem(R.id.menuDebug).isVisible());

        // Debug turns verbose CSV on and runs a background check whose toast is awaited; the
        // activity keeps running.
        clickMenu(R.id.menuDebug);
        assertTrue(CellTracker.verboseCsv);
        waitFor(() -> "myMethodL is producing the correct result!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("myMethodL is producing the correct result!", ShadowToast.getTextOfLatestToast());
        assertFalse(tracker.isFinishing());
        // With verbose rows on, a GSM cell change writes a comment row. After Debug turns them
        // off, a change to CID 17812 adds none, so the count stays at 1.
        deliverGsmCell(7033, 17811);
        assertEquals(1, countRows("cell", "// (GSM) onCellLocationChanged"));

        clickMenu(R.id.menuDebug);
        assertFalse(CellTracker.verboseCsv);
        deliverGsmCell(7033, 17812);
        assertEquals(1, countRows("cell", "// (GSM) onCellLocationChanged"));
    }

    @Test
    public void settingsItemsReRegisterUpdatesAndShowTheirChecks() throws Exception {
        launch();
        // Large Step and Long Time each re-register GPS updates, so the newest request carries
        // both 100 m and 10000 ms.
        clickMenu(R.id.menuLargeStep);
        clickMenu(R.id.menuLongTime);
        List<LocationRequest> requests = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER);
        LocationRequest request = requests.get(requests.size() - 1);
        assertEquals(100.0f, request.getMinUpdateDistanceMeters(), 0.0f);
        assertEquals(10000L, request.getIntervalMillis());
        clickMenu(R.id.menuSound);
        assertTrue(CellTracker.soundOn);

        // A fresh menu, created and prepared, takes its checks from the current state. Large Step
        // and Sound are on, Cell is on by default, Satellite is off, and Debug is hidden while
        // debug is off.
        Menu menu = new PopupMenu(tracker, tracker.findViewById(R.id.txt_message_1)).getMenu();
        tracker.onCreateOptionsMenu(menu);
        tracker.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menuLargeStep).isChecked());
        assertTrue(menu.findItem(R.id.menuSound).isChecked());
        assertTrue(menu.findItem(R.id.menuCell).isChecked());
        assertFalse(menu.findItem(R.id.menuSatellite).isChecked());
        assertFalse(menu.findItem(R.id.menuDebug).isVisible());

        // Airplane starts the system's airplane mode settings screen.
        clickMenu(R.id.menuAirplane);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(tracker).getNextStartedActivity().getAction());
    }

    @Test
    public void legalShowsAToastThenTheNotice() throws Exception {
        launch();
        // Legal shows a toast at once, and the dialog appears only after the main looper advances
        // 1 s.
        clickMenu(R.id.menuLegal);
        assertEquals("This may take a while...", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        advanceSeconds(1);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Legal Notice", dialog.getTitle().toString());
        assertEquals(com.google.android.gms.common.a.a().n(tracker), dialog.getMessage().toString());
    }

    @Test
    public void exitWritesItsRowClosesTheFilesSavesAndEndsTheProcess() throws Exception {
        launch();
        clickMenu(R.id.menuSatellite);
        // Exit ends the process with status 0 after writing the EXIT row, closing both streams and
        // saving preferences, where Satellite is stored as true.
        assertEquals(0, exitStatusOf(() -> clickMenu(R.id.menuExit)));

        List<String> cell = rows("cell");
        assertTrue(cell.get(cell.size() - 1).contains(",EXIT,"));
        assertNull(tracker.cellFileStream);
        assertNull(tracker.gpsFileStream);
        assertTrue(tracker.getPreferences(Context.MODE_PRIVATE).getBoolean("Satellite", false));
    }
}
