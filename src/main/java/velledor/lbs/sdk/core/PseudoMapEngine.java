package velledor.lbs.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mtrec.lbsofflineclient.data.MapPoint;
import mtrec.lbsofflineclient.data.SiteData;
import mtrec.lbsofflineclient.map.MapData;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

/**
 * Pseudo map engine which randomly walks between site floors.
 */
class PseudoMapEngine implements Client.SiteSwitchListener, MapEngine {

    private final static String TAG = "PseudoMapEngine";

    private static MapEngine instance;

    private Handler handler;
    private Random random;
    private boolean siteSwitching;
    private boolean active;

    private List<EngineStatusCallback> engineStatusCallbacks;
    private List<LocationUpdateCallback> locationUpdateCallbacks;

    private Location userLocation;

    /**
     * The time when the current random location was picked or last moved, in milliseconds,
     * corresponding to SystemClock.elapsedRealtime()
     */
    private long lastUpdateTime;

    /**
     * Index of the floor where the user currently stays on.
     */
    private int currentAreaIndex;

    /**
     * The last time when pickRandomLocation() is called, in milliseconds,
     * corresponding to SystemClock.elapsedRealtime()
     */
    private long segmentStartTime;

    /**
     * Velocity along the x axis. Measured in floor units (pixels)
     */
    private double velocityX;

    /**
     * Velocity along the y axis. Measured in floor units (pixels)
     */
    private double velocityY;

    /**
     * Time to stay at a floor before pseudo random walk to the next floor.
     */
    private double timeAtFloorMs;

    /**
     * Pseudo walking speed in meters per second, assumed to be constant.
     */
    private double walkingSpeedMps;

    private final static double defaultWalkingSpeedMps = 0.5; // in meter per
    // second

    private final static int defaultTimeAtFloorMs = 20000; // in millisec

    /**
     * How frequently user location updates.
     */
    private static int updateIntervalMs = 3000;

    /**
     * Whether floor log should be shown
     */
    private boolean showLog;

    /**
     * Pick a floor randomly and a location within the bounding box of its
     * boundaries, snapped to the nearest path point, and pick a new velocity.
     */
    private void pickRandomLocation() {

        // Randomly select an area (or namely floor)
        currentAreaIndex = random.nextInt(SiteData.current.areaIds.size());

        // Randomly pick a location on this map
        String areaId = SiteData.current.areaIds.get(currentAreaIndex);
        // Sentinels of plus and minus one million start the bounding box, so boundary coordinates
        // outside that range would leave it wrong, and an area with no boundary points keeps an
        // inverted box.
        double leftMost = 1E06, rightMost = -1E06, topMost = 1E06, bottomMost = -1E06;
        for (List<MapPoint> boundingBoxPoints : MapData.areaBoundaries.get(areaId)) {
            for (MapPoint bbPoint : boundingBoxPoints) {
                leftMost = Math.min(leftMost, bbPoint.getX());
                rightMost = Math.max(rightMost, bbPoint.getX());
                topMost = Math.min(topMost, bbPoint.getY());
                bottomMost = Math.max(bottomMost, bbPoint.getY());
            }
        }
        MapPoint pickedPoint = new MapPoint(
                leftMost + random.nextDouble() * (rightMost - leftMost),
                topMost + random.nextDouble() * (bottomMost - topMost),
                areaId);

        // Snap to nearest point in road network
        MapPoint snappedPoint = MapData.snapToPath(pickedPoint);
        userLocation = new Location(snappedPoint.getX(), snappedPoint.getY(), areaId);
        // Both timestamps are reset together, so a new segment starts with zero elapsed time for
        // both movement and floor stay.
        lastUpdateTime = SystemClock.elapsedRealtime();
        segmentStartTime = lastUpdateTime;

        // Pick a new velocity
        double speedPxPerMs = SiteData.current.scales.get(areaId)
                * walkingSpeedMps / 1000;
        // This is the squared speed; a random share of it goes to x and the rest to y, so the
        // velocity magnitude always equals speedPxPerMs and both components are non-negative.
        double speedSquared = speedPxPerMs * speedPxPerMs;
        // Example: speed 0.02 px/ms gives a square of 0.0004; a random share of 0.25 yields vx
        // 0.01 and vy about 0.0173.
        velocityX = Math.sqrt(random.nextDouble() * speedSquared);
        velocityY = Math.sqrt(speedSquared - velocityX * velocityX);
    }

    /**
     * Runs on the main looper and reposts itself every updateIntervalMs; the return when inactive
     * ends the chain, so start() must post a new one to resume.
     */
    private class EmitRandomLocationRunnable implements Runnable {

