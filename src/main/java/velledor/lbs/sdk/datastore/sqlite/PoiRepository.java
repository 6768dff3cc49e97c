/*
 * Builds an in-memory map of points of interest from a per-site SQLite file and serves lookups
 * from it. initiate must run first. It sets the database path and reads the Areas table into an
 * id-to-level-code map through loadAreaLevels. It then walks each POI row joined with its type
 * name. Each row yields a Poi whose location comes from a JSON [x,y] pair via parseLocation and
 * whose geometry comes from a GeoJSON polygon split into ring polygons. getById and getAll only
 * read the map that initiate filled.
 */
package velledor.lbs.sdk.datastore.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mtrec.lbsofflineclient.data.Settings;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;
import velledor.lbs.sdk.data.geometry.MultiPolygon;
import velledor.lbs.sdk.data.geometry.Polygon;
import velledor.lbs.sdk.data.geometry.Vertex;
import velledor.lbs.sdk.datastore.ReadOnlyRepository;

public class PoiRepository implements ReadOnlyRepository<Poi> {
    /**
     * Keyed by the row's _id as a decimal string; every initiate call replaces it with a new map,
     * so a reload drops earlier entries.
     */
    private Map<String, Poi> pois;
    private String databasePath;

    @Override
    public void initiate() {
        String siteName = Client.GetSiteName();
        // Must be set before loadAreaLevels runs, because that method opens the file at this path
        // on its own.
        databasePath = Settings.Storage.dataPath + '/' + siteName + "/beacon/texaco.db";

        pois = new HashMap<>();

        // Try-with-resources closes both the cursor and the database; any exception is printed and
        // leaves pois holding only the rows read before it.
        try (SQLiteDatabase db = SQLiteDatabase
                    .openOrCreateDatabase(new File(databasePath), null);
             Cursor cursor = db.rawQuery("select POIs.*, Type.name as poi_type from POIs inner " +
                            "join Type on POIs.type == Type.id",
                    null)) {
            Map<Integer, String> areaLevels = loadAreaLevels();

            while (null != cursor && cursor.moveToNext()) {
                Map<String, Object> metaData = new HashMap<>();

                String id = Integer.toString(cursor.getInt(cursor.getColumnIndex("_id")));

                metaData.put("name", cursor.getString(cursor.getColumnIndex("name")));

                // The POI's numeric areaId is translated into that area's level_code; an id with
                // no matching Areas row gives null.
                String areaId = areaLevels.get(cursor.getInt(cursor.getColumnIndex("areaId")));
                metaData.put("area_id", areaId);

                String locationString = cursor.getString(cursor.getColumnIndex("location"));
                String verticesString = cursor.getString(cursor.getColumnIndex("vertices"));

                double x = 0.0;
                double y = 0.0;
                boolean isCorridor = false;
                // A location that fails to parse as [x,y] leaves the point at (0,0) and marks the
                // POI as a corridor; for example "[12.5,3.0]" gives x 12.5, y 3.0 and is_corridor
                // false.
                try {
                    StringReader locationReader = new StringReader(locationString);
                    JsonReader locationJsonReader = new JsonReader(locationReader);

                    Location location = parseLocation(locationJsonReader, areaId);

                    x = location.x;
                    y = location.y;
                } catch (Exception e) {
                    // TODO: log error
                    isCorridor = true;
                }

                MultiPolygon geometry = null;
                try {
                    StringReader verticesReader = new StringReader(verticesString);
                    JsonReader verticesJsonReader = new JsonReader(verticesReader);

                    Polygon outline = Polygon.LoadGeoJson(verticesJsonReader);
                    List<Polygon> geometries = new LinkedList<>();

                    // The exterior ring and each interior ring become separate polygons without
                    // holes, so an outline with two interior rings yields a MultiPolygon of three
                    // polygons; any parse failure leaves geometry null.
                    geometries.add(new Polygon(outline.getExteriorRing(),
                            Collections.<List<Vertex>>emptyList()));

                    for (List<Vertex> ring : outline.getInteriorRings()) {
                        geometries.add(new Polygon(ring,
                                Collections.<List<Vertex>>emptyList()));
                    }

                    geometry = new MultiPolygon(geometries);
                } catch (Exception e) {
                    // TODO: log error
                }

                // Only the exact type name dangerousArea sets this flag.
                boolean isDangerousArea = cursor.getString(cursor.getColumnIndex("poi_type")).equals
                        ("dangerousArea");
                metaData.put("is_dangerous_area", isDangerousArea);
                metaData.put("is_corridor", isCorridor);

                Location location = new Location(x, y, areaId);
                Poi poi = new Poi(id, location, metaData);

                poi.setGeometry(geometry);

                pois.put(id, poi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get POI by id
     *
     * @return POI object, or null if nothing found
     */
    @Override
    public Poi getById(String poiId) {
        return pois.get(poiId);
    }

    @Override
    public List<Poi> getAll() {
        // Builds a new list on each call; its order follows the HashMap's key iteration and is
        // unspecified.
        List<Poi> found = new LinkedList<>();
        for (String poiId : pois.keySet()) {
            found.add(getById(poiId));
        }

        return found;
    }

    /**
     * Maps each Areas row's _id to its level_code; on an exception it returns whatever rows were
     * read, possibly none.
     */
    private Map<Integer, String> loadAreaLevels() {
        Map<Integer, String> levels = new HashMap<>();

        try (SQLiteDatabase db = SQLiteDatabase
                    .openOrCreateDatabase(new File(databasePath), null);
             Cursor cursor = db.rawQuery("select * from Areas", null)) {

            while (null != cursor && cursor.moveToNext()) {
                int databaseId = cursor.getInt(cursor.getColumnIndex("_id"));
                String areaId = cursor.getString(cursor.getColumnIndex("level_code"));
                String englishName = cursor.getString(cursor.getColumnIndex("name"));

                levels.put(databaseId, areaId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return levels;
    }

    /**
     * Reads exactly two numbers inside one JSON array; any other shape throws, and initiate treats
     * that as a corridor.
     */
    private Location parseLocation(JsonReader reader, String areaIdOnDatabase)
            throws IOException {
        // Example: [x,y]
        reader.beginArray();

        double x = reader.nextDouble();
        double y = reader.nextDouble();

        reader.endArray();

        return new Location(x, y, areaIdOnDatabase);
    }
}
