/*
 * Drives CellTracker's phone-state listener with simulated telephony events and checks the result
 * in three places: the numbered text lines read through shown(), the rows added to the newest cell
 * CSV, and the markers, circles and camera of the map. Each test launches the activity, then feeds
 * a cell location, signal strength, cell info list or data connection change through the telephony
 * shadow or straight into the listener. It then runs the main looper so the posted work lands.
 * Lookup answers come from the local LookupServer on another thread, so those checks poll with
 * waitFor.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What the telephony listener does with each phone event. */
public class PhoneEventsTest extends TrackerTestBase {

    @Test
    public void gsmCellLocationShowsTheCellAndCentresTheMap() throws Exception {
        launch();
        // The static phone position is set before the cell arrives because the camera is expected
        // to centre on it rather than on the cell.
        CellTracker.latitude = 37.4225;
        CellTracker.longitude = -122.0841;
        deliverGsmCell(7033, 17811);

        // 17811 is 0x4593, shown beside LAC:CID 7033:17811 after the operator 310:410 from the
        // shared setup.
        assertEquals("GSM  310:410 7033:17811 (0x4593) SW   (1)", shown(1));
        assertEquals(1, countRows("cell", ",BASE,"));
        assertEquals(37.4225, map().a().target.c, 1e-9);
        assertEquals(-122.0841, map().a().target.d, 1e-9);
    }

    @Test
    public void cdmaCellLocationShowsTheConvertedBasePosition() throws Exception {
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        launch();
        CdmaCellLocation cdma = new CdmaCellLocation();
        // Arguments are base station id, latitude, longitude, SID and NID; the raw coordinates are
        // in units of 1/14400 degree, so 583200 / 14400 = 40.5 and -1065600 / 14400 = -74.0.
        cdma.setCellLocationData(0x1234, 583200, -1065600, 2, 12);
        shadowOf(phone).setCellLocation(cdma);
        idle();

        // The line reads SID:NID:BID as 2:12:4660, 4660 being 0x1234.
        assertEquals("CDMA 2:12:4660 (0x1234) NW   (1)", shown(1));
        assertEquals("BASE 40.50000 -74.00000", shown(6));
        Marker base = map().markers.get(0);
        assertEquals(40.5, base.position.c, 1e-9);
        assertEquals(R.drawable.circlered_small_150, base.icon.resourceId);
        assertEquals("2:12:4660", base.title);
        assertEquals(1, countRows("cell", ",BASE,"));

        // No location changes nothing; a location of another kind clears the ids and shows nothing.
        listener().onCellLocationChanged(null);
        // A null location returns early, so the SID from the CDMA cell is kept.
        assertEquals(2, tracker.cdmaSid);
        listener().onCellLocationChanged(new CellLocation() {
            @Override public void fillInNotifierBundle(Bundle bundle) { }
            @Override public boolean isEmpty() { return false; }
            @Override public void setStateInvalid() { }
        });
        assertEquals(0, tracker.cdmaSid);
        assertEquals(0, tracker.radioType);
        assertEquals("BASE 40.50000 -74.00000", shown(6));
        assertEquals(1, countRows("cell", ",BASE,"));
    }

    @Test
    public void lookupShowsTheCellsPlaceOrWhyNot() throws Exception {
        launch();
        // 310:410 7033:17811 is in the lookup server's table, which answers 37.422, -122.084 with
        // 850 m accuracy.
        deliverGsmCell(7033, 17811);
        waitFor(() -> line(7).startsWith("MMAP 37"));
        assertEquals("MMAP 37.42200 -122.08400 s 850", shown(7));
        Marker marker = map().markers.get(0);
        assertEquals(37.422, marker.position.c, 1e-9);
        // A found cell gets a marker and a circle whose radius is the accuracy in metres.
        assertEquals(R.drawable.cat_favicon_030, marker.icon.resourceId);
        Circle circle = map().circles.get(0);
        assertEquals(850.0, circle.c(), 0.0);
        assertEquals(-122.084, circle.b().d, 1e-9);
        assertEquals(1, countRows("cell", ",MMAP,"));

        // CID 99 is not in the table; the not-found answer also removes the earlier marker and
        // circle.
        deliverGsmCell(7033, 99);
        waitFor(() -> line(7).startsWith("MMAP NOT"));
        assertEquals("MMAP NOT FOUND for 7033:99", shown(7));
        assertTrue(map().markers.isEmpty());
        assertTrue(map().circles.isEmpty());

        deliverGsmCell(65535, 17811);
        assertEquals("MMAP IDLE for 65535:17811", shown(7));

        // With the server stopped, a new CID makes a fresh request, which fails on I/O.
        server.stop();
        deliverGsmCell(7033, 17812);
        waitFor(() -> line(7).startsWith("MMAP I/O"));
        assertEquals("MMAP I/O EXP for 7033:17812", shown(7));
    }

