/*
 * Runs the map engine factory under Robolectric and checks two of the engines it can build. The
 * first test starts PositioningServer on a free local port with the sample access points, points
 * the site's ApiHost option at it, selects OnlineEngine through Client.ConfigExtra and feeds Wi-Fi
 * scans through TestSite.scan. A known access point must give one location, and an unknown one
 * must give an HTTP 404 error at the request logger and no new location. The second test selects
 * NativeMapEngine and checks that start and stop switch isActive and tell the status callback in
 * that order.
 */
package velledor.lbs.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import positioning.PositioningServer;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.TestSite;
import velledor.lbs.sdk.data.Location;

@RunWith(RobolectricTestRunner.class)
public class OnlineAndNativeEngineTest {

    @Test
    public void onlineEngineReportsTheLocationThatThePositioningApiComputed() throws Exception {
        // Port 0 asks the system for any free port; the chosen port is read back through
        // getAddress when ApiHost is built.
        HttpServer api = PositioningServer.start(0, new File("sample/access_points.json"));
        try {
            final List<String> errors = new ArrayList<>();
            // Only errors are recorded, so that the unknown access point can be checked to give
            // exactly one error.
            OnlineEngine.RequestLogger logger = new OnlineEngine.RequestLogger() {
                public void request(String msg) { }
                public void response(String msg) { }
                public void error(String msg) { errors.add(msg); }
            };
            Application app = TestSite.installed(Map.of("ApiHost", "http://127.0.0.1:" + api.getAddress().getPort(), "RequestLogger", logger));
            // The option key names the factory and the value names the engine class that Create is
            // expected to build.
            Client.ConfigExtra(Map.of("velledor.lbs.sdk.core.MapEngineFactory:EngineType", "velledor.lbs.sdk.core.OnlineEngine"));
            MapEngine engine = MapEngineFactory.Create(app);
            final List<Location> locations = new ArrayList<>();
            engine.attachLocationUpdateCallback(locations::add);
            engine.initialize();
            engine.start();

            TestSite.scan(app, "bb:00:00:00:00:02", "-40");
            // The answer is produced on another thread and delivered later, so the test waits for
            // the callback instead of checking at once.
            TestSite.await(() -> !locations.isEmpty());
            assertEquals("1F", locations.get(0).areaId);
            // The server weights each heard access point by 100 + dBm, here 100 - 40 = 60, and
            // divides by the total weight. With a single reading this gives 60·x / 60 = x, so
            // (200, 150) is simply where the sample file puts bb:00:00:00:00:02.
            assertEquals(200, locations.get(0).x, 1e-9);
            assertEquals(150, locations.get(0).y, 1e-9);

            // The server answers 404 when none of the heard addresses is in its file, and the test
            // relies on this address being absent from it.
            TestSite.scan(app, "cc:00:00:00:00:09", "-40");
            TestSite.await(() -> !errors.isEmpty());
            assertEquals(List.of("HTTP 404"), errors);
            // The failed request must not produce a location update, so the count stays at one.
            assertEquals(1, locations.size());
            engine.stop();
        } finally {
            // Runs even when an assertion fails, so the listening port is released; 0 means no
            // grace period for open exchanges.
            api.stop(0);
        }
    }

    @Test
    public void nativeEngineStartsAndStopsTellingItsStatusCallbacks() throws Exception {
        Map<String, Object> nativeType = Map.of("velledor.lbs.sdk.core.MapEngineFactory:EngineType", "velledor.lbs.sdk.core.NativeMapEngine");
        TestSite.installed(Map.of());
        Client.ConfigExtra(nativeType);
        // With no probes configured, Create is still expected to return an engine rather than
        // null.
        assertNotNull(MapEngineFactory.Create(TestSite.app()));  // the factory's options name no probes
        Application app = TestSite.installed(Map.of("Probes", List.<Object>of("probe")));
        Client.ConfigExtra(nativeType);
        MapEngine engine = MapEngineFactory.Create(app);
        final List<String> told = new ArrayList<>();
        // Entries are added in call order, so the final assertion checks the order as well as the
        // count.
        engine.attachEngineStatusCallback(new MapEngine.EngineStatusCallback() {
            public void onEngineStarted() { told.add("started"); }
            public void onEngineStopped() { told.add("stopped"); }
        });
        engine.initialize();
        engine.start();
        assertTrue(engine.isActive());
        engine.stop();
        assertFalse(engine.isActive());
        // Exactly these two entries means initialize reported nothing, start reported once and
        // stop reported once.
        assertEquals(List.of("started", "stopped"), told);
    }
}
