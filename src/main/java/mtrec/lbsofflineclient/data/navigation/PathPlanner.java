/*
 * Builds a weighted graph from the current site's roads on every getPath call and runs Dijkstra's
 * search over it. Nodes are keyed by area and coordinates, edge weights are in metres, and
 * vertices at the same x,y on different areas are joined at zero cost. The start and destination,
 * set beforehand through the static setters, are each attached to their nearest road segment; the
 * path runs from start to destination, empty when either is unset, off the roads or unreachable.
 */
package mtrec.lbsofflineclient.data.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import mtrec.lbsofflineclient.data.LocationPoint;
import mtrec.lbsofflineclient.data.MapPoint;
import mtrec.lbsofflineclient.data.RouteManager;
import mtrec.lbsofflineclient.data.SiteData;
import mtrec.lbsofflineclient.map.MapData;

/**
 * Shortest paths over the current site's roads. Road vertices that share x,y on one area are one
 * node, and a road vertex on a segment of another road of its area joins that segment's two ends;
 * road vertices of two areas that share x,y (stairs, lifts) join the floors.
 */
public class PathPlanner {
    private static LocationPoint start;
    private static LocationPoint destination;

    public static void setStart(LocationPoint point) {
        start = point;
    }

    public static void setDestination(LocationPoint point, String areaId) {
        // The given area replaces the point's own, and the same point becomes the RouteManager
        // destination.
        destination = new LocationPoint(point.getX(), point.getY(), areaId);
        RouteManager.instance.setDestination(destination);
    }

    /**
     * The shortest path (in metres) from the start to the destination, each point on its area;
     * empty where they cannot be joined.
     */
    public static List<LocationPoint> getPath() {
        Graph graph = new Graph();
        Map<String, List<String>> nodesAtXY = new HashMap<>();
        for (Map.Entry<String, List<List<MapPoint>>> area : SiteData.current.roads.entrySet()) {
            for (List<MapPoint> road : area.getValue()) {
                for (int i = 0; i + 1 < road.size(); i++) {
                    graph.connect(road.get(i), road.get(i + 1));
                }
                for (MapPoint vertex : road) {
                    for (List<MapPoint> other : area.getValue()) {
                        for (int i = 0; i + 1 < other.size(); i++) {
                            // The vertex's own road is tested too; at its own segment ends the
                            // joined keys are equal, and connect adds no edge.
                            if (MapData.nearestOnSegment(vertex, other.get(i), other.get(i + 1)).distanceTo(vertex) < 1e-6) {
                                graph.connect(vertex, other.get(i));
                                graph.connect(vertex, other.get(i + 1));
                            }
                        }
                    }
                    // Floor links rely on the exact text of the coordinates: 10.0 and 10.0000001
                    // are different keys.
                    String xy = vertex.getX() + "|" + vertex.getY();
                    if (!nodesAtXY.containsKey(xy)) {
                        nodesAtXY.put(xy, new ArrayList<String>());
                    }
                    if (!nodesAtXY.get(xy).contains(Graph.key(vertex))) {
                        nodesAtXY.get(xy).add(Graph.key(vertex));
                    }
                }
            }
        }
        for (List<String> sameXY : nodesAtXY.values()) {
            for (String a : sameXY) {
                for (String b : sameXY) {
                    if (!a.equals(b)) {
                        // Zero weight, so changing floors at a shared x,y adds nothing to the
                        // length; with A, B, C at one x,y each pair gets edges both ways.
                        graph.edges.get(a).put(b, 0.0);
                    }
                }
            }
        }
        if (start == null || destination == null) {
            return new LinkedList<>();
        }
        // The start is attached first, so the destination's scan of nodes can also join the
        // start's joint when both lie on one segment.
        MapPoint[] startSegment = graph.attach(start);
        MapPoint[] destinationSegment = graph.attach(destination);
        if (startSegment == null || destinationSegment == null) {
            return new LinkedList<>();
        }
        // Both points chose the same segment, so their joints are joined directly and a path along
        // that segment need not pass a segment end.
        if (startSegment[0] == destinationSegment[0] && startSegment[1] == destinationSegment[1]) {
            graph.connect(startSegment[2], destinationSegment[2]);
        }
        return graph.shortestPath(Graph.key(start), Graph.key(destination));
    }

