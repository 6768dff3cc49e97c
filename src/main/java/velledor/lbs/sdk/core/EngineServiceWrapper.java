/*
 * Wraps another MapEngine so that it runs while EngineService is held in the foreground. start()
 * starts and binds the service, and only when the binding connects does the wrapper give the
 * backend to the service's binder and start it, so starting completes asynchronously. stop() stops
 * the backend and then undoes the bind and the service start. Callbacks and location and POI
 * queries go straight to the backend. isActive requires both a live connection and an active
 * backend.
 */
package velledor.lbs.sdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.StreamCorruptedException;
import java.util.Map;

import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

class EngineServiceWrapper implements MapEngine {

    private MapEngine backend;

    private static EngineServiceWrapper instance = null;

    private Context context;
    private Intent intent;


    private EngineServiceWrapper(Context context, MapEngine backendEngine) {
        this.context = context;
        this.backend = backendEngine;
    }

    /**
     * Builds the single instance only once. Later calls ignore their options, so a different
     * backend passed afterwards is not used. Returns null while no instance exists and the options
     * lack the backend key.
     */
    public static MapEngine Create(Context context, Map<String, Object> options) {
        if (EngineServiceWrapper.instance == null && options.containsKey("EngineServiceWrapper.backendEngine")) {
            EngineServiceWrapper.instance = new EngineServiceWrapper(
                    context, (MapEngine) options.get("EngineServiceWrapper.backendEngine"));
        }
        return EngineServiceWrapper.instance;
    }

    /**
     * Android calls these methods on the main thread after bindService succeeds or when the
     * service's process dies.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((EngineService.EngineBinder) service).setEngine(backend);
            // The backend is started here rather than in start(), so isActive stays false until
            // the binding completes.
            backend.start();
            connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, and the backend keeps its own state, so isActive reports
            // false even if the backend is still running.
            connected = false;
        }
    };

    private boolean connected = false;


    @Override
    public void initialize() throws StreamCorruptedException, SecurityException {
        backend.initialize();
    }

    @Override
    public void start() {
        // The intent is kept so that stop() can tell whether start() ran and can stop the same
        // service.
        intent = new Intent(context, EngineService.class);
        context.startService(intent);
        // startService comes first, so the service outlives the unbind until stopService is
        // called. BIND_AUTO_CREATE creates the service if needed, and BIND_ABOVE_CLIENT ranks the
        // service's importance above this client's.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
    }

    @Override
    public void stop() {
        // Cleared before the backend stops, so isActive returns false even if
        // onServiceDisconnected never arrives.
        connected = false;
        backend.stop();
        // Unbinds only what start() bound, once.
        if (intent == null) return;
        context.unbindService(connection);
        context.stopService(intent);
        // A second unbindService with the same connection would throw IllegalArgumentException,
        // which this reset avoids.
        intent = null;
    }

    @Override
    public boolean isActive() {
        return connected && backend.isActive();
    }

    @Override
    public void attachEngineStatusCallback(EngineStatusCallback cb) {
        backend.attachEngineStatusCallback(cb);
    }

    @Override
    public void attachLocationUpdateCallback(LocationUpdateCallback cb) {
        backend.attachLocationUpdateCallback(cb);
    }

    @Override
    public void attachPoiChangeCallback(PoiChangeCallback cb) {
        backend.attachPoiChangeCallback(cb);
    }

    @Override
    public Location getUserLocation() {
        return backend.getUserLocation();
    }

    @Override
    public Poi getUserPoi() {
        return backend.getUserPoi();
    }
}
