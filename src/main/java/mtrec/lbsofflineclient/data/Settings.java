package mtrec.lbsofflineclient.data;

import android.database.Cursor;

import velledor.lbs.sdk.data.Poi;
import velledor.lbs.sdk.datastore.ReadOnlyRepository;
import velledor.lbs.sdk.datastore.sqlite.PoiRepository;
import velledor.lbs.sdk.ui.AssetsProvider;

/**
 * Process-wide settings of the current site, read from the Settings table of its site.db.
 */
public class Settings {
    public static class Site {
        public static String name;
        /** Set by Client.Use; else the site's own PoiRepository, made at set-up. */
        public static ReadOnlyRepository<Poi> poiRepository;
        private static ReadOnlyRepository<Poi> siteRepository;

        public static class Assets {
            public static AssetsProvider provider;
        }

        public static void setUp() {
            // Both are reset before reading, so values from the previous site do not carry over to
            // a site that lacks the keys.
            config.engineType = null;
            SiteData.Site.Settings.localizationEnabled = true;
            if (DatabaseManager.database != null) {
                try (Cursor cursor = DatabaseManager.database.rawQuery("select key, value from Settings", null)) {
                    while (cursor.moveToNext()) {
                        String key = cursor.getString(0);
                        if ("engine_type".equals(key)) {
                            config.engineType = cursor.getString(1);
                        } else if ("localization_enabled".equals(key)) {
                            // parseBoolean gives false for anything but "true", in any case.
                            SiteData.Site.Settings.localizationEnabled = Boolean.parseBoolean(cursor.getString(1));
                        }
                    }
                } catch (RuntimeException e) {
                    // No Settings table: the format check reports it
                }
            }
            // Rebuilt only when unset or when it is the previous site's own. Any other repository
            // is kept across set-ups.
            if (poiRepository == null || poiRepository == siteRepository) {
                siteRepository = new PoiRepository();
                siteRepository.initiate();
                poiRepository = siteRepository;
            }
        }
    }

    public static class Storage {
        /** The folder that holds one folder per site; ends with a slash. */
        public static String dataPath;
    }

    public static class config {
        /** The site's engine_type: a class name in velledor.lbs.sdk.core, or null. */
        public static String engineType;
    }
}
