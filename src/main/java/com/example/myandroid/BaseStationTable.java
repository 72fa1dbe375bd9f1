package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * CDMA base station positions read from a CSV file in the app's folder, one station a line:
 * SID, NID, BID, latitude, longitude (degrees).
 */
final class BaseStationTable {

    private final String fileName;
    private final HashMap<String, Pair<Double, Double>> stations = new HashMap<>();

    BaseStationTable(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the number of stations loaded; a missing or unreadable file loads none. Lines that
     * do not hold five numbers are skipped.
     */
    int load() {

        stations.clear();

        File dir = CellTracker.getAppDir();

        if (dir == null)
            return 0;

        File file = new File(dir, fileName);

        if (!file.exists())
            return 0;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

            String line;

            while ((line = reader.readLine()) != null) {

                String[] f = line.split(",");

                if (f.length < 5)
                    continue;

                try {
                    String key = Integer.parseInt(f[0].trim()) + ":" + Integer.parseInt(f[1].trim())
                            + ":" + Integer.parseInt(f[2].trim());

                    stations.put(key, Pair.create(Double.parseDouble(f[3].trim()),
                            Double.parseDouble(f[4].trim())));

                } catch (NumberFormatException e) {
                    Log.w("BaseStationTable", "Skipped " + line);
                }
            }

        } catch (IOException e) {
            Log.e("BaseStationTable", "Unable to read " + file + " " + e);
        }

        return stations.size();
    }

    /**
     * The station's latitude and longitude, or (0.0, 0.0) when it is not in the table.
     */
    Pair<Double, Double> lookup(int sid, int nid, int bid) {

        Pair<Double, Double> position = stations.get(sid + ":" + nid + ":" + bid);

        return (position != null) ? position : Pair.create(0.0, 0.0);
    }
}
