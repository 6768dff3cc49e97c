/*
 * Repeatedly asks WifiManager to scan and publishes each batch of results, as a WifiApDataArray,
 * through the inherited DataPublisher. start() registers a receiver for
 * SCAN_RESULTS_AVAILABLE_ACTION, scans once, and posts a runnable on the main looper that requests
 * a scan every 500 ms until stop() clears running and removes it. Each received broadcast also
 * records the gap since the previous result and a moving average over the last 10 gaps.
 */
package tnl.sensorprocessing;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.List;

public class WifiApScanner extends DataPublisher {
    public static final String TAG = "WifiApScanner";

    /**
     * Returned by getLatestScanResultGap until the first result arrives.
     */
    public static final long SCANGAP_UNKNOWN = -1;

    public static final int WIFI_REQUEST_SCAN_PERIOD_MS = 500;

    private static final int SCANRESULT_GAP_STAT_BUFFER_SIZE = 10;

    private Context applicationContext;

    private WifiManager wifiManager;
    private Handler handlerScanRequest;

    private MyBroadcastReceiver myBroadcastReceiver;

    private long lastReceiveResultElapsedTimestamp;
    private boolean running = false;

    private long lastScanResultGap = SCANGAP_UNKNOWN;
    /**
     * Stays -1 until the first result arrives, and keeps its last value after stop.
     */
    private float avgScanResultGap = -1;
    /**
     * Holds up to the 10 most recent gaps; start() resets it with accumScanResultGap, which is
     * kept equal to their sum while running.
     */
    private LinkedList<Long> listGap = new LinkedList<>();
    private long accumScanResultGap = 0;

    /**
     * Throws SecurityException unless both fine and coarse location permissions are granted,
     * before any system service is fetched.
     */
    public WifiApScanner(Context context) throws SecurityException {
        int permissionCheckAccessFineLocation = ContextCompat.
                checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheckAccessCoarseLocation = ContextCompat.
                checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permissionCheckAccessFineLocation != PackageManager.PERMISSION_GRANTED ||
                permissionCheckAccessCoarseLocation != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION are not granted");

        applicationContext = context.getApplicationContext();
        wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        // Bound to the main looper, so the scan runnable runs on the main thread, where the
        // receiver's callbacks also run by default.
        handlerScanRequest = new Handler(context.getMainLooper());
        myBroadcastReceiver = new MyBroadcastReceiver();
    }

    public void start() {
        if (running) return;

        unpauseNotifySubscriber();

        accumScanResultGap = 0;
        listGap.clear();
        // The first gap is measured from this start time rather than from an earlier result.
        lastReceiveResultElapsedTimestamp = SystemClock.elapsedRealtime();

        {
            final IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            applicationContext.registerReceiver(myBroadcastReceiver, intentFilter);
        }

        // Requests one scan right away; the runnable posted next repeats the request every
        // WIFI_REQUEST_SCAN_PERIOD_MS.
        wifiManager.startScan();
        // stop removes the pending runnable, so a quick restart runs a single loop.
        handlerScanRequest.postDelayed(new StartWifiScanRunnable(), WIFI_REQUEST_SCAN_PERIOD_MS);

        running = true;
    }

    public void stop() {
        if (!running) return;

        applicationContext.unregisterReceiver(myBroadcastReceiver);
        // Removes every pending callback on this handler, which ends the scan loop.
        handlerScanRequest.removeCallbacksAndMessages(null);
        listGap.clear();

        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public long getLatestScanResultGap() {
        return lastScanResultGap;
    }

    public float getAverageScanResultGap() {
        return avgScanResultGap;
    }

    private class StartWifiScanRunnable implements Runnable {
        @Override
        public void run() {
            // Covers a run already dequeued when stop() cleared running: it neither scans nor
            // posts itself again.
            if (!running) return;

            wifiManager.startScan();
            handlerScanRequest.postDelayed(this, WIFI_REQUEST_SCAN_PERIOD_MS);
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long currentElapsedTimestamp = SystemClock.elapsedRealtime();
            // Example: results at 1,000 ms and 1,650 ms after boot give a gap of 650.
            lastScanResultGap = currentElapsedTimestamp - lastReceiveResultElapsedTimestamp;
            lastReceiveResultElapsedTimestamp = currentElapsedTimestamp;

            /*
              calculate gap average by a moving average method
              note that avg is of the type float, but elements in the window are of the type long
             */
            if (listGap.size() == SCANRESULT_GAP_STAT_BUFFER_SIZE)
                accumScanResultGap -= listGap.removeFirst();
            // Once 10 gaps are held, the oldest is subtracted before the new one is added; with
            // gaps 500 and 700 the sum is 1,200 and the average 600.0.
            accumScanResultGap += lastScanResultGap;
            listGap.add(lastScanResultGap);
            avgScanResultGap = (float)accumScanResultGap / (float)listGap.size();

            // One WifiApData is built below for each ScanResult returned here.
            List<ScanResult> scanResults = wifiManager.getScanResults();

            // complete the package of result before sending to next layer
            WifiApDataArray scanResultPackage = new WifiApDataArray();
            scanResultPackage.data = new WifiApData[scanResults.size()];

            int idx = 0;
            for (ScanResult sr: scanResults) {
                WifiApData apd = new WifiApData();

                // convert .timestamp from microseconds (unit = us) since boot uptime into milliseconds
                apd.detectedElapsedTimestamp = sr.timestamp / 1000;
                apd.apName = sr.SSID;
                apd.capabilities = sr.capabilities;
                apd.frequency = sr.frequency;
                apd.macAddress = sr.BSSID;
                // The BSSID is stored with its colons stripped and its letters uppercased.
                apd.standardizeMacAddress();
                apd.signalStrengthDbm = sr.level;

                scanResultPackage.data[idx++] = apd;
            }

            // Published with the receive time in elapsed ms, while each entry keeps its own
            // detection time.
            notifySubscriber(currentElapsedTimestamp, scanResultPackage);
        }
    }
}
