/*
 * Plans a route between a location and a POI with PathPlanner's static start and destination, and
 * announces start and stop to registered listeners. Start sets both endpoints, takes the planned
 * path, converts each point to a Location, notifies every listener and returns the list. Stop only
 * notifies listeners. All state is static and unsynchronized.
 */
package velledor.lbs.sdk.core;

import java.util.ArrayList;
import java.util.List;

import mtrec.lbsofflineclient.data.LocationPoint;
import mtrec.lbsofflineclient.data.navigation.PathPlanner;

import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

public class Navigation {

    public interface NavigationListener {
        void onNavigationStarted(List<Location> path);
        void onNavigationStopped();
    }

    /**
     * A listener that adds or removes listeners while Start or Stop iterates triggers
     * ConcurrentModificationException.
     */
    static List<NavigationListener> listeners = new ArrayList<>();

    public static List<Location> Start(Poi dest, Location src) {
        PathPlanner.setStart(new LocationPoint(src.x, src.y, src.areaId));
        // The destination's area is passed both inside the point and as a separate argument.
        PathPlanner.setDestination(new LocationPoint(dest.getLocation().x, dest.getLocation().y, dest.getLocation().areaId), dest.getLocation().areaId);
        List<LocationPoint> path = PathPlanner.getPath();

        List<Location> retPath = new ArrayList<>();
        for (LocationPoint point : path) {
            // Path points carry only coordinates and an area, so the Location is built without a
            // speed.
            retPath.add(new Location(point.getX(), point.getY(), point.getAreaId()));
        }

        for (NavigationListener l : listeners) {
            l.onNavigationStarted(retPath);
        }

        return retPath;
    }

    public static void Stop() {
        for (NavigationListener l : listeners) {
            l.onNavigationStopped();
        }
    }

    public static void AddListener(NavigationListener l) {
        // The same listener can be added twice and is then notified twice.
        listeners.add(l);
    }

    public static void RemoveListener(NavigationListener l) {
        // Removes only the first matching occurrence.
        listeners.remove(l);
    }

}
