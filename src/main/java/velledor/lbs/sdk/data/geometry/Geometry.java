/*
 * Base for geometry shapes: each subclass reports its Type, and isType checks a shape's kind
 * against a given one.
 */
package velledor.lbs.sdk.data.geometry;

public abstract class Geometry {

    public enum Type {
        POINT,
        LINE_STRING,
        POLYGON,
        MULTI_POINT,
        MULTI_LINE_STRING,
        MULTI_POLYGON
    }

    public abstract Type getType();

    public boolean isType(Type type) {
        return this.getType() == type;
    }

}
