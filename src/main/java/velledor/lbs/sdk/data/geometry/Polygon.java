/*
 * Holds a polygon as one exterior ring and zero or more interior rings of vertices, read from
 * GeoJSON ring arrays, with every parsed ring closed so that its last vertex matches its first.
 */
package velledor.lbs.sdk.data.geometry;

import android.util.JsonReader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Polygon extends Geometry {

    private List<List<Vertex>> interiorRings; // may be zero
    private List<Vertex> exteriorRing; // must have one, at least one point

    public Polygon() {
        interiorRings = new LinkedList<List<Vertex>>();
        exteriorRing = new LinkedList<Vertex>();
    }

    /**
     * Both lists are stored as is and closeRing is not applied, so callers pass rings already in
     * the form they want.
     */
    public Polygon(List<Vertex> exteriorRing, List<List<Vertex>> interiorRings) {
        this.interiorRings = interiorRings;
        this.exteriorRing = exteriorRing;
    }

    @Override
    public Type getType() {
        return Type.POLYGON;
    }

    public List<Vertex> getExteriorRing() {
        return exteriorRing;
    }

    public List<List<Vertex>> getInteriorRings() {
        return interiorRings;
    }

    /**
     * The first inner array is always taken as the exterior ring and every later one as an
     * interior ring, each a list of [x, y] pairs.
     */
    public static Polygon LoadGeoJson(JsonReader reader) throws IOException {
        Polygon polygon = new Polygon();
        reader.beginArray();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginArray();
            double x = reader.nextDouble();
            double y = reader.nextDouble();
            polygon.exteriorRing.add(new Vertex(x, y));
            reader.endArray();
        }
        // An empty exterior array reaches closeRing empty, and its get(0) then throws
        // IndexOutOfBoundsException.
        polygon.closeRing(polygon.exteriorRing);
        reader.endArray();
        while (reader.hasNext()) {
            reader.beginArray();
            List<Vertex> interiorRing = new LinkedList<Vertex>();
            while (reader.hasNext()) {
                reader.beginArray();
                double x = reader.nextDouble();
                double y = reader.nextDouble();
                interiorRing.add(new Vertex(x, y));
                reader.endArray();
            }
            polygon.closeRing(interiorRing);
            polygon.interiorRings.add(interiorRing);
            reader.endArray();
        }
        reader.endArray();
        return polygon;
    }

    /**
     * When the first and last vertex differ by Vertex.equals, the first is appended again, so a
     * ring A,B,C becomes A,B,C,A, while A,B,C,A stays as is.
     */
    private void closeRing(List<Vertex> ring) {
        int lastIdx = ring.size() - 1;
        if (!ring.get(0).equals(ring.get(lastIdx))) {
            ring.add(ring.get(0));
        }
    }

}
