/*
 * Finds the point nearest to p on the edges of a MultiPolygon. It turns p into a MapPoint, runs
 * MapData.nearestOnSegment on every edge of every ring, and keeps the closest result.
 */
package mtrec.lbsofflineclient.util;

import java.util.ArrayList;
import java.util.List;

import mtrec.lbsofflineclient.data.MapPoint;
import mtrec.lbsofflineclient.map.MapData;

import velledor.lbs.sdk.data.geometry.MultiPolygon;
import velledor.lbs.sdk.data.geometry.Polygon;
import velledor.lbs.sdk.data.geometry.Vertex;

public class GeometryUtils {

    /**
     * The nearest point to p on the edges of the polygons' rings; p itself when there is none.
     */
    public static Point nearestPoint(Point p, MultiPolygon geometry) {
        // The two-argument MapPoint is used only for its coordinates, which are read back at the
        // end.
        MapPoint point = new MapPoint(p.getX(), p.getY());
        MapPoint nearest = point;
        double nearestDistance = Double.POSITIVE_INFINITY;
        // A null geometry gives an empty loop, so p comes back unchanged as a new Point.
        for (Polygon polygon : geometry == null ? new ArrayList<Polygon>() : geometry.getPolygons()) {
            List<List<Vertex>> rings = new ArrayList<>(polygon.getInteriorRings());
            // Interior rings (holes) count as edges too, so a point inside a hole can snap to the
            // hole's outline.
            rings.add(polygon.getExteriorRing());
            for (List<Vertex> ring : rings) {
                for (int i = 0; i < ring.size(); i++) {
                    // The modulo joins the last vertex back to the first, which closes the ring;
                    // if a ring already repeats its first vertex, that closing edge has zero
                    // length and yields the vertex itself.
                    Vertex a = ring.get(i), b = ring.get((i + 1) % ring.size());
                    MapPoint candidate = MapData.nearestOnSegment(point, new MapPoint(a.x, a.y), new MapPoint(b.x, b.y));
                    if (candidate.distanceTo(point) < nearestDistance) {
                        nearestDistance = candidate.distanceTo(point);
                        nearest = candidate;
                    }
                }
            }
        }
        return new Point(nearest.getX(), nearest.getY());
    }
}
