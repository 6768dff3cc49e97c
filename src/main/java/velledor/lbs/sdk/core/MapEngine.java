/*
 * Common contract for positioning engines: a lifecycle, a status query, callbacks for start, stop,
 * location and POI changes, and pull access to the latest location and POI.
 */
package velledor.lbs.sdk.core;

import java.io.StreamCorruptedException;

import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

public interface MapEngine {

    interface EngineStatusCallback {
        void onEngineStarted();
        void onEngineStopped();
    }

    interface LocationUpdateCallback {
        void onLocationUpdated(Location loc);
    }

    interface PoiChangeCallback {
        void onPoiUpdated(Poi poi);
    }

    /**
     * Implementations expect this call before start(), since it creates or registers the
     * underlying source.
     */
    void initialize() throws StreamCorruptedException, SecurityException;
    void start();
    void stop();

    boolean isActive();
    void attachEngineStatusCallback(EngineStatusCallback cb);
    void attachLocationUpdateCallback(LocationUpdateCallback cb);
    void attachPoiChangeCallback(PoiChangeCallback cb);

    Location getUserLocation();
    Poi getUserPoi();

}
