/*
 * Checks that Navigation.Start routes from a location to a POI over the site's roads, changing
 * floors at the stairs, and that it tells listeners and sets RouteManager's destination. It also
 * checks that Start returns no path from an area without roads.
 */
package velledor.lbs.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mtrec.lbsofflineclient.data.RouteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velledor.lbs.sdk.TestSite;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Renders each point as area(x,y), with coordinates truncated to int, so a whole path compares
     * as one string.
     */
    private static String describe(List<Location> path) {
        List<String> points = new ArrayList<>();
        for (Location l : path) points.add(l.areaId + "(" + (int) l.x + "," + (int) l.y + ")");
        return String.join(" ", points);
    }

    @Test
    public void pathRunsOverTheRoadsAcrossTheStairsAndListenersAreTold() throws Exception {
        TestSite.installed(Collections.<String, Object>emptyMap());
        final List<String> told = new ArrayList<>();
        Navigation.NavigationListener listener = new Navigation.NavigationListener() {
            public void onNavigationStarted(List<Location> path) { told.add("started " + path.size()); }
            public void onNavigationStopped() { told.add("stopped"); }
        };
        Navigation.AddListener(listener);
        Poi library = Poi.ListPoiBy("name", "Library").get(0);

        // From (10, 3) in G the path snaps to the road at (10, 0), runs to the stairs at (100,
        // 100), changes to 1F there and ends at the Library at (200, 200).
        List<Location> path = Navigation.Start(library, new Location(10, 3, "G"));
        Navigation.Stop();
        Navigation.RemoveListener(listener);

        assertEquals("G(10,3) G(10,0) G(100,0) G(100,100) 1F(100,100) 1F(200,100) 1F(200,200)", describe(path));
        // Listeners hear started with the path's 7 points, then stopped.
        assertEquals(List.of("started 7", "stopped"), told);
        // Start also sets RouteManager's destination to the path's end, x = 200 on 1F.
        assertEquals(200, RouteManager.instance.getDestination().getX(), 0);
        assertEquals("1F", RouteManager.instance.getDestination().getAreaId());
    }

    @Test
    public void startOnAnAreaWithoutRoadsGivesNoPath() throws Exception {
        TestSite.installed(Collections.<String, Object>emptyMap());
        Poi library = Poi.ListPoiBy("name", "Library").get(0);
        // The area roof has no roads, so Start returns an empty list.
        assertTrue(Navigation.Start(library, new Location(10, 0, "roof")).isEmpty());
    }
}
