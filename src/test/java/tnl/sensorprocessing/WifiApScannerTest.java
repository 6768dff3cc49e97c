/*
 * Checks, under Robolectric, that a Wi-Fi scan delivered through the system's scan-results
 * broadcast reaches a WifiApScanner subscriber as a WifiApDataArray. The MAC is upper-cased with
 * its colons removed, the level is kept, and the microsecond timestamp is turned into
 * milliseconds.
 */
package tnl.sensorprocessing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiApScannerTest {

    @Test
    public void scanResultsArePublishedWithStandardizedMacs() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ScanResult result = new ScanResult();
        result.BSSID = "aa:bb:cc:dd:ee:0f";
        result.SSID = "lobby";
        result.level = -61;
        result.timestamp = 3_000_000;
        // The shadow WifiManager hands back just this one result when scan results are next read.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(result));
        final List<WifiApDataArray> published = new ArrayList<>();
        WifiApScanner scanner = new WifiApScanner(app);
        scanner.addSubscriber((elapsed, timestamp, data) -> published.add((WifiApDataArray) data));
        scanner.start();
        // The broadcast is only queued here; idling the main looper below runs the scanner's
        // receiver, so the subscriber has been called before the asserts.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // The last publication is read, so anything published earlier does not affect the check.
        WifiApData ap = published.get(published.size() - 1).data[0];
        assertEquals("AABBCCDDEE0F", ap.macAddress);
        assertEquals(-61, ap.signalStrengthDbm);
        // 3_000_000 µs becomes 3000 ms.
        assertEquals(3000, ap.detectedElapsedTimestamp);
        scanner.stop();
    }
}
