package mtrec.lbsofflineclient.map;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtrec.lbsofflineclient.data.MapPoint;
import mtrec.lbsofflineclient.data.SiteData;

/**
 * The outlines of each area of the current site, and snapping onto its roads.
 */
public class MapData {
    /**
     * Replaced or filled from outside; nothing here reads it.
     */
    public static Map<String, List<List<MapPoint>>> areaBoundaries = new HashMap<>();

    /**
     * The nearest point on the roads of the point's area, or the point itself where the area has
     * none.
     */
    public static MapPoint snapToPath(MapPoint point) {
        List<List<MapPoint>> roads = SiteData.current.roads.get(point.getAreaId());
        MapPoint nearest = point;
        double nearestDistance = Double.POSITIVE_INFINITY;
        // An area with no roads entry keeps the point unchanged.
        if (roads == null) {
            return point;
        }
        for (List<MapPoint> road : roads) {
            // Each pair of consecutive points is one segment, so a road of fewer than two points
            // adds none.
            for (int i = 0; i + 1 < road.size(); i++) {
                MapPoint candidate = nearestOnSegment(point, road.get(i), road.get(i + 1));
                double distance = candidate.distanceTo(point);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = candidate;
                }
            }
        }
        return nearest;
    }

    /** The point of segment a-b nearest to p, on p's area. */
    public static MapPoint nearestOnSegment(MapPoint p, MapPoint a, MapPoint b) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double lengthSquared = dx * dx + dy * dy;
        // t is where p projects onto a-b, as a fraction of its length. A zero-length segment gives
        // a itself.
        double t = lengthSquared == 0 ? 0
                : ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / lengthSquared;
        // Clamped to [0,1] to stay on the segment. With a=(0,0), b=(10,0) and p=(15,3), t=1.5
        // becomes 1 and gives (10,0).
        t = Math.max(0, Math.min(1, t));
        return new MapPoint(a.getX() + t * dx, a.getY() + t * dy, p.getAreaId());
    }
}
