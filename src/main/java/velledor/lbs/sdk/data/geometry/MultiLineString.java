/*
 * Groups line strings read from a GeoJSON MultiLineString coordinate array, with each inner array
 * parsed by LineString.LoadGeoJson.
 */
package velledor.lbs.sdk.data.geometry;

import android.util.JsonReader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class MultiLineString extends Geometry {

    private List<LineString> lineStrings = new LinkedList<>();

    @Override
    public Type getType() {
        return Type.MULTI_LINE_STRING;
    }

    public List<LineString> getLineStrings() {
        return lineStrings;
    }

    /**
     * Each LineString.LoadGeoJson call consumes one whole inner array, so hasNext moves on to the
     * next one or ends the loop.
     */
    public static MultiLineString LoadGeoJson(JsonReader reader) throws IOException {
        MultiLineString multiLineString = new MultiLineString();
        reader.beginArray();
        while (reader.hasNext()) {
            multiLineString.lineStrings.add(LineString.LoadGeoJson(reader));
        }
        reader.endArray();
        return multiLineString;
    }

}
