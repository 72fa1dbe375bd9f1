/*
 * Runnable that keeps a log tag and four integers and, when run, logs them as one warning line,
 * e.g. "a 1 b 2 c 3 d 4".
 */
package com.example.myandroid;

import android.util.Log;

final class DebugLogTask implements Runnable {

    final CellTracker tracker;
    final String logTag;
    final int valueA;
    final int valueB;
    final int valueC;
    final int valueD;

    DebugLogTask(CellTracker owner, String tag, int a, int b, int c, int d) {
        tracker = owner;
        logTag = tag;
        valueA = a;
        valueB = b;
        valueC = c;
        valueD = d;
    }

    @Override
    public void run() {
        Log.w(logTag, "a " + valueA + " b " + valueB + " c " + valueC + " d " + valueD);
    }
}
