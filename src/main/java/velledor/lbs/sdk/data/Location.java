package velledor.lbs.sdk.data;

import velledor.lbs.sdk.data.geometry.Vertex;

/**
 * Data container for user locations. Note that we are using x and y here, not
 * latitude and longitude (Vertex's members are x and y)
 */
public class Location extends Vertex {
    public final double radius;
    public final String areaId;

    public Location(double x, double y, String areaId, double radius) {
        super(x, y);
        this.areaId = areaId;
        this.radius = radius;
    }

    /**
     * Without a given radius, Float.MAX_VALUE is stored as the radius.
     */
    public Location(double x, double y, String areaId) {
        super(x, y);
        this.areaId = areaId;
        this.radius = Float.MAX_VALUE;
    }

    public Location(Vertex vertex, String areaId) {
        super(vertex.x, vertex.y);
        this.areaId = areaId;
        this.radius = Float.MAX_VALUE;
    }

    /**
     * Tell if this location and the given one are within a range of the given distance.
     *
     * @param location
     *            The location to be compared with this one
     * @param distance
     *            The distance threshold between the two locations
     * @return True if both are in the same area and the distance between them is
     * no greater than the distance, false otherwise
     */
    public boolean isNear(Location location, double distance) {
        // Throws if the other location has a null areaId; a null areaId on this side simply gives
        // false.
        if (!location.areaId.equals(this.areaId)) {
            return false;
        }
        // NaN coordinates never count as near, whatever the distance threshold.
        if (Double.isNaN(this.x) || Double.isNaN(this.y) ||
                Double.isNaN(location.x) || Double.isNaN(location.y)) {
            return false;
        }
        double deltaX = location.x - this.x;
        double deltaY = location.y - this.y;
        // Comparison is inclusive, so a distance of zero matches identical points.
        return Math.sqrt(deltaX * deltaX + deltaY * deltaY) <= distance;
    }

}
