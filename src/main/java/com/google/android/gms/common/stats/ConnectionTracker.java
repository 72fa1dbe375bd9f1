package com.google.android.gms.common.stats;

import android.os.SystemClock;
import android.util.Log;

public class ConnectionTracker {
    private final long durationThreshold;
    private final int maxCapacity;
    private final android.support.v4.a.a<String, Long> timestamps;

    public ConnectionTracker() {
        // Milliseconds, matching SystemClock.elapsedRealtime().
        this.durationThreshold = 60000L;
        this.maxCapacity = 10;
        this.timestamps = new android.support.v4.a.a<>(10);
    }

    public ConnectionTracker(int maxCapacity, long durationThreshold) {
        this.durationThreshold = durationThreshold;
        this.maxCapacity = maxCapacity;
        this.timestamps = new android.support.v4.a.a<>();
    }

    private final void removeExpired(long threshold, long now) {
        for (int i = this.timestamps.size() - 1; i >= 0; i--) {
            if ((now - this.timestamps.i(i)) > threshold || threshold == 0) {
                this.timestamps.k(i);
            }
        }
    }

    public Long recordConnection(String connectionName) {
        // Taken before the lock, so every age in this call is measured against one instant.
        long realtime = SystemClock.elapsedRealtime();
        long remain = this.durationThreshold;
        synchronized (this) {
            // Evict older entries with a shrinking age limit until there is room
            // Stops once the map is empty, so a capacity of zero cannot keep it looping.
            while (this.timestamps.size() > 0 && this.timestamps.size() >= this.maxCapacity) {
                removeExpired(remain, realtime);
                // Halving tightens the age limit on each pass. With the default 60000 ms, passes
                // drop entries older than 60000, then 30000, then 15000 ms, until the map has
                // room; at 0 every entry goes, even those recorded in this millisecond.
                remain /= 2;
                StringBuilder sb = new StringBuilder(94);
                sb.append("The max capacity ").append(this.maxCapacity);
                sb.append(" is not enough. Current durationThreshold is: ");
                // This logs the halved limit that the next pass will use.
                sb.append(remain);
                Log.w("ConnectionTracker", sb.toString());
            }
            return this.timestamps.put(connectionName, realtime);
        }
    }

    public boolean removeConnection(String connectionName) {
        synchronized (this) {
            return this.timestamps.remove(connectionName) != null;
        }
    }
}