        public void run() {
            if (!active) {
                return;
            }

            // Do not update if site switching is happening; look again after the interval
            if (siteSwitching) {
                handler.postDelayed(this, updateIntervalMs);
                return;
            }

            long currentTime = SystemClock.elapsedRealtime();

            if (userLocation == null) {
                pickRandomLocation();
            } else if (currentTime - segmentStartTime > timeAtFloorMs) {
                pickRandomLocation();
            } else {
                // Velocity is in pixels per millisecond, so it is multiplied by elapsed
                // milliseconds directly.
                double xNext = velocityX
                        * (currentTime - lastUpdateTime) + userLocation.x;
                double yNext = velocityY
                        * (currentTime - lastUpdateTime) + userLocation.y;
                MapPoint snappedPoint = MapData.snapToPath(new MapPoint(xNext, yNext,
                        userLocation.areaId));
                userLocation = new Location(snappedPoint.getX(),
                        snappedPoint.getY(), userLocation.areaId);
                lastUpdateTime = currentTime;
            }

            if (showLog) {
                Log.d(TAG, String
                        .format("Update: Position=%.2f,%.2f,%s", userLocation.x, userLocation.y,
                                userLocation.areaId));
            }

            for (LocationUpdateCallback callback : locationUpdateCallbacks) {
                callback.onLocationUpdated(userLocation);
            }

            // Only reached when active and not switching; this repost keeps the loop alive.
            handler.postDelayed(this, updateIntervalMs);

        }
    }

    // Instances are obtained through Create()
    private PseudoMapEngine(Context context, Map<String, Object> config) {
        // All runnables run on the main thread, so the callback loops see no concurrent change
        // from the handler.
        handler = new Handler(context.getMainLooper());
        random = new Random();

        active = false;
        siteSwitching = false;
        engineStatusCallbacks = new LinkedList<>();
        locationUpdateCallbacks = new LinkedList<>();
        userLocation = null;
        lastUpdateTime = -1;
        currentAreaIndex = -1;
        segmentStartTime = -1;
        velocityX = velocityY = 0;
        showLog = false;
        timeAtFloorMs = defaultTimeAtFloorMs;
        walkingSpeedMps = defaultWalkingSpeedMps;

        if (config != null) {
            if (config.containsKey("showLog")) {
                Object obj = config.get("showLog");
                if (obj instanceof Boolean) {
                    showLog = (Boolean) obj;
                }
            }
            if (config.containsKey("timeAtFloorSec")) {
                Object obj = config.get("timeAtFloorSec");
                if (obj instanceof Double) {
                    // Only a Double is read; an Integer or other number type is ignored and the
                    // default stays.
                    timeAtFloorMs = 1000d * (Double) obj;
                }
            }
            if (config.containsKey("walkingSpeedMps")) {
                Object obj = config.get("walkingSpeedMps");
                if (obj instanceof Double) {
                    walkingSpeedMps = (Double) obj;
                }
            }
        }

        Log.d(TAG, String.format(
                "Configuration: showLog=%s timeAtFloorMs=%.2f walkingSpeed=%.2f",
                String.valueOf(showLog), timeAtFloorMs, walkingSpeedMps));

        // Registers this instance at construction; finalize() is the only place it is detached.
        Client.AttachSiteSwitchListener(this);
    }

    /**
     * Lazily creates a single shared instance; context and config from later calls are ignored.
     */
    public static MapEngine Create(Context context, Map<String, Object> config) {
        if (instance == null) {
            instance = new PseudoMapEngine(context, config);
        }
        return instance;
    }

    @Override
    public void initialize() throws SecurityException {
    }

    @Override
    public void start() {
        synchronized (this) {
            active = true;
            // A pending runnable of an earlier start is dropped, so one update loop runs.
            handler.removeCallbacksAndMessages(null);
            handler.post(new EmitRandomLocationRunnable());
        }
        for (EngineStatusCallback callback : engineStatusCallbacks) {
            callback.onEngineStarted();
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            active = false;
        }
        for (EngineStatusCallback callback : engineStatusCallbacks) {
            callback.onEngineStopped();
        }
    }

    @Override
    public void finalize() {
        // Detach from the site switch listener list
        Client.DettachSiteSwitchListener(this);
    }

    @Override
    public boolean isActive() {
        synchronized (this) {
            return active;
        }
    }

    @Override
    public void attachEngineStatusCallback(EngineStatusCallback callback) {
        engineStatusCallbacks.add(callback);
    }

    @Override
    public void attachLocationUpdateCallback(LocationUpdateCallback callback) {
        locationUpdateCallbacks.add(callback);
    }

    @Override
    public void attachPoiChangeCallback(PoiChangeCallback callback) {
    }

    @Override
    public Location getUserLocation() {
        return userLocation;
    }

    @Override
    public Poi getUserPoi() {
        return null;
    }

    // Stop providing new locations while the site is switching.
    @Override
    public void onPreSiteSwitch(String siteId) {
        synchronized (this) {
            siteSwitching = true;
        }
    }

    @Override
    public void onPostSiteSwitched(String siteId) {
        synchronized (this) {
            // Clearing the location makes the next tick pick a fresh floor from the new site data.
            userLocation = null;
            siteSwitching = false;
        }
    }
}
