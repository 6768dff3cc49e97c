/*
 * Groups polygons, built directly from a list or read from a GeoJSON MultiPolygon coordinate array
 * through Polygon.LoadGeoJson.
 */
package velledor.lbs.sdk.data.geometry;

import android.util.JsonReader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class MultiPolygon extends Geometry {

	private List<Polygon> polygons;
	
	public MultiPolygon() {
		polygons = new LinkedList<Polygon>();
	}
	
	/**
	 * The list is stored as is, so getPolygons returns this same list.
	 */
	public MultiPolygon(List<Polygon> polygons) {
		this.polygons = polygons;
	}

	@Override
	public Type getType() {
		return Type.MULTI_POLYGON;
	}

	public List<Polygon> getPolygons() {
		return polygons;
	}

	/**
	 * Each Polygon.LoadGeoJson call consumes one polygon's ring arrays, so the loop walks every
	 * polygon in order.
	 */
	public static MultiPolygon LoadGeoJson(JsonReader reader)
			throws IOException {
		MultiPolygon multiPolygon = new MultiPolygon();
		reader.beginArray();
		while (reader.hasNext()) {
			multiPolygon.polygons.add(Polygon.LoadGeoJson(reader));
		}
		reader.endArray();
		return multiPolygon;
	}
}
