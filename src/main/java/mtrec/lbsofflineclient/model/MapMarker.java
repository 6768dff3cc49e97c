package mtrec.lbsofflineclient.model;

import mtrec.lbsofflineclient.data.MapPoint;

/**
 * An icon with a label at a position of the map.
 */
public class MapMarker {
    public final String iconName;
    public final MapPoint position;
    public final String label;

    /**
     * Fields are final; the MapPoint is stored as given.
     */
    public MapMarker(String iconName, MapPoint position, String label) {
        this.iconName = iconName;
        this.position = position;
        this.label = label;
    }
}
