/*
 * Checks how IBeaconClassifierEngine turns iBeacon scans into a room or a point. The tests cover a
 * room's beacons, ranking by decay-scaled strength, a danger block, corridor interpolation, and
 * beacons of another major. Each case installs the site with the current options, makes the engine
 * through the factory and feeds six identical scans straight to it as a DataSubscriber. It then
 * reads the POI and location left after stop.
 */
package velledor.lbs.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mtrec.lbsofflineclient.beacon.BeaconId;
import mtrec.lbsofflineclient.beacon.BeaconStat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tnl.sensorprocessing.DataSubscriber;
import tnl.sensorprocessing.IBeaconData;
import tnl.sensorprocessing.IbeaconDataArray;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.TestSite;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

@RunWith(RobolectricTestRunner.class)
public class IBeaconClassifierEngineTest {
    /**
     * Engine options for the next heard call; a test that needs an Inspector replaces this before
     * calling heard.
     */
    private Map<String, Object> options = Collections.emptyMap();

    /** Starts the engine as the factory makes it, then feeds scans every 600 ms for 3.6 s. */
    private MapEngine heard(int major, int... minorsAndRssis) throws Exception {
        TestSite.installed(options);
        Client.ConfigExtra(Map.of("velledor.lbs.sdk.core.MapEngineFactory:EngineType", "velledor.lbs.sdk.core.IBeaconClassifierEngine"));
        MapEngine engine = MapEngineFactory.Create(TestSite.app());
        engine.initialize();
        engine.start();
        // Six scans at t = 600, 1200 and so on up to 3600 ms, each carrying the same beacons.
        for (long t = 600; t <= 3600; t += 600) {
            IbeaconDataArray scan = new IbeaconDataArray();
            // Arguments are minor, RSSI pairs; a trailing unpaired value is dropped by the integer
            // division.
            scan.data = new IBeaconData[minorsAndRssis.length / 2];
            for (int i = 0; i < scan.data.length; i++) {
                scan.data[i] = new IBeaconData();
                scan.data[i].major = major;
                scan.data[i].minor = minorsAndRssis[2 * i];
                scan.data[i].rssi = minorsAndRssis[2 * i + 1];
            }
            ((DataSubscriber) engine).onNewData(t, t, scan);
        }
        // The engine is stopped before the asserts, which read the result it kept.
        engine.stop();
        return engine;
    }

    @Test
    public void strongBeaconsOfOneRoomGiveThatRoom() throws Exception {
        // Minors 1 and 2 are the Cafe's beacons, heard strongly; the Cafe's point has x = 20.
        MapEngine engine = heard(10001, 1, -55, 2, -60);
        assertEquals("Cafe", engine.getUserPoi().getInformationAsString("name"));
        assertEquals(20, engine.getUserLocation().x, 0);
    }

    @Test
    public void theRoomClassifierRanksARoomByItsStrongestDecayScaledBeacon() throws Exception {
        final List<Poi> rooms = new ArrayList<>();
        // The Inspector option receives every classifier's result keyed by name; only
        // RoomClassifierV2's POI is kept.
        options = Map.of("Inspector", new IBeaconClassifierEngine.Inspector() {
            public void onBeaconStat(Map<BeaconId, BeaconStat> beaconStat) { }
            public void onClassifierResult(Map<String, IBeaconClassifierEngine.Classification> result) {
                rooms.add(result.get("RoomClassifierV2").poi);
            }
        });
        // the Cafe's second beacon, of decay 0.5, counts as -20 against the corridor's -25
        heard(10001, 1, -40, 2, -40, 3, -25);
        assertEquals("Cafe", rooms.get(0).getInformationAsString("name"));
    }

    @Test
    public void aDangerBlockGivesTheDangerArea() throws Exception {
        // Minors 8 to 11 together make up the danger block; the Boiler is the area they give.
        MapEngine engine = heard(10001, 8, -60, 9, -70, 10, -75, 11, -78);
        assertEquals("Boiler", engine.getUserPoi().getInformationAsString("name"));
    }

    @Test
    public void corridorBeaconsGiveAPointOnTheCorridorNearerTheStrongest() throws Exception {
        MapEngine engine = heard(10001, 3, -50, 4, -70, 5, -80);
        Location location = engine.getUserLocation();
        assertEquals("Corridor", engine.getUserPoi().getInformationAsString("name"));
        assertEquals("G", location.areaId);
        // weighted by 100 + rssi: (20 * 50 + 100 * 30 + 180 * 20) / 100, on the corridor's edge
        assertEquals(76, location.x, 1e-9);
        // The corridor's edge lies 5 units from the line the weighted x is taken on, on either
        // side.
        assertEquals(5, Math.abs(location.y), 1e-9);
    }

    @Test
    public void beaconsOfAnotherMajorAreIgnored() throws Exception {
        // Beacons whose major differs from the site's 10001 are ignored, so both the POI and the
        // location stay null.
        MapEngine engine = heard(20002, 1, -40);
        assertNull(engine.getUserPoi());
        assertNull(engine.getUserLocation());
    }
}
