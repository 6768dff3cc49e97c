package mtrec.lbsofflineclient.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtrec.lbsofflineclient.model.MapMarker;

/**
 * The floors (areas) of the current site with their scales, roads and markers.
 */
public class SiteData {
    /**
     * MapDatabase.setUp replaces this object and its markers with empty ones, so
     * ExtraDatabase.setUp must run after it.
     */
    public static SiteData current = new SiteData();
    public static boolean showBoundaries = false;

    /** Area ids in the order of their position. */
    public List<String> areaIds = new ArrayList<>();
    /** Map units per metre, per area. */
    public Map<String, Float> scales = new HashMap<>();
    /** Road polylines per area. */
    public Map<String, List<List<MapPoint>>> roads = new HashMap<>();
    public List<MapMarker> markers = new ArrayList<>();

    public static class Site {
        public static class Settings {
            public static boolean localizationEnabled = true;
        }
    }
}
