package mtrec.lbsofflineclient.data.extra;

import android.database.Cursor;

import mtrec.lbsofflineclient.data.DatabaseManager;
import mtrec.lbsofflineclient.data.MapPoint;
import mtrec.lbsofflineclient.data.SiteData;
import mtrec.lbsofflineclient.model.MapMarker;

/**
 * Loads the current site's map markers from its site.db.
 */
public class ExtraDatabase {

    public static void setUp() {
        // Cleared first, so a failed load leaves no markers of the previous site.
        SiteData.current.markers.clear();
        // A null database throws here and is caught below.
        try (Cursor cursor = DatabaseManager.database
                .rawQuery("select area_id, x, y, icon, label from Markers", null)) {
            while (cursor.moveToNext()) {
                // Columns: area_id 0, x 1, y 2, icon 3, label 4.
                SiteData.current.markers.add(new MapMarker(cursor.getString(3),
                        new MapPoint(cursor.getDouble(1), cursor.getDouble(2), cursor.getString(0)),
                        cursor.getString(4)));
            }
        } catch (RuntimeException e) {
            // Not a valid site database: the format check reports it
        }
    }
}
