/*
 * Estimates a position from Wi-Fi scans by matching them against fingerprints loaded once from the
 * site database. The constructor subscribes to the scanner and fills parallel lists of fingerprint
 * points and readings. Each scan then reaches onNewData, which takes the nearest fingerprints in
 * signal space, chooses an area among them and averages their coordinates with inverse-distance
 * weights. Every listener hears every scan, with an empty location when nothing matched.
 */
package mtrec.lbsofflineclient.CalculationEngine.core;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mtrec.lbsofflineclient.data.DatabaseManager;
import mtrec.lbsofflineclient.data.LocationPoint;

import org.json.JSONException;
import org.json.JSONObject;

import tnl.sensorprocessing.DataSubscriber;
import tnl.sensorprocessing.WifiApData;
import tnl.sensorprocessing.WifiApDataArray;
import tnl.sensorprocessing.WifiApScanner;

/**
 * Wi-Fi fingerprint positioning over the current site's Fingerprints table.
 */
public class LocationCalculator implements DataSubscriber {
    /**
     * How many of the nearest fingerprints vote for the area and share in the average.
     */
    private static final int CANDIDATES = 3;
    private static final double UNHEARD_DBM = -100;

    private final WifiApScanner scanner;
    private final List<ResultListener> listeners = new LinkedList<>();
    /**
     * Same index as fingerprintReadings: entry i of both lists comes from one Fingerprints row.
     */
    private final List<LocationPoint> fingerprintPoints = new ArrayList<>();
    private final List<Map<String, Integer>> fingerprintReadings = new ArrayList<>();
    /**
     * Union of the MACs in all fingerprints, used to reject scans that share nothing with the
     * site.
     */
    private final Set<String> knownMacs = new HashSet<>();

    /**
     * The last non-empty location and its elapsed timestamp, the reference for the next speed.
     */
    private LocationPoint lastLocation = null;
    private long lastTimestamp;

    public LocationCalculator(Context context) throws SecurityException {
        scanner = new WifiApScanner(context);
        scanner.addSubscriber(this);
        try (Cursor cursor = DatabaseManager.database.rawQuery("select area_id, x, y, readings from Fingerprints", null)) {
            while (cursor.moveToNext()) {
                // The readings column is a JSON object from MAC to signal strength, read with
                // getInt.
                JSONObject json = new JSONObject(cursor.getString(3));
                Map<String, Integer> readings = new HashMap<>();
                for (Iterator<String> macs = json.keys(); macs.hasNext(); ) {
                    String mac = macs.next();
                    readings.put(mac, json.getInt(mac));
                }
                knownMacs.addAll(readings.keySet());
                fingerprintPoints.add(new LocationPoint(cursor.getDouble(1), cursor.getDouble(2), cursor.getString(0)));
                fingerprintReadings.add(readings);
            }
        } catch (RuntimeException | JSONException e) {
            // No fingerprints: every scan gives an empty result
        }
    }

    public void addResultListener(ResultListener listener) {
        listeners.add(listener);
    }

    public void start() {
        scanner.start();
    }

    public void stop() {
        scanner.stop();
    }

    public void release() {
        scanner.removeSubscriber(this);
    }

    @Override
    public void onNewData(long elapsedTimestamp, long timestamp, Object data) {
        Map<String, Integer> scan = new HashMap<>();
        for (WifiApData ap : ((WifiApDataArray) data).data) {
            scan.put(ap.macAddress, ap.signalStrengthDbm);
        }
        Map<String, List<LocationPoint>> possible = new HashMap<>();
        Map<String, List<LocationPoint>> selected = new HashMap<>();
        LocationPoint locand = new LocationPoint(Double.NaN, Double.NaN, null);
        double speed = 0;

        // When no fingerprint was loaded, knownMacs is empty and this test fails, so such a scan
        // gives the empty result.
        if (!Collections.disjoint(scan.keySet(), knownMacs)) {
            // The nearest fingerprints in signal space, nearest first
            final double[] distances = new double[fingerprintPoints.size()];
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < distances.length; i++) {
                distances[i] = signalDistance(scan, fingerprintReadings.get(i));
                order.add(i);
            }
            order.sort((a, b) -> Double.compare(distances[a], distances[b]));
            List<Integer> candidates = order.subList(0, Math.min(CANDIDATES, order.size()));
            for (int i : candidates) {
                String area = fingerprintPoints.get(i).getAreaId();
                if (!possible.containsKey(area)) {
                    possible.put(area, new ArrayList<LocationPoint>());
                }
                possible.get(area).add(fingerprintPoints.get(i));
            }
            // The area with most candidates; a tie goes to the one holding the nearest
            String area = null;
            for (int i : candidates) {
                String a = fingerprintPoints.get(i).getAreaId();
                // Only a strictly larger count replaces the choice, so a tie keeps the area met
                // first, which holds the nearer candidate; areas A, B, B give B, and A, B, C give
                // A.
                if (area == null || possible.get(a).size() > possible.get(area).size()) {
                    area = a;
                }
            }
            selected.put(area, possible.get(area));
            double x = 0, y = 0, weights = 0;
            for (int i : candidates) {
                if (fingerprintPoints.get(i).getAreaId().equals(area)) {
                    // Weight is the inverse signal distance, so a distance of 2 counts twice as
                    // much as 4; the small addend keeps an exact match at distance 0 from dividing
                    // by zero.
                    double w = 1 / (distances[i] + 1e-6);
                    x += w * fingerprintPoints.get(i).getX();
                    y += w * fingerprintPoints.get(i).getY();
                    weights += w;
                }
            }
            locand = new LocationPoint(x / weights, y / weights, area);
            if (lastLocation != null && elapsedTimestamp > lastTimestamp) {
                // Elapsed time is divided by 1000, so with millisecond timestamps a move of 5 map
                // units in 2000 ms gives 2.5 units per second; the first location and a timestamp
                // that did not advance give no speed.
                speed = Math.hypot(locand.getX() - lastLocation.getX(), locand.getY() - lastLocation.getY())
                        / ((elapsedTimestamp - lastTimestamp) / 1000.0);
            }
            // Only a non-empty result becomes the reference for the next speed.
            lastLocation = locand;
            lastTimestamp = elapsedTimestamp;
        }
        for (ResultListener listener : listeners) {
            listener.onGotResult(possible, selected, locand, speed);
        }
    }

    /** Euclidean distance over the MACs of either side; a MAC heard on one side only is -100 dBm on the other. */
    private static double signalDistance(Map<String, Integer> scan, Map<String, Integer> fingerprint) {
        Set<String> macs = new HashSet<>(scan.keySet());
        macs.addAll(fingerprint.keySet());
        double sum = 0;
        for (String mac : macs) {
            double a = scan.containsKey(mac) ? scan.get(mac) : UNHEARD_DBM;
            double b = fingerprint.containsKey(mac) ? fingerprint.get(mac) : UNHEARD_DBM;
            // For scan {a: -50} and fingerprint {a: -60, b: -70} the terms are 10 squared and 30
            // squared, giving sqrt(1000), about 31.6.
            sum += (a - b) * (a - b);
        }
        return Math.sqrt(sum);
    }
}
