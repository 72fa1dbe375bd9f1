package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Phone state broadcasts, touch and screen dimming, map clicks. */
public class ScreenTest extends TrackerTestBase {

    @Test
    public void batteryAndPowerShowOnLine9AndConnectivityRefreshesTheIpLine() throws Exception {
        startIpUrl = "http://127.0.0.1:9/ip";
        launch();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 174).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 255)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        idle();
        // Level 174 of scale 200 is 87%, 4100 mV is 4.1 V, and 255 tenths of a degree is 25.5 C.
        assertEquals("USB 87% 4.1 V 25.5 C BATTERY_CHANGED", shown(9));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        // The low-battery broadcast carries no readings, so only the last word changes.
        assertEquals("USB 87% 4.1 V 25.5 C BATTERY_LOW", shown(9));

        assertTrue(shown(8), shown(8).endsWith(" MCC:MNC 310:410"));
        // With the tracker pointed at the server, the connectivity refresh returns the caller's
        // address, 127.0.0.1.
        tracker.ipUrl = server.ipUrl();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> line(8).contains("127.0.0.1"));
        assertTrue(shown(8), shown(8).endsWith(" 127.0.0.1"));
    }

    @Test
    public void touchesLogOnceRestoreBrightnessAndQueueAFetchAndTheScreenDimsAfterAMinute() throws Exception {
        launch();
        advanceSeconds(3);
        assertFalse(tracker.allCellInfoPending);

        touch(10000);
        touch(12000);
        // Two touches 2 s apart yield a single TOUCH row.
        assertEquals(1, countRows("cell", ",TOUCH,"));
        // -1 is the window's default, handing brightness back to the system.
        assertEquals(-1.0f, tracker.getWindow().getAttributes().screenBrightness, 0.0f);
        assertTrue(tracker.allCellInfoPending);

        // After 61 s without a touch the dim timer sets brightness to 0.
        advanceSeconds(61);
        assertEquals(0.0f, tracker.getWindow().getAttributes().screenBrightness, 0.0f);

        tracker.getActionBar().hide();
        idle();
        assertFalse(tracker.getActionBar().isShowing());
        tracker.findViewById(R.id.txt_message_1).performLongClick();
        idle();
        assertTrue(tracker.getActionBar().isShowing());

        touch(20000);
        tracker.findViewById(R.id.txt_message_10).performLongClick();
        assertEquals(0.0f, tracker.getWindow().getAttributes().screenBrightness, 0.0f);
    }

    private void touch(long eventTime) {
        // Down time and event time both take the given value; the press is at 10, 10.
        MotionEvent event = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, 10, 10, 0);
        tracker.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void myLocationButtonAndCircleClicksToastTheirPlaces() throws Exception {
        launch();
        // Before any fix the button is left to its default behaviour.
        assertFalse(map().myLocationButtonListener.onMyLocationButtonClick());
        deliver(fix(LocationManager.GPS_PROVIDER, 40.5, -74.25, 5));
        // The camera is moved away first so the click's recentring shows.
        map().b(com.google.android.gms.maps.CameraUpdateFactory.d(new com.google.android.gms.maps.model.LatLng(1, 2)));
        assertTrue(map().myLocationButtonListener.onMyLocationButtonClick());
        assertEquals("(40.5, -74.25)", ShadowToast.getTextOfLatestToast());
        assertEquals(40.5, map().a().target.c, 0.0);

        deliverGsmCell(7033, 17811);
        waitFor(() -> !map().circles.isEmpty());
        map().circleClickListener.onCircleClick(map().circles.get(0));
        // The toast gives the circle's centre and its radius in metres.
        assertEquals("(37.422, -122.084)\n850.0 m", ShadowToast.getTextOfLatestToast());
    }
}
