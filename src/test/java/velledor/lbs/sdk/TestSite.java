/*
 * Shared setup for the SDK tests. It grants the permissions Client needs, clears static engine,
 * factory and listener state through Client.ConfigExtra, and installs the sample site from a
 * generated zip. It also fakes Wi-Fi scans and waits on the main looper. installed sets these
 * static fields back to empty values before each install, so every test that calls it starts with
 * no engine and no site-switch listener.
 */
package velledor.lbs.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import velledor.lbs.sdk.example.SampleSite;

/** Test helper: the app with Client's permissions, the sample site installed, engines forgotten. */
public class TestSite {
    /**
     * The Wi-Fi, internet and location permissions; app() grants all of them.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Grants on every call, so each test that asks for the app gets all permissions, even if an
     * earlier step denied one.
     */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        return app;
    }

    /** Forgets the engines and listeners of earlier tests, then installs the sample site offline. */
    public static Application installed(Map<String, Object> options) throws Exception {
        // Each key has the form class:field for ConfigExtra; the engine singletons and the
        // factory's instance are set to null.
        Map<String, Object> reset = new HashMap<>();
        for (String engine : new String[]{"JaMapEngine", "PseudoMapEngine", "IBeaconClassifierEngine", "OnlineEngine", "NativeMapEngine", "EngineServiceWrapper"}) {
            reset.put("velledor.lbs.sdk.core." + engine + ":instance", null);
        }
        reset.put("velledor.lbs.sdk.core.MapEngineFactory:Instance", null);
        // The engine type is blanked, and the test's options are copied into a mutable map that
        // becomes the engine options.
        reset.put("velledor.lbs.sdk.core.MapEngineFactory:EngineType", "");
        reset.put("velledor.lbs.sdk.core.MapEngineFactory:EngineOptions", new HashMap<String, Object>(options));
        // A fresh list drops the site-switch listeners that earlier tests attached.
        reset.put("velledor.lbs.sdk.Client:siteSwitchListeners", new LinkedList<Client.SiteSwitchListener>());
        reset.put("mtrec.lbsofflineclient.data.Settings$Site:poiRepository", null);
        Client.ConfigExtra(reset);
        Application app = app();
        // Installed as version 1 under SampleSite.NAME; tests compare later updates against this
        // version.
        Client.Configure(new ByteArrayInputStream(SampleSite.zip(new File(app.getCacheDir(), "work"), "1")), SampleSite.NAME, app);
        return app;
    }

    /** Delivers a Wi-Fi scan of these MACs and levels, as the system would. */
    public static void scan(Application app, String... macsAndLevels) {
        List<ScanResult> results = new ArrayList<>();
        // Arguments come as MAC, level pairs; levels are parsed as integers, so a non-numeric
        // level, or an odd count that leaves a MAC with no level, throws.
        for (int i = 0; i < macsAndLevels.length; i += 2) {
            ScanResult result = new ScanResult();
            result.BSSID = macsAndLevels[i];
            result.level = Integer.parseInt(macsAndLevels[i + 1]);
            results.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling delivers the broadcast to receivers before scan returns, so callers can assert
        // straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms give the 5 s bound; if the condition never holds it returns without
        // failing, and the caller's asserts then fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
