package velledor.lbs.sdk.data;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mtrec.lbsofflineclient.data.Settings;

import velledor.lbs.sdk.data.geometry.MultiPolygon;

/**
 * A point of interest: its id, location, optional shape and free-form information.
 */
public class Poi {
    private final String id;
    private final Location location;
    private final Map<String, Object> information;
    /**
     * Null until setGeometry is called.
     */
    private MultiPolygon geometry;

    public Poi(String id, Location location, Map<String, Object> information) {
        this.id = id;
        this.location = location;
        this.information = information;
    }

    public Location getLocation() {
        return location;
    }

    public MultiPolygon getGeometry() {
        return geometry;
    }

    public void setGeometry(MultiPolygon geometry) {
        this.geometry = geometry;
    }

    /** False when the key is missing or not true. */
    public boolean getInformationAsBoolean(String key) {
        // Only a Boolean true counts; the string "true" gives false.
        return Boolean.TRUE.equals(information.get(key));
    }

    public String getInformationAsString(String key) {
        Object value = information.get(key);
        // Null for a missing key; any other value gives its toString.
        return value == null ? null : value.toString();
    }

    /**
     * The POIs of the current POI repository whose information under key equals value.
     */
    public static List<Poi> ListPoiBy(String key, Object value) {
        List<Poi> found = new LinkedList<>();
        // Scans every POI of the repository on each call.
        for (Poi poi : Settings.Site.poiRepository.getAll()) {
            Object info = poi.information.get(key);
            // Uses equals of the stored value, so the types must agree: an Integer 1 does not
            // match a Long 1.
            if (info != null && info.equals(value)) {
                found.add(poi);
            }
        }
        return found;
    }
}
