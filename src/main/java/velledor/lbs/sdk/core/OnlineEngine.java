/*
 * Gets positions from a remote server. initialize() subscribes this object to a Wi-Fi scanner, and
 * start() and stop() run the scanner. Each scan reaches onNewData, which posts the access-point
 * readings, a short session id and the last GPS fix as JSON to apiHost plus /api/v1/position
 * through a Volley queue. A response with x, y and area_id becomes a Location passed to every
 * location callback. Results are not stored, so both getters return null, and POI callbacks are
 * never fired. An optional RequestLogger receives the request, response and error text.
 */
package velledor.lbs.sdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tnl.sensorprocessing.DataSubscriber;
import tnl.sensorprocessing.WifiApData;
import tnl.sensorprocessing.WifiApDataArray;
import tnl.sensorprocessing.WifiApScanner;

import velledor.lbs.sdk.data.Poi;

class OnlineEngine implements DataSubscriber, MapEngine {

    /**
     * Replaced by the "ApiHost" option; the endpoint path is appended directly, so the value
     * should have no trailing slash.
     */
    private String apiHost = "http://203.0.113.10";

    private WifiApScanner wifiScanner;
    private RequestQueue requestQueue;
    /**
     * Set from the "RequestLogger" option; when null, logging calls are skipped.
     */
    private RequestLogger requestLogger = null;

    private List<EngineStatusCallback> engineStatusCallbacks = new LinkedList<>();
    private List<LocationUpdateCallback> locationUpdateCallbacks = new LinkedList<>();
    private List<PoiChangeCallback> poiChangeCallbacks = new LinkedList<>();

    private static OnlineEngine instance = null;
    private static String logTag = "OnlineEngine";

    private LocationManager locationManager;

    private String userUuid;

    public interface RequestLogger {
        void request(String msg);
        void response(String msg);
        void error(String msg);
    }

    private OnlineEngine(Context context, Map<String, Object> options) {
        this.wifiScanner = new WifiApScanner(context);
        // Built on the application context so the queue does not hold the caller's context.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        if (options.containsKey("ApiHost")) {
            apiHost = (String) options.get("ApiHost");
        }
        if (options.containsKey("RequestLogger")) {
            requestLogger = (RequestLogger) options.get("RequestLogger");
        }
        // The first five characters of a random UUID, such as "1b4e2", are all hex digits. Because
        // the engine is a singleton, all requests from one process share this id.
        userUuid = UUID.randomUUID().toString().substring(0,5);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }


    }

    public static MapEngine Create(Context context, Map<String, Object> options) {
        if (OnlineEngine.instance == null) {
            OnlineEngine.instance = new OnlineEngine(context, options);
        }
        return OnlineEngine.instance;
    }

    @Override
    public void initialize() throws StreamCorruptedException, SecurityException {
        // Scans reach onNewData only after this call, so it must run before start().
        this.wifiScanner.addSubscriber(this);
    }

    @Override
    public void start() {
        this.wifiScanner.start();
        // Status callbacks fire on every call, whether or not the scanner was already running.
        for (EngineStatusCallback cb : engineStatusCallbacks) {
            cb.onEngineStarted();
        }
    }

    @Override
    public void stop() {
        this.wifiScanner.stop();
        for (EngineStatusCallback cb : engineStatusCallbacks) {
            cb.onEngineStopped();
        }
    }

    @Override
    public boolean isActive() {
        // Reports the scanner's state, so the engine counts as active exactly while scanning runs.
        return this.wifiScanner.isRunning();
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
    public velledor.lbs.sdk.data.Location getUserLocation() {
        return null;
    }

    @Override
    public Poi getUserPoi() {
        return null;
    }


    @Override
    public void onNewData(long timestamp_nano, long timestamp, Object o) {

        // Assumes the scanner always delivers a WifiApDataArray.
        WifiApDataArray scan = (WifiApDataArray) o;
        JSONObject request = new JSONObject();
        Map<String, Integer> reading = new HashMap<>();
        Map<String, Double> gpsMap = new HashMap<>();
        for (WifiApData d : scan.data) {
            // Keyed by MAC address, so a repeated address keeps the last reading.
            reading.put(d.macAddress, d.signalStrengthDbm);
        }

        // Without location permission this call throws SecurityException, and the scan is then
        // dropped.
        Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // No GPS fix may be known yet
        if (loc != null) {
            gpsMap.put("longitude", loc.getLongitude());
            gpsMap.put("latitude", loc.getLatitude());
            // The float accuracy is widened to double so the map holds a single value type.
            gpsMap.put("accuracy", (double)loc.getAccuracy());
        }

        try {
            // The body has the shape {"wifi_readings":{mac: dBm}, "user_uuid": id, "gps_result":
            // {...}}, and gps_result is an empty object when there is no fix.
            request.put("wifi_readings", new JSONObject(reading));
            request.put("user_uuid", userUuid);
            request.put("gps_result", new JSONObject(gpsMap));
        } catch (JSONException e) {
            e.printStackTrace();
            // A scan that cannot be encoded is dropped without sending a request.
            return;
        }

        String apiEndpoint = apiHost + "/api/v1/position";
        // Volley delivers both listeners on the main thread, so the location callbacks run there.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, apiEndpoint, request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (requestLogger != null) {
                    requestLogger.response(response.toString());
                }
                double pos_x, pos_y;
                String area_id;
                try {
                    // getDouble also accepts numeric strings. A missing key or a non-numeric value
                    // throws JSONException, and that response is dropped without a callback.
                    pos_x = response.getDouble("x");
                    pos_y = response.getDouble("y");
                    area_id = response.getString("area_id");
                } catch (JSONException e) {
                    Log.e(logTag, "onResponse: Incomplete Json: " + response.toString(), e);
                    e.printStackTrace();
                    return;
                }
                velledor.lbs.sdk.data.Location loc = new velledor.lbs.sdk.data.Location(pos_x, pos_y, area_id);
                // Every successful response is published, even when the position has not changed.
                for (LocationUpdateCallback cb : locationUpdateCallbacks) {
                    cb.onLocationUpdated(loc);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (requestLogger != null) {
                    // The error message can be null, and it is passed to the logger as is.
                    requestLogger.error(error.getMessage());
                }
                Log.e(logTag, "onErrorResponse: ", error);
            }
        });
        if (requestLogger != null) {
            requestLogger.request(request.toString());
        }
        // Each scan queues its own request with no throttling. Requests can overlap, and nothing
        // here puts the responses back in scan order.
        requestQueue.add(jsonObjectRequest);
    }
}
