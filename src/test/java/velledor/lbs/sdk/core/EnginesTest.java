/*
 * Drives the map engines that MapEngineFactory creates. The default Wi-Fi fingerprint engine
 * locates a scan and clears the location for unknown access points, and it needs location
 * permission. The pseudo engine walks the site's roads in 3 s steps, keeps to a single loop across
 * restarts and site switches, and stops reporting after stop. In foreground mode the factory's
 * engine runs inside EngineService. Each test installs the site through TestSite first, then picks
 * the engine type through ConfigExtra before calling Create.
 */
package velledor.lbs.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mtrec.lbsofflineclient.data.MapPoint;
import mtrec.lbsofflineclient.data.SiteData;
import mtrec.lbsofflineclient.map.MapData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.TestSite;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;
import velledor.lbs.sdk.example.SampleSite;

@RunWith(RobolectricTestRunner.class)
public class EnginesTest {
    /**
     * Filled by the callbacks that started attaches; a null entry records a cleared location.
     */
    private final List<Location> locations = new ArrayList<>();
    private final List<Poi> pois = new ArrayList<>();

    /**
     * The callbacks are attached between initialize and start, so they are in place before the
     * engine begins reporting.
     */
    private MapEngine started(MapEngine engine) throws Exception {
        engine.initialize();
        engine.attachLocationUpdateCallback(locations::add);
        engine.attachPoiChangeCallback(pois::add);
        engine.start();
        return engine;
    }

    @Test
    public void defaultEngineLocatesByWifiFingerprintsAndClearsOnUnknownAccessPoints() throws Exception {
        Application app = TestSite.installed(Collections.<String, Object>emptyMap());
        MapEngine engine = started(MapEngineFactory.Create(app));
        // With the engine type reset to empty, the factory builds JaMapEngine.
        assertEquals("JaMapEngine", engine.getClass().getSimpleName());

        // Three access points at falling levels; the fix must be in area G within 15 units of (10,
        // 0).
        TestSite.scan(app, "aa:00:00:00:00:01", "-42", "aa:00:00:00:00:02", "-69", "aa:00:00:00:00:03", "-88");
        Location location = engine.getUserLocation();
        assertEquals("G", location.areaId);
        assertTrue(Math.hypot(location.x - 10, location.y) < 15);
        assertEquals("G", pois.get(0).getInformationAsString("area_id"));

        // A scan of only an unknown access point clears the location, and the callback is given
        // null.
        TestSite.scan(app, "cc:00:00:00:00:09", "-50");
        assertNull(engine.getUserLocation());
        assertNull(locations.get(locations.size() - 1));
        engine.stop();
    }

    @Test(expected = SecurityException.class)
    public void defaultEngineNeedsLocationPermission() throws Exception {
        Application app = TestSite.installed(Collections.<String, Object>emptyMap());
        // Fine location is taken away after install, so initialize throws SecurityException.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapEngineFactory.Create(app).initialize();
    }

    @Test
    public void pseudoEngineWalksOnTheRoadsUntilStopped() throws Exception {
        // walkingSpeedMps reaches the engine through the options that installed copies into the
        // factory.
        Application app = TestSite.installed(Map.<String, Object>of("walkingSpeedMps", 0.2));
        Client.ConfigExtra(Map.of("velledor.lbs.sdk.core.MapEngineFactory:EngineType", "velledor.lbs.sdk.core.PseudoMapEngine"));
        MapEngine engine = started(MapEngineFactory.Create(app));
        assertEquals("PseudoMapEngine", engine.getClass().getSimpleName());
        // 120 s of simulated time at one step per 3 s allows for 40 reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertTrue(locations.size() >= 40);
        for (int i = 0; i < locations.size(); i++) {
            Location l = locations.get(i), previous = locations.get(Math.max(0, i - 1));
            MapPoint point = new MapPoint(l.x, l.y, l.areaId);
            // Each reported point already lies on a road: snapping it moves it by no more than
            // 1e-6.
            assertEquals(0, MapData.snapToPath(point).distanceTo(point), 1e-6);
            // A floor stay is one pick and six 3 s steps; 0.2 m/s, snapped, moves at most 2 * 0.6 m a step.
            assertTrue(i % 7 == 0 || point.distanceTo(new MapPoint(previous.x, previous.y, previous.areaId)) <= 1.2 * SiteData.current.scales.get(l.areaId) + 1e-6);
        }
        engine.stop();
        int reported = locations.size();
        // After stop, 30 more simulated seconds bring no reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(reported, locations.size());

        // restarts run one loop, which waits out a site switch and goes on after it
        engine.start();
        engine.stop();
        engine.start();
        engine.start();
        ((Client.SiteSwitchListener) engine).onPreSiteSwitch(SampleSite.NAME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ((Client.SiteSwitchListener) engine).onPostSiteSwitched(SampleSite.NAME);
        reported = locations.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // 30 s at one step per 3 s gives 10 reports; a second loop would roughly double that, and
        // a loop ended by the switch would give none.
        assertEquals(10, locations.size() - reported);
    }

    @Test
    public void foregroundModeRunsTheEngineInsideEngineService() throws Exception {
        Application app = TestSite.installed(Collections.<String, Object>emptyMap());
        Client.ConfigExtra(Map.of("velledor.lbs.sdk.core.MapEngineFactory:EngineType", "velledor.lbs.sdk.core.PseudoMapEngine"));
        // The service is created by hand and its binder registered, so binding to EngineService in
        // the app returns this binder.
        ServiceController<EngineService> service = Robolectric.buildService(EngineService.class).create();
        EngineService.EngineBinder binder = (EngineService.EngineBinder) service.get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EngineService.class), binder);

        // Foreground mode starts EngineService; the started intent is then replayed into the
        // service, which posts a foreground notification.
        MapEngine engine = started(MapEngineFactory.Create(app, MapEngineFactory.MODE_FOREGROUND_SERVICE));
        Intent startedService = shadowOf(app).getNextStartedService();
        assertEquals(EngineService.class.getName(), startedService.getComponent().getClassName());
        service.withIntent(startedService).startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // 4 s of simulated time lets the engine report at least once, as checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(engine.isActive());
        // The service holds the same engine instance that normal-mode Create returns.
        assertSame(MapEngineFactory.Create(app, MapEngineFactory.MODE_NORMAL), binder.getEngine());
        assertFalse(locations.isEmpty());
        engine.stop();
        assertFalse(engine.isActive());
        // Stopping the engine also stops EngineService.
        assertEquals(EngineService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
