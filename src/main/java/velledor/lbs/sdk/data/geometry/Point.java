/*
 * Holds one x,y vertex, read from a GeoJSON [x, y] coordinate array.
 */
package velledor.lbs.sdk.data.geometry;

import android.util.JsonReader;

import java.io.IOException;

public class Point extends Geometry {

    private Vertex coordinate;

    @Override
    public Type getType() {
        return Type.POINT;
    }

    public Vertex getCoordinate() {
        return coordinate;
    }

    /**
     * Reads exactly one [x, y] array; a Point made with new and not through this method keeps a
     * null coordinate.
     */
    public static Point LoadGeoJson(JsonReader reader) throws IOException {
        Point point = new Point();
        reader.beginArray();
        double x = reader.nextDouble();
        double y = reader.nextDouble();
        reader.endArray();
        point.coordinate = new Vertex(x, y);
        return point;
    }

}
