/*
 * Checks the rules the tracker's jobs rely on by calling its methods and fields directly after
 * launch. It covers how a sector digit and its mask are picked from a cell id, and how raw CDMA
 * coordinates become a base position, by direct conversion, wrap correction against the phone's
 * position or lookup in a CSV table. It also checks how a SIM operator code splits into MCC and
 * MNC, and that every cell row has as many columns as the header.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The rules the jobs rest on: sectors, base positions, operator codes and the CSV's columns. */
public class RulesTest extends TrackerTestBase {

    @Test
    public void sectorDigitComesFromTheIdsDecimalOrHexDigitOrTheCarriersBlock() throws Exception {
        launch();
        // 12343 ends in decimal digit 3 and the mask stays 0; 0x12342 ends in hex digit 2 and sets
        // mask 15 (0xF); a hex last digit of 7 or a negative id gives 0.
        assertEquals(3, tracker.guessSectorDigitGsm(12343));
        assertEquals(0, tracker.sectorMask);
        assertEquals(2, tracker.guessSectorDigitGsm(0x12342));
        assertEquals(15, tracker.sectorMask);
        assertEquals(0, tracker.guessSectorDigitGsm(0x12347));
        assertEquals(0, tracker.guessSectorDigitGsm(-5));

        // With mask 3840, that is 0xF00, the digit is bits 8 to 11 of the BID: 0x1234 gives 2.
        assertEquals(2, tracker.guessSectorDigitCdma(2, 12, 0x1234));         // Verizon by SID
        assertEquals(3840, tracker.sectorMask);
        // Here the mask is 0xF, so 0x1233 gives its last hex digit, 3.
        assertEquals(3, tracker.guessSectorDigitCdma(271, 1, 0x1233));        // U.S. Cellular by SID
        assertEquals(15, tracker.sectorMask);
        assertEquals(0, tracker.guessSectorDigitCdma(9999, 1, 0x0101));       // no known carrier
        assertEquals(0, tracker.sectorMask);
        // The name only counts after readNetworkInfo reads it; 0x0101 under mask 0xF00 then gives
        // 1.
        shadowOf(phone).setNetworkOperatorName("Sprint");
        tracker.readNetworkInfo();
        assertEquals(1, tracker.guessSectorDigitCdma(9999, 1, 0x0101));       // Sprint by name
        assertEquals(3840, tracker.sectorMask);
    }

    @Test
    public void basePositionIsConvertedWrapCorrectedOrTakenFromTheTable() throws Exception {
        // The table must exist before launch and maps SID, NID and BID to a latitude and
        // longitude.
        Files.write(new File(CellTracker.getAppDir(), "base_station_coordinates.csv").toPath(),
                "SID,NID,BID,LAT,LON\n4106,12,5142,40.712776,-74.005974\n".getBytes());
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        launch();

        tracker.cellLatRaw = 583200;
        tracker.cellLonRaw = -1065600;
        tracker.convertCellCoords();
        assertEquals(40.5, tracker.baseLat, 1e-9);
        assertEquals(-74.0, tracker.baseLon, 1e-9);
        assertFalse(tracker.baseAdjusted);

        // Only the low 16 bits of each coordinate, packed into the latitude, with the phone near
        // the edge of a 65536 block: the neighbouring block is nearer.
        tracker.cellLatRaw = 0xBD8A0010;
        tracker.cellLonRaw = Integer.MAX_VALUE;
        // Cleared so the next assertion shows the conversion cannot succeed without a phone
        // position.
        tracker.baseValid = false;
        tracker.convertCellCoords();
        assertFalse(tracker.baseValid);   // no phone position yet
        // 196592 is 16 short of 3 × 65536 and the latitude's low bits are 16, so the block above
        // is nearer: 196624 / 14400 = 13.654444. The longitude's low bits, 48522, lie 10 units
        // east of the phone's -1065600, giving -1065590 / 14400 = -73.999305.
        CellTracker.latitude = 196592 / 14400.0;
        CellTracker.longitude = -74.0;
        tracker.convertCellCoords();
        assertTrue(tracker.baseAdjusted);
        assertEquals(13.654444, tracker.baseLat, 1e-9);
        assertEquals(-73.999305, tracker.baseLon, 1e-9);

        CdmaCellLocation cdma = new CdmaCellLocation();
        // With both raw coordinates at Integer.MAX_VALUE the table row for SID 4106, NID 12, BID
        // 5142 supplies the position, shown to five decimals and flagged TBL.
        cdma.setCellLocationData(5142, Integer.MAX_VALUE, Integer.MAX_VALUE, 4106, 12);
        shadowOf(phone).setCellLocation(cdma);
        idle();
        assertEquals("BASE 40.71278 -74.00597 (TBL)", shown(6));
    }

    @Test
    public void operatorCodeSplitsIntoMccAndMnc() throws Exception {
        launch();
        // Each case is operator code, expected MCC and expected MNC, with -1 where no number is
        // read; the cases run in order on one tracker.
        String[][] cases = {{"310410", "310", "410"}, {"310", "310", "-1"}, {"31", "-1", "-1"},
                {"31041A", "310", "-1"}, {"", "310", "-1"}};
        for (String[] c : cases) {
            shadowOf(phone).setSimOperator(c[0]);
            tracker.readSimInfo();
            assertEquals(c[0], Integer.parseInt(c[1]), tracker.simMcc);
            assertEquals(c[0], Integer.parseInt(c[2]), tracker.simMnc);
        }
    }

    @Test
    public void everyCsvRowKeepsTheHeadersColumnCount() throws Exception {
        launch();
        deliverGsmCell(7033, 17811);
        deliver(fix(LocationManager.GPS_PROVIDER, 40.5, -74.0, 8));
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        // Read again so the tracker sees the LTE network and writes rows with the LTE signal
        // columns filled.
        tracker.readNetworkInfo();   // an LTE network fills the LTE signal columns from now on
        CdmaCellLocation cdma = new CdmaCellLocation();
        cdma.setCellLocationData(0x1234, 583200, -1065600, 2, 12);
        shadowOf(phone).setCellLocation(cdma);
        idle();

        List<String> rows = rows("cell");
        // Splitting with limit -1 keeps trailing empty fields, so blank columns at a row's end
        // still count.
        int columns = rows.get(0).split(",", -1).length;
        assertEquals(48, columns);
        for (String row : rows) assertEquals(row, columns, row.split(",", -1).length);
    }
}
