/*
 * Holds an ordered list of x,y vertices, built directly or read from a GeoJSON coordinate array
 * through an Android JsonReader.
 */
package velledor.lbs.sdk.data.geometry;

import android.util.JsonReader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class LineString extends Geometry {

    private List<Vertex> vertices;

    public LineString() {
        vertices = new LinkedList<Vertex>();
    }

    /**
     * The given list is stored as is, so later changes to it show through getCoordinates.
     */
    public LineString(List<Vertex> vertices) {
        this.vertices = vertices;
    }

    @Override
    public Type getType() {
        return Type.LINE_STRING;
    }

    public List<Vertex> getCoordinates() {
        return vertices;
    }

    /**
     * Expects the reader at an array of [x, y] pairs; each pair becomes a Vertex in order, and an
     * empty array gives an empty line.
     */
    public static LineString LoadGeoJson(JsonReader reader) throws IOException {
        LineString lineString = new LineString();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginArray();
            double x = reader.nextDouble();
            double y = reader.nextDouble();
            lineString.vertices.add(new Vertex(x, y));
            reader.endArray();
        }
        reader.endArray();
        return lineString;
    }

}
