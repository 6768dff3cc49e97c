/*
 * Computes the user's position with a LocationCalculator. Each calculation result arrives through
 * onGotResult, which turns it into a Location, finds the first POI whose circle contains it, and
 * notifies callbacks only when the location or the POI changes. As a site-switch listener it
 * releases the calculator before a site switch, builds a new one afterwards and restarts it if the
 * engine was active. initialize() must run before start() or stop(), which use the calculator
 * directly. Create keeps one instance per process.
 */
package velledor.lbs.sdk.core;

import android.content.Context;

import java.io.StreamCorruptedException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mtrec.lbsofflineclient.CalculationEngine.core.LocationCalculator;
import mtrec.lbsofflineclient.CalculationEngine.core.ResultListener;
import mtrec.lbsofflineclient.data.LocationPoint;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

class JaMapEngine implements ResultListener, Client.SiteSwitchListener, MapEngine {

    private Context context;
    private LocationCalculator engine;
    /**
     * An optional second ResultListener from the "Inspector" option. It is registered next to this
     * object every time a calculator is built, so it sees the same raw results.
     */
    private ResultListener inspector = null;

    private List<EngineStatusCallback> engineStatusCallbacks = new LinkedList<>();
    private List<LocationUpdateCallback> locationUpdateCallbacks = new LinkedList<>();
    private List<PoiChangeCallback> poiChangeCallbacks = new LinkedList<>();

    private static String logTag = "JaMapEngine";

    /**
     * Latest published values. Callbacks and getters see null when there is no fix, or when the
     * fix lies outside every POI.
     */
    private Location userLocation = null;
    private Poi userPoi = null;
    /**
     * active is read and written under the object lock so that site-switch handling sees a
     * consistent value. initialized makes calculator creation in initialize() happen only once.
     */
    private boolean active, initialized;

    private static MapEngine instance = null;

    private JaMapEngine(Context context, Map<String, Object> options) {
        this.context = context;
        this.active = false;
        this.initialized = false;
        // The listener is registered at construction and removed only in finalize.
        Client.AttachSiteSwitchListener(this);
        if (options.containsKey("Inspector")) {
            this.inspector = (ResultListener) options.get("Inspector");
        }
    }

    /**
     * Options are read only on the first call; later calls return the existing instance unchanged.
     */
    public static MapEngine Create(Context context, Map<String, Object> options) {
        if (JaMapEngine.instance == null) {
            JaMapEngine.instance = new JaMapEngine(context, options);
        }
        return JaMapEngine.instance;
    }


    @Override
    public void initialize() throws StreamCorruptedException, SecurityException {
        // Repeat calls do nothing. After a site switch the calculator is replaced by
        // onPostSiteSwitched, not here.
        if (!this.initialized) {
            engine = new LocationCalculator(context);
            engine.addResultListener(this);
            if (inspector != null) {
                engine.addResultListener(inspector);
            }
            this.initialized = true;
        }
    }

    @Override
    public void start() {
        // The lock keeps a concurrent site switch from swapping the calculator between the call
        // and the flag update. Callbacks run outside the lock.
        synchronized (this) {
            engine.start();
            this.active = true;
        }
        // Listeners are notified on every call, even when the engine was already running.
        for (EngineStatusCallback cb : engineStatusCallbacks) {
            cb.onEngineStarted();
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            engine.stop();
            this.active = false;
        }
        for (EngineStatusCallback cb : engineStatusCallbacks) {
            cb.onEngineStopped();
        }
    }


    @Override
    public void finalize() {
        Client.DettachSiteSwitchListener(this);
    }

    @Override
    public boolean isActive() {
        synchronized (this) {
            return this.active;
        }
    }

    @Override
    public void attachEngineStatusCallback(EngineStatusCallback cb) {
        engineStatusCallbacks.add(cb);
    }

    @Override
    public void attachLocationUpdateCallback(LocationUpdateCallback cb) {
        locationUpdateCallbacks.add(cb);
    }

    @Override
    public void attachPoiChangeCallback(PoiChangeCallback cb) {
        poiChangeCallbacks.add(cb);
    }

    @Override
    public Location getUserLocation() {
        return userLocation;
    }

    @Override
    public Poi getUserPoi() {
        return userPoi;
    }

    // Publishes a changed location and the POI that contains it; an empty result clears both.
    @Override
    public void onGotResult(Map<String, List<LocationPoint>> possible_location, Map<String, List<LocationPoint>> select_map, LocationPoint locand, double speed) {
        if (!locand.isEmpty()) {
            final String areaId = locand.getAreaId();
            Location newUserLocation = new Location(locand.getX(), locand.getY(), areaId, speed);
            // A result counts as new when there is no previous location, the area differs, or the
            // point moved more than 1e-6. For example, moving from (10, 5) to (10, 5.0000005) is a
            // distance of 5e-7, so nothing is published and no POI is looked up.
            if (userLocation == null || !userLocation.areaId.equals(newUserLocation.areaId) || Math.hypot(newUserLocation.x - userLocation.x, newUserLocation.y - userLocation.y) > 1e-6) {
                userLocation = newUserLocation;
                for (LocationUpdateCallback cb : locationUpdateCallbacks) {
                    cb.onLocationUpdated(userLocation);
                }
                Poi newUserPoi = null;
                // The first POI in list order whose centre lies within its radius wins. For a POI
                // at (3, 4) with radius 5 and a user at (0, 0), hypot gives 5, and 5 <= 5 counts
                // as inside.
                for (Poi poi : Poi.ListPoiBy("area_id", areaId)) {
                    if (Math.hypot(poi.getLocation().x - userLocation.x, poi.getLocation().y - userLocation.y) <= poi.getLocation().radius) {
                        newUserPoi = poi;
                        break;
                    }
                }
                // POIs are compared by reference, not with equals, and a move from one POI to none
                // is also reported, with null.
                if (userPoi != newUserPoi) {
                    userPoi = newUserPoi;
                    for (PoiChangeCallback cb : poiChangeCallbacks) {
                        cb.onPoiUpdated(userPoi);
                    }
                }
            }
            
        } else {
            // Only the first empty result after a fix notifies anyone. Both kinds of callbacks
            // then receive null, and later empty results are ignored.
            if (userLocation != null) {
                userLocation = null;
                userPoi = null;
                for (LocationUpdateCallback cb : locationUpdateCallbacks) {
                    cb.onLocationUpdated(userLocation);
                }
                for (PoiChangeCallback cb : poiChangeCallbacks) {
                    cb.onPoiUpdated(userPoi);
                }
            }
            
        }
    }

    @Override
    public void onPreSiteSwitch(String site_id) {
        // Leaves engine null until onPostSiteSwitched runs, and the null check makes a repeated
        // pre-switch call harmless.
        synchronized (this) {
            if (engine != null) {
                engine.stop();
                engine.release();
                engine = null;
            }
        }
    }

    @Override
    public void onPostSiteSwitched(String site_id) {
        synchronized (this) {
            // A new calculator is built whether or not initialize() ran before, and the inspector
            // is registered again.
            engine = new LocationCalculator(context);
            engine.addResultListener(this);
            if (inspector != null) {
                engine.addResultListener(inspector);
            }
            // active survives the switch, so a running engine resumes on the new site without the
            // start callbacks firing again.
            if (active){
                engine.start();
            }
        }
    }

}
