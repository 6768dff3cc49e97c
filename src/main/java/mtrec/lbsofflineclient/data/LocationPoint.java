package mtrec.lbsofflineclient.data;

/**
 * A computed location; one with no area is empty (no location found).
 */
public class LocationPoint extends MapPoint {
    public LocationPoint(double x, double y, String areaId) {
        super(x, y, areaId);
    }

    /**
     * Only the area decides emptiness; NaN coordinates are not checked.
     */
    public boolean isEmpty() {
        return getAreaId() == null;
    }
}