    @Test
    public void signalStrengthShowsOnTheSignalLinesAndOnLteQueuesACellInfoFetch() throws Exception {
        launch();
        deliverGsmCell(7033, 17811);
        SignalStrength signal = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-83).setBer(3).build()))
                .build();
        shadowOf(phone).setSignalStrength(signal);
        idle();

        assertEquals("GSM dBm -83 BER 3", shown(2));
        assertEquals("EVDo N/A --- unknown", shown(3));
        assertEquals(1, countRows("cell", ",SSI,"));

        // Three seconds later nothing is pending, so the pending flag checked at the end comes
        // from the LTE signal alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(tracker.allCellInfoPending);
        // Reporting an LTE data connection first is what makes the next signal strength update
        // queue a cell info fetch.
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(phone).setSignalStrength(new SignalStrength());
        idle();
        assertTrue(tracker.allCellInfoPending);
    }

    @Test
    public void cellInfoListFillsIdentityAndSignalAndTheQueuedFetchReadsItAgain() throws Exception {
        launch();
        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260")
                        .setTac(1234).setCi(315909).setPci(100).setEarfcn(5230).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90)
                        .setRsrq(-10).setRssnr(5).setCqi(7).setTimingAdvance(3).build())
                .build();
        CellInfoCdma cdma = new CellInfoCdma();
        cdma.setCellIdentity(new CellIdentityCdma(12, 2, 0x1234, -1065600, 583200, null, null));
        cdma.setCellSignalStrength(new CellSignalStrengthCdma(-75, -95, -80, -60, 6));
        shadowOf(phone).setAllCellInfo(Arrays.asList(lte, cdma));
        idle();

        // 315909 is 0x4D205 and 100 is the physical cell id; the message gives the actual text on
        // failure.
        assertTrue(shown(10), shown(10).startsWith("LTE 310:260 1234:315909 (0x4D205) 100"));
        assertEquals("LTE SS 99 RP -90 RQ -10 SNR 5 CQI 7 TA 3", shown(11));
        assertEquals("BASE 40.50000 -74.00000", shown(6));
        assertEquals(2, countRows("cell", ",CELLINFO,"));

        // The fetch queued by the delivery runs within three seconds and reads the same two cells
        // again, giving four CELLINFO rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(tracker.allCellInfoPending);
        assertEquals(4, countRows("cell", ",CELLINFO,"));
    }

    @Test
    public void dataConnectionChangeToastsAndResetsLteValuesOffLte() throws Exception {
        // Sound must be on before launch for the connection change to play a tone.
        CellTracker.soundOn = true;
        launch();
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("DATA connected (2) unknown", ShadowToast.getTextOfLatestToast());
        assertEquals(91, org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().get(0).type());
        assertTrue(tracker.lteNetwork);
        // A known RSRP is planted so the next change can show it reset to -1 when the network
        // leaves LTE.
        tracker.lteRsrp = -90;

        listener().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("DATA disconnected (0) unknown", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, tracker.lteRsrp);
        assertEquals("2G unknown", shown(11));
        assertTrue(shown(3).endsWith(" unknown"));
        assertEquals(2, countRows("cell", ",DATA,"));
    }

    @Test
    public void dataActivityOnlyLogs() throws Exception {
        CellTracker.debug = true;
        launch();
        // Rows are read before the event so an unchanged list shows nothing was added.
        List<String> before = rows("cell");
        listener().onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        assertEquals(before, rows("cell"));
        assertEquals("DATA_ACTIVITY_INOUT 0", ShadowLog.getLogsForTag("onDataActivity").get(0).msg);
    }
}
