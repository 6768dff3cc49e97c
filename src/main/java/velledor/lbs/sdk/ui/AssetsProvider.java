/*
 * Opens a region decoder for the map image of a given area, so callers can decode parts of a large
 * image. Missing or unreadable files are logged and yield null.
 */
package velledor.lbs.sdk.ui;

import android.graphics.BitmapRegionDecoder;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

import mtrec.lbsofflineclient.storage.StoragePaths;

public class AssetsProvider {

    public BitmapRegionDecoder getMapForArea(String areaId) {
        String filename = StoragePaths.maps.getMapPath(areaId);

        try {
            return BitmapRegionDecoder.newInstance(filename, false);
        } catch (FileNotFoundException fex) {
            Log.e("AssetsProvider", "getMapForArea: " + areaId + " not found.", fex);
        } catch (IOException ex) {
            Log.e("AssetsProvider", "getMapForArea: " + areaId + " not found.", ex);
        }

        return null;
    }
}
