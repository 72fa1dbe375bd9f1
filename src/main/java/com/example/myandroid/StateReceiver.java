package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Catches the battery, power, airplane mode and connectivity broadcasts that
 * CellTracker.registerStateReceiver registers for, and shows them on line 9 or the IP line.
 */
final class StateReceiver extends BroadcastReceiver {

    final CellTracker tracker;

    StateReceiver(CellTracker owner) {
        tracker = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action == null)
            return;

        if (CellTracker.debug) Log.i("onReceive", action);

        // A connectivity change refreshes the IP line; every other action is a phone state shown
        // on line 9 under its short name.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            tracker.refreshIpInfo();
            return;
        }

        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

            // Level over scale in percent, millivolts in volts, tenths of a degree in degrees C.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            tracker.batteryLevel = (scale > 0) ? level * 100 / scale : level;
            tracker.batteryVolts = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0f;
            tracker.batteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
            tracker.batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        }

        tracker.batteryText = tracker.actionString(action);

        tracker.updateLine9Battery(true);
    }
}
