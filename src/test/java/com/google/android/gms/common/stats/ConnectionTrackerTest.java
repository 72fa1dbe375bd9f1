/*
 * Checks ConnectionTracker's bookkeeping of connection ids against Robolectric's SystemClock,
 * which the tests move forward with ShadowSystemClock.advanceBy. Recording returns the previous
 * time for an id, removing reports whether the id was held, and a full tracker evicts entries by
 * age to make room.
 */
package com.google.android.gms.common.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The connection tracker library. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerTest {

    @Test
    public void recordReturnsThePreviousTimeAndRemoveReportsWhetherItWasThere() {
        ConnectionTracker tracker = new ConnectionTracker();
        long first = SystemClock.elapsedRealtime();
        // A new id has no earlier time.
        assertNull(tracker.recordConnection("a"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Recording again returns the time of the first record, 5 s earlier.
        assertEquals(Long.valueOf(first), tracker.recordConnection("a"));
        assertTrue(tracker.removeConnection("a"));
        assertFalse(tracker.removeConnection("a"));
    }

    @Test
    public void fullTrackerEvictsTheOldEntriesWithAShrinkingAgeLimit() {
        // Holds at most two entries, each kept up to 60 s.
        ConnectionTracker tracker = new ConnectionTracker(2, 60000);
        tracker.recordConnection("a");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        tracker.recordConnection("b");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // Neither is past 60 s; the halved limit of 30 s drops a, which is 50 s old.
        tracker.recordConnection("c");
        assertFalse(tracker.removeConnection("a"));
        assertTrue(tracker.removeConnection("b"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        tracker.recordConnection("d");
        tracker.recordConnection("e");   // c is past 60 s and goes first
        assertFalse(tracker.removeConnection("c"));
        assertTrue(tracker.removeConnection("d"));
    }

    /**
     * The timeout ends the test if eviction never finds room.
     */
    @Test(timeout = 20000)
    public void fullTrackerMakesRoomForEntriesOfTheSameMillisecondAndAZeroCapacity() {
        // With no clock change a and b share a millisecond, and a must still be evicted for b.
        ConnectionTracker tracker = new ConnectionTracker(1, 60000);
        tracker.recordConnection("a");
        tracker.recordConnection("b");
        assertFalse(tracker.removeConnection("a"));
        assertTrue(tracker.removeConnection("b"));

        // With capacity 0 nothing is kept, so each record returns null.
        ConnectionTracker none = new ConnectionTracker(0, 60000);
        assertNull(none.recordConnection("c"));
        assertNull(none.recordConnection("d"));
    }
}
