/*
 * Groups points read from a GeoJSON MultiPoint coordinate array, with each [x, y] entry parsed by
 * Point.LoadGeoJson.
 */
package velledor.lbs.sdk.data.geometry;

import android.util.JsonReader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class MultiPoint extends Geometry {

    private List<Point> points = new LinkedList<>();

    @Override
    public Type getType() {
        return Type.MULTI_POINT;
    }

    public List<Point> getPoints() {
        return points;
    }

    /**
     * Each Point.LoadGeoJson call consumes one [x, y] array; an empty outer array gives no points.
     */
    public static MultiPoint LoadGeoJson(JsonReader reader) throws IOException {
        MultiPoint multiPoint = new MultiPoint();
        reader.beginArray();
        while (reader.hasNext()) {
            multiPoint.points.add(Point.LoadGeoJson(reader));
        }
        reader.endArray();
        return multiPoint;
    }

}