    private static class Graph {
        final Map<String, MapPoint> nodes = new HashMap<>();
        final Map<String, Map<String, Double>> edges = new HashMap<>();

        static String key(MapPoint p) {
            return p.getAreaId() + "|" + p.getX() + "|" + p.getY();
        }

        String add(MapPoint p) {
            String key = key(p);
            if (!nodes.containsKey(key)) {
                nodes.put(key, p);
                edges.put(key, new HashMap<String, Double>());
            }
            return key;
        }

        void connect(MapPoint a, MapPoint b) {
            // Two points 30 map units apart on an area with scale 10 units per metre give an edge
            // of 3.0 metres; points on different areas would give an infinite weight.
            double metres = a.distanceTo(b) / SiteData.current.scales.get(a.getAreaId());
            String keyA = add(a), keyB = add(b);
            if (!keyA.equals(keyB)) {
                edges.get(keyA).put(keyB, metres);
                edges.get(keyB).put(keyA, metres);
            }
        }

        /**
         * Joins the point to the network at its nearest road point, which joins the nodes on that
         * segment; gives that road segment and the joining point, or null where its area has no road.
         */
        MapPoint[] attach(MapPoint point) {
            List<List<MapPoint>> roads = SiteData.current.roads.get(point.getAreaId());
            MapPoint[] best = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            for (List<MapPoint> road : roads == null ? Collections.<List<MapPoint>>emptyList() : roads) {
                for (int i = 0; i + 1 < road.size(); i++) {
                    MapPoint joint = MapData.nearestOnSegment(point, road.get(i), road.get(i + 1));
                    if (joint.distanceTo(point) < bestDistance) {
                        bestDistance = joint.distanceTo(point);
                        best = new MapPoint[]{road.get(i), road.get(i + 1), joint};
                    }
                }
            }
            if (best != null) {
                connect(point, best[2]);
                // Every node of the area lying on the chosen segment, its two ends included, is
                // joined to the joint, so the route can leave it either way.
                for (MapPoint node : new ArrayList<>(nodes.values())) {
                    if (node.getAreaId().equals(point.getAreaId())
                            && MapData.nearestOnSegment(node, best[0], best[1]).distanceTo(node) < 1e-6) {
                        connect(best[2], node);
                    }
                }
                add(point);
            }
            return best;
        }

        List<LocationPoint> shortestPath(String from, String to) {
            final Map<String, Double> distance = new HashMap<>();
            Map<String, String> previous = new HashMap<>();
            // The comparator reads distance, so each node's distance is stored before it is
            // queued, and a node whose distance drops is removed and queued again because
            // PriorityQueue does not reorder on its own.
            PriorityQueue<String> queue = new PriorityQueue<>((a, b) -> Double.compare(distance.get(a), distance.get(b)));
            distance.put(from, 0.0);
            queue.add(from);
            while (!queue.isEmpty()) {
                String node = queue.poll();
                // The search stops once the destination is polled, when its distance is final.
                if (node.equals(to)) {
                    break;
                }
                for (Map.Entry<String, Double> edge : edges.get(node).entrySet()) {
                    double through = distance.get(node) + edge.getValue();
                    Double known = distance.get(edge.getKey());
                    if (known == null || through < known) {
                        queue.remove(edge.getKey());
                        distance.put(edge.getKey(), through);
                        previous.put(edge.getKey(), node);
                        queue.add(edge.getKey());
                    }
                }
            }
            LinkedList<LocationPoint> path = new LinkedList<>();
            if (!distance.containsKey(to)) {
                return path;
            }
            // Walks previous links back from the destination; the start has no previous entry,
            // which ends the loop, and addFirst puts the points in travel order.
            for (String node = to; node != null; node = previous.get(node)) {
                MapPoint p = nodes.get(node);
                path.addFirst(new LocationPoint(p.getX(), p.getY(), p.getAreaId()));
            }
            return path;
        }
    }
}
