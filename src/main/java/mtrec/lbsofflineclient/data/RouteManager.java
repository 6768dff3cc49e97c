/*
 * One shared instance holds the route's destination; it is null until set and again after reset,
 * and PathPlanner sets it.
 */
package mtrec.lbsofflineclient.data;

/**
 * Holds the destination of the current route.
 */
public class RouteManager {
    public static final RouteManager instance = new RouteManager();

    private MapPoint destination;

    public MapPoint getDestination() {
        return destination;
    }

    public void setDestination(MapPoint destination) {
        this.destination = destination;
    }

    public void reset() {
        destination = null;
    }
}
