/*
 * Checks the crash handler the launched tracker installs and the rollover of its cell and gps CSV
 * files. Both tests start from TrackerTestBase's launch and read the files back.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.file.Files;
import java.util.List;

/** Crash report and file rollover. */
public class FilesTest extends TrackerTestBase {

    @Test
    public void uncaughtExceptionWritesTheCauseChainNotesItInTheCsvAndEndsTheProcess() throws Exception {
        launch();
        Throwable crash = new IllegalStateException("outer", new ArithmeticException("inner"));
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler set up by launch writes the report, notes it in the cell file and
        // ends the process with status 0, which exitStatusOf captures.
        assertEquals(0, exitStatusOf(() -> handler.uncaughtException(Thread.currentThread(), crash)));

        List<String> report = Files.readAllLines(files("crash")[0].toPath());
        assertEquals("CellTracker Version 2.3.422 (422)  (release)", report.get(0));
        assertTrue(report.contains("Exception: java.lang.IllegalStateException: outer"));
        assertTrue(report.contains("Caused by: java.lang.ArithmeticException: inner"));
        assertTrue(report.stream().anyMatch(line -> line.matches(
                "FilesTest.java:\\d+>> uncaughtExceptionWritesTheCauseChainNotesItInTheCsvAndEndsTheProcess\\(\\)")));
        // Row 0 is the header and row 1 is RESUME with id 0. The crash note is a comment row
        // without an id, so the EXIT row after it takes id 1.
        List<String> cell = rows("cell");
        assertTrue(cell.get(2).matches("// Uncaught Exception java.lang.IllegalStateException: outer"
                + " wrote to crash_\\d{8}_\\d{6}\\.txt"));
        assertTrue(cell.get(3).startsWith("1,EXIT,"));
    }

    @Test
    public void cellFilesRollOverAfter3333RowsAndGpsFilesAfter6666() throws Exception {
        launch();
        // Ids 1 to 3332 follow RESUME's 0, and 6666 gps rows are written; at this point neither
        // file has rolled over.
        for (int k = 1; k < 3333; k++) tracker.writeCellRow(LogEvent.SSI);
        for (int k = 0; k < 6666; k++) tracker.writeGpsRow("GPS LL " + k + "\n");
        assertEquals(1, files("cell").length);
        assertEquals(1, files("gps").length);

        Thread.sleep(1100);   // the new files get the next second's names
        tracker.writeCellRow(LogEvent.SSI);
        tracker.writeGpsRow("GPS LL 6666\n");
        assertEquals(2, files("cell").length);
        assertEquals(2, files("gps").length);
        // Row 3333 still lands in the first cell file, which holds the header plus ids 0 to 3333,
        // and only then does it roll over. The same happens to the 6667th gps row. The new cell
        // file holds only its header and the new gps file nothing, while the ids go on at 3334.
        List<String> first = Files.readAllLines(files("cell")[0].toPath());
        assertEquals(1 + 3334, first.size());
        assertTrue(first.get(3334).startsWith("3333,SSI,"));
        assertEquals(1, rows("cell").size());
        assertTrue(rows("cell").get(0).startsWith("id,source,"));
        assertEquals(6667, Files.readAllLines(files("gps")[0].toPath()).size());
        assertEquals(0, rows("gps").size());

        tracker.writeCellRow(LogEvent.SSI);
        assertTrue(rows("cell").get(1).startsWith("3334,SSI,"));
    }
}
