package mtrec.lbsofflineclient.storage;

import mtrec.lbsofflineclient.data.Settings;

/**
 * Where the current site's files are.
 */
public class StoragePaths {
    public static final Maps maps = new Maps();

    public static class Maps {
        /** The floor image: dataPath/site/maps/area.png */
        public String getMapPath(String areaId) {
            // dataPath must end with a separator, because nothing is put between it and the site
            // name.
            return Settings.Storage.dataPath + Settings.Site.name + "/maps/" + areaId + ".png";
        }
    }
}
