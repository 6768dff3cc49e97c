package mtrec.lbsofflineclient.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Opens the current site's site.db, which the loaders read.
 */
public class DatabaseManager {
    /** The type 'table', then the tables that the loaders read. */
    private static final String[] TABLE_QUERY_ARGS = {"table", "Areas", "Settings", "Roads", "Boundaries", "Markers"};

    public static SQLiteDatabase database;

    public static void setUp() {
        // Closes the previous site's database before the next one is opened.
        if (database != null) {
            database.close();
        }
        try {
            // dataPath must end with a slash for this path to hold.
            database = SQLiteDatabase.openDatabase(Settings.Storage.dataPath + Settings.Site.name + "/site.db",
                    null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // Null means no readable site.db. The loaders check for it, and the format check
            // reports false.
            database = null;
        }
    }

    /**
     * True when site.db opened and holds every table that the loaders read.
     */
    public static boolean isFormatValid() {
        if (database == null) {
            return false;
        }
        try (Cursor cursor = database.rawQuery("select count(*) from sqlite_master where type = ? and name in (?, ?, ?, ?, ?)", TABLE_QUERY_ARGS)) {
            // The count must equal the table names, which is the args minus the leading type. A
            // new table needs both a name here and a '?' in the query.
            return cursor.moveToFirst() && cursor.getInt(0) == TABLE_QUERY_ARGS.length - 1;
        } catch (SQLiteException e) {
            return false;
        }
    }
}
