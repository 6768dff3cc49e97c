/*
 * Drives a positioning engine implemented in the native "LbsClient" library through JNI.
 * Construction loads the library and passes each probe from the "Probes" option to native code.
 * initialize() registers this object with the native side as its callback target. start() and
 * stop() call the native methods only on a state change. The location and POI callback lists are
 * stored, but only the status callbacks are fired in this class, and getUserPoi always returns
 * null.
 */
package velledor.lbs.sdk.core;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

class NativeMapEngine implements MapEngine {

    private List<EngineStatusCallback> engineStatusCallbacks = new LinkedList<>();
    private List<LocationUpdateCallback> locationUpdateCallbacks = new LinkedList<>();
    private List<PoiChangeCallback> poiChangeCallbacks = new LinkedList<>();

    private static NativeMapEngine instance = null;

    private boolean running;
    private Location userLocation;

    private NativeMapEngine(Map<String, Object> options) {
        // The library is loaded once, when the first Create call constructs the instance. If the
        // library is missing, UnsatisfiedLinkError escapes from Create.
        System.loadLibrary("LbsClient");
        this.running = false;
        // Map.getOrDefault needs API 24 on Android. The "Probes" value must be a List, or the cast
        // throws ClassCastException.
        for (Object o : (List<Object>) options.getOrDefault("Probes", Collections.emptyList())) {
            attachProbe(o);
        }
    }

    public static MapEngine Create(Context context, Map<String, Object> options) {
        if (NativeMapEngine.instance == null) {
            NativeMapEngine.instance = new NativeMapEngine(options);
        }
        return NativeMapEngine.instance;
    }

    @Override
    public void initialize() {
        attachCallback(this);
    }

    @Override
    public void start() {
        // The running flag stops a repeated start from calling nativeStart twice, but listeners
        // are still notified on every call.
        if (!this.running) {
            this.running = true;
            nativeStart();
        }
        for (EngineStatusCallback cb : engineStatusCallbacks) {
            cb.onEngineStarted();
        }
    }

    @Override
    public void stop() {
        // The same guard applies: nativeStop runs only when the engine is running, and listeners
        // are notified regardless.
        if (this.running) {
            this.running = false;
            nativeStop();
        }
        for (EngineStatusCallback cb : engineStatusCallbacks) {
            cb.onEngineStopped();
        }
    }

    @Override
    public boolean isActive() { return running; }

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
        return null;
    }

    /**
     * These declarations are bound at call time to functions exported by the loaded library under
     * JNI naming rules.
     */
    private native void nativeStart();
    private native void nativeStop();
    private native void attachCallback(Object callback);
    private native void attachProbe(Object probe);

}
