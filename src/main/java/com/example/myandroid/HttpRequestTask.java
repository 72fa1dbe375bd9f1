/*
 * Sends one request for a cell's identifiers and records the outcome. run opens an
 * HttpURLConnection to the tracker's URL, lets writeMmapData write the body, then hands the
 * response stream to readMmapData, whose value becomes the return code. Each caught exception type
 * sets its own code from 4 to 8 instead. After the streams close and the connection disconnects, a
 * task posted to the tracker's handler shows that code on the seventh display line, shows the cell
 * marker only for code 0, and may log a cell row.
 */
package com.example.myandroid;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Posts the tracker's request body to mmapUrl off the UI thread and stores a result code in
 * tracker.mmapReturnCode, where 0 counts as success.
 */
final class HttpRequestTask implements Runnable {

    final CellTracker tracker;
    final String logTag;
    final int mcc;
    final int sid;
    final int nid;
    final int bid;
    /**
     * Passed to writeMmapData along with the four ids, and again to updateLine7Mmap.
     */
    final boolean gsm;

    HttpRequestTask(CellTracker owner, String tag, int mcc, int sid,
                    int nid, int bid, boolean gsm) {
        tracker = owner;
        logTag = tag;
        this.mcc = mcc;
        this.sid = sid;
        this.nid = nid;
        this.bid = bid;
        this.gsm = gsm;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(tracker.mmapUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Both limits are 10000 ms; hitting either raises SocketTimeoutException, recorded as
            // code 4.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Enabling output makes HttpURLConnection send a POST, and chunk length 0 selects the
            // default size, so the body streams without a Content-Length. These settings must be
            // made before getOutputStream connects.
            conn.setDoOutput(true);
            conn.setChunkedStreamingMode(0);
            outputStream = conn.getOutputStream();

            if (CellTracker.debug) {
                String method = conn.getRequestMethod();
                URL requestUrl = conn.getURL();
                Log.w(logTag, "Got output stream - request: " + method + " URL: " + requestUrl);
            }
            tracker.writeMmapData(outputStream, mcc, sid, nid, bid, gsm);

            if (CellTracker.debug) {
                // Reading response headers makes the connection finish sending the body and wait
                // for the reply, so these calls belong after writeMmapData.
                int contentLength = conn.getContentLength();
                String contentType = conn.getContentType();
                long dateField = conn.getDate();
                Log.w(logTag, "Content length: " + contentLength + " type: " +
                        contentType + " date: " + dateField);
                // Lists at most 32 headers and stops at the first index that has no key.
                for (int i = 0; i < 32; i++) {
                    String key = conn.getHeaderFieldKey(i);
                    if (key == null) break;
                    String value = conn.getHeaderField(i);
                    // -1 is the default returned when the value does not parse as a date.
                    long dateValue = conn.getHeaderFieldDate(key, -1);
                    if (dateValue == -1) {
                        Log.w(logTag, "Header " + i + ":  key: " + key + " value: " + value);
                    } else {
                        Log.w(logTag, "Header " + i + ":  key: " + key + " value: " + value +
                                "  date: " + dateValue);
                    }
                }
            }

            if (CellTracker.debug) {
                int responseCode = conn.getResponseCode();
                String responseMessage = conn.getResponseMessage();
                Log.w(logTag, "Response code: " + responseCode + " message: " + responseMessage);
            }

            // For an error status HttpURLConnection throws here, so such replies end in the
            // IOException branch with code 8.
            inputStream = conn.getInputStream();
            if (CellTracker.debug) Log.w(logTag, "Got input stream");

            if (CellTracker.debug) {
                int responseCode = conn.getResponseCode();
                String responseMessage = conn.getResponseMessage();
                Log.w(logTag, "Response code: " + responseCode + " message: " + responseMessage);
            }

            tracker.mmapReturnCode = tracker.readMmapData(inputStream);
        } catch (SocketTimeoutException e) {
            tracker.mmapReturnCode = 4;
            Log.e(logTag, "HTTP SocketTimeout " + e);
        } catch (MalformedURLException e) {
            tracker.mmapReturnCode = 5;
            Log.e(logTag, "HTTP malformed URL " + e);
        } catch (ProtocolException e) {
            tracker.mmapReturnCode = 6;
            Log.e(logTag, "HTTP protocol error " + e);
        } catch (EOFException e) {
            tracker.mmapReturnCode = 7;
            Log.e(logTag, "HTTP EOF exception " + e);
        } catch (IOException e) {
            // This general catch must stay last, since every earlier exception type is a subclass
            // of IOException.
            tracker.mmapReturnCode = 8;
            Log.e(logTag, "HTTP I/O exception " + e);
        } finally {
            // Each stream closes on its own, so a failed close still leaves the other closed and
            // the connection disconnected.
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception e) {
                Log.e(logTag, "Exception " + e);
            }
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
                Log.e(logTag, "Exception " + e);
            }
            // conn is null only when building the URL or opening the connection failed.
            if (conn != null) conn.disconnect();
        }

        // UI updates run on the handler's thread. The lambda reads tracker.mmapReturnCode when it
        // runs, not a copy taken here.
        tracker.handler.post(() -> {
            tracker.updateLine7Mmap(tracker.mmapReturnCode, gsm);
            // The marker appears only when the request returned 0; sectorDigit is read when the
            // task runs, not when it is posted.
            tracker.showCellMarkerIf(tracker.mmapReturnCode == 0, tracker.sectorDigit);
            if (CellTracker.cellWrite && tracker.cellFileStream != null) {
                tracker.writeCellRow(LogEvent.MMAP);
            }
        });
    }
}
