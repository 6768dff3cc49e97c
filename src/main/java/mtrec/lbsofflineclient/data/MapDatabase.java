/*
 * Reads the Areas table first to create an empty list per area, then fills roads and the three
 * kinds of boundary rings from GeoJSON line strings. Everything is built in new collections and
 * assigned to SiteData.current, Boundaries and MapData at the end. With no database the published
 * site is empty, and after a read failure whatever was read before it is published.
 */
package mtrec.lbsofflineclient.data;

import android.database.Cursor;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtrec.lbsofflineclient.map.MapData;

import velledor.lbs.sdk.data.geometry.LineString;
import velledor.lbs.sdk.data.geometry.Vertex;

/**
 * Loads the floors, scales, roads and boundaries of the current site from its site.db.
 */
public class MapDatabase {

    public static void setUp() {
        SiteData site = new SiteData();
        Map<String, List<List<MapPoint>>> obstacles = new HashMap<>();
        Map<String, List<List<MapPoint>>> curbs = new HashMap<>();
        Map<String, List<List<MapPoint>>> areaBoundaries = new HashMap<>();
        if (DatabaseManager.database != null) {
            try {
                // Areas must come first: readLines only appends to areas already keyed here, and
                // the position order becomes the order of areaIds.
                try (Cursor cursor = DatabaseManager.database.rawQuery("select area_id, scale from Areas order by position", null)) {
                    while (cursor.moveToNext()) {
                        String areaId = cursor.getString(0);
                        site.areaIds.add(areaId);
                        site.scales.put(areaId, cursor.getFloat(1));
                        site.roads.put(areaId, new ArrayList<List<MapPoint>>());
                        obstacles.put(areaId, new ArrayList<List<MapPoint>>());
                        curbs.put(areaId, new ArrayList<List<MapPoint>>());
                        areaBoundaries.put(areaId, new ArrayList<List<MapPoint>>());
                    }
                }
                readLines("select area_id, path from Roads", null, site.roads);
                // One query serves the three ring kinds; only the kind argument differs.
                String boundaries = "select area_id, ring from Boundaries where kind = ?";
                readLines(boundaries, new String[]{"area"}, areaBoundaries);
                readLines(boundaries, new String[]{"obstacle"}, obstacles);
                readLines(boundaries, new String[]{"curb"}, curbs);
            } catch (RuntimeException | IOException e) {
                // Not a valid site database: the format check reports it
            }
        }
        // Assigned even after a failure above, so a broken database leaves an empty or partial
        // site in place of the previous one.
        SiteData.current = site;
        Boundaries.obstacles = obstacles;
        Boundaries.curbs = curbs;
        MapData.areaBoundaries = areaBoundaries;
    }

    /** Adds each row's GeoJSON coordinate array, as points on its area, to the area's list. */
    private static void readLines(String query, String[] args, Map<String, List<List<MapPoint>>> target) throws IOException {
        try (Cursor cursor = DatabaseManager.database.rawQuery(query, args)) {
            while (cursor.moveToNext()) {
                String areaId = cursor.getString(0);
                List<MapPoint> line = new ArrayList<>();
                for (Vertex v : LineString.LoadGeoJson(new JsonReader(new StringReader(cursor.getString(1)))).getCoordinates()) {
                    line.add(new MapPoint(v.x, v.y, areaId));
                }
                // A row whose area is missing from Areas is parsed but dropped.
                if (target.containsKey(areaId)) {
                    target.get(areaId).add(line);
                }
            }
        }
    }
}
