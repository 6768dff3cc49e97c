package mtrec.lbsofflineclient.data;

import java.util.Objects;

/**
 * A point in map units on an area (floor); the area may be null.
 */
public class MapPoint {
    private final double x;
    private final double y;
    /**
     * May be null.
     */
    private final String areaId;

    public MapPoint(double x, double y) {
        this(x, y, null);
    }

    public MapPoint(double x, double y, String areaId) {
        this.x = x;
        this.y = y;
        this.areaId = areaId;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public String getAreaId() {
        return areaId;
    }

    /** The plain distance on one area; infinite between two areas. */
    public double distanceTo(MapPoint other) {
        // Objects.equals makes two null areas count as the same area.
        if (!Objects.equals(areaId, other.areaId)) {
            return Double.POSITIVE_INFINITY;
        }
        // In map units. For example, (0, 0) to (3, 4) gives 5.
        return Math.hypot(x - other.x, y - other.y);
    }
}
