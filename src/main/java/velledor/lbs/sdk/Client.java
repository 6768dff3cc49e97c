/*
 * Keeps the SDK's process-wide state in static fields: the current site name, its local data
 * version, the CMS base URI and a shared Volley request queue. Configure points the client at a
 * site, either online from a CMS host or offline by installing a supplied data package. It then
 * reads the site's version.json and, if a version is found, loads the databases between the pre
 * and post notifications of every registered SiteSwitchListener. CheckDataUpdate and UpdateData
 * use the base URI and queue to compare versions with the CMS and to download data. Local data
 * sits in a private app directory named by the data_path resource, with one subfolder per site.
 */
package velledor.lbs.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mtrec.lbsofflineclient.data.DatabaseManager;
import mtrec.lbsofflineclient.data.MapDatabase;
import mtrec.lbsofflineclient.data.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import velledor.lbs.sdk.data.Poi;
import velledor.lbs.sdk.datastore.ReadOnlyRepository;
import velledor.lbs.sdk.ui.AssetsProvider;

public class Client {
    /**
     * A LinkedList allows duplicates, so a listener attached twice is notified twice per switch,
     * and DettachSiteSwitchListener removes only one occurrence.
     */
    private static Collection<SiteSwitchListener> siteSwitchListeners = new LinkedList<SiteSwitchListener>();
    /**
     * Null until a version.json with a data_version key has been read for the current site.
     */
    private static String dataVersion;
    private static String siteName;
    /**
     * Null means offline. It is set by the host form of Configure and cleared by the stream form,
     * and the update methods check it before building any request.
     */
    private static URI baseUri;
    private static RequestQueue requestQueue;
    private static boolean configured = false;

    public interface SiteSwitchListener {
        void onPreSiteSwitch(String targetSiteName);
        void onPostSiteSwitched(String entrySiteName);
    }


    /**
     * Uses a default AssetsProvider and delegates to the four-argument host form.
     */
    public static void Configure(String host, String site, Context context) throws URISyntaxException, SecurityException, StreamCorruptedException {
        Configure(host, site, new AssetsProvider(), context);
    }

    /**
     * Configure Offline Client with site name and input source
     */
    public static void Configure(InputStream inputStream, String site, Context context) throws SecurityException, IOException, StreamCorruptedException{
       Configure(inputStream, site, new AssetsProvider(), context);
    }

    /**
     * Settings are updated first, then permissions are checked, then the package is installed. A
     * SecurityException or install failure therefore leaves siteName and Settings already naming
     * the new site.
     */
    public static void Configure(InputStream inputStream, String site, AssetsProvider assetsProvider, Context context) throws SecurityException, IOException, StreamCorruptedException{
        // With baseUri cleared, CheckDataUpdate and UpdateData report "CMS not set" until the host
        // form runs again. This form never creates requestQueue.
        baseUri = null; // offline

        // Configure Parameters
        siteName = site;
        Settings.Site.name = site;

        Settings.Site.Assets.provider = assetsProvider;

        Resources res = context.getResources();
        StringBuilder sb = new StringBuilder();
        // The trailing slash lets a site name be appended directly, as in dataPath + siteName
        // below.
        sb.append(context.getDir(res.getString(R.string.data_path),Context.MODE_PRIVATE).getAbsolutePath());
        sb.append("/");
        Settings.Storage.dataPath = sb.toString();
        checkPermissions(context);
        DataStorage dataStorage = new DataStorage(Settings.Storage.dataPath + siteName);
        dataStorage.prepare();

        // On an install IOException the storage is reverted before the exception is rethrown, so
        // no listener is notified.
        try {
            dataStorage.install(inputStream);
        } catch (IOException e) {
            dataStorage.revert();
            throw e;
        }

        // Reads version.json from this site's folder under the data path. If the file is missing
        // or lacks data_version, the databases are not loaded and listeners are not told.
        dataVersion = readCurrentDataVersion(context);
        if (dataVersion != null) {
            for (SiteSwitchListener listener: siteSwitchListeners) {
                // Feed prior informs
                listener.onPreSiteSwitch(siteName);
            }
            loadDatabases(context);
            for (SiteSwitchListener listener: siteSwitchListeners) {
                listener.onPostSiteSwitched(siteName);
            }
        }
    }

    /**
     * Configure Offline Client with CMS host and site name
     * @param host      URI in string format
     */
    public static void Configure(String host, String site, AssetsProvider assetsProvider, Context context) throws URISyntaxException, SecurityException, StreamCorruptedException {
        // The trailing slash makes URI.resolve append relative paths. With a host ending in a
        // segment such as /cms, resolving generated_assets/... gives /cms/generated_assets/...
        // instead of replacing /cms.
        baseUri = new URI(host + "/");

        // Configure Parameters
        siteName = site;
        Settings.Site.name = site;

        Settings.Site.Assets.provider = assetsProvider;

        Resources res = context.getResources();
        StringBuilder sb = new StringBuilder();
        sb.append(context.getDir(res.getString(R.string.data_path),Context.MODE_PRIVATE).getAbsolutePath());
        sb.append("/");
        Settings.Storage.dataPath = sb.toString();

        // Created once per process and reused by later Configure calls.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        checkPermissions(context);

        // Unlike the stream form, nothing is downloaded or installed here; only data already on
        // disk for this site is loaded. For a site with no local data, UpdateData must run before
        // anything is loaded.
        dataVersion = readCurrentDataVersion(context);

        if (dataVersion != null) {
            for (SiteSwitchListener listener: siteSwitchListeners) {
                // Feed prior informs
                listener.onPreSiteSwitch(site);
            }
            loadDatabases(context);
            for (SiteSwitchListener listener: siteSwitchListeners) {
                listener.onPostSiteSwitched(site);
            }
        }
    }

    /**
     * Each key has the form className:fieldName, and its value is written into that static field
     * by reflection, bypassing access checks. A key with any other number of colons, such as a:b:c
     * splitting into three parts, is logged and skipped. A missing class or field is logged per
     * entry, so the remaining options still apply.
     */
    public static void ConfigExtra(Map<String, Object> extraOptions) {
        for (Map.Entry<String, Object> entry: extraOptions.entrySet()) {
            String[] parts = entry.getKey().split(":");
            if (parts.length != 2) {
                Log.e("velledor.sdk.Client", "Invalid key format: " + entry.getKey());
                continue;
            }
            try {
                Class<?> clazz = Class.forName(parts[0]);
                Field field = clazz.getDeclaredField(parts[1]);
                field.setAccessible(true);
                field.set(null, entry.getValue());
            } catch (ClassNotFoundException e) {
                Log.e("velledor.sdk.Client", "Not applying option: " + entry.toString() + ". Class not found.");
            } catch (NoSuchFieldException e) {
                Log.e("velledor.sdk.Client", "Not applying option: " + entry.toString() + ". Field not found.");
            } catch (IllegalAccessException e) {
                Log.e("velledor.sdk.Client", "Not applying option: " + entry.toString() + ". Illegal access.");
            }
        }
    }

    public static String GetDataVersion() { return dataVersion; }

    public static String GetSiteName() { return siteName; }

    public static void Use(ReadOnlyRepository<Poi> poiList) {
        Settings.Site.poiRepository = poiList;
    }

    /**
     * Only runs on API 23 and later. All missing permissions are collected first, so one
     * SecurityException names every missing one, separated by commas.
     */
    private static void checkPermissions(Context context) throws SecurityException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] requiredPermissionList = new String[]{
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
            List<String> permissionsToBeRequested = new ArrayList<String>();
            for (String permission: requiredPermissionList) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToBeRequested.add(permission);
                }
            }
            if (!permissionsToBeRequested.isEmpty()) {
                throw new SecurityException("Missing Permission: " + TextUtils.join(",", permissionsToBeRequested));
            }
        }
    }

    /**
     * The format check runs after all four setUp calls. UpdateData catches the
     * StreamCorruptedException it throws to revert and reload the earlier data.
     */
    private static void loadDatabases(Context context) throws StreamCorruptedException {
        // Setup
        DatabaseManager.setUp();
        Settings.Site.setUp();
        MapDatabase.setUp();
        mtrec.lbsofflineclient.data.extra.ExtraDatabase.setUp();
        // Test
        if (!DatabaseManager.isFormatValid()) {
            throw new StreamCorruptedException("Unknown database format");
        }
    }

    /**
     * Returns the top-level data_version of <data dir>/<site>/version.json and skips other keys. A
     * missing or unreadable file gives null through the IOException catch, as does a file without
     * that key. Closing the reader also closes the file stream.
     */
    private static String readDataVersion(String site, Context context) {
        // Read local data version: May return a null string
        try {
            Resources res = context.getResources();
            File dataFolder = context.getDir(res.getString(R.string.data_path),Context.MODE_PRIVATE);
            Log.i("velledor.sdk.Client", dataFolder.getAbsolutePath() + "/" + site + "/version.json");
            FileInputStream inputStream = new FileInputStream(new File(dataFolder.getAbsolutePath() + "/" + site + "/version.json"));
            try (JsonReader reader = new JsonReader(new InputStreamReader(inputStream))) {
                String dv = null;
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("data_version")) {
                        dv = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                return dv;
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Depends on siteName, so it is only meaningful once Configure has set it.
     */
    private static String readCurrentDataVersion(Context context) {
        return readDataVersion(siteName, context);
    }


    public interface DataUpdateQueryCallback {
        public void onUpdateAvailable(String newDataVersion);

        // This implies that local data version is not older than latest version
        public void onLatestVersion();

        public void onQueryFailed(Exception e);
    }

    /**
     * Compares the local version of assetName with the CMS copy at
     * generated_assets/<assetName>/offline_data/version.json. The result arrives through the
     * callback, from Volley's listeners or, when offline, synchronously before any request is
     * made.
     */
    public static void CheckDataUpdate(final String assetName, final DataUpdateQueryCallback callback, final Context context) {
        if (baseUri == null) {
            callback.onQueryFailed(new IllegalArgumentException("CMS not set"));
            return;
        }
        // Read local data version: May be a null string
        final String localVersion = readDataVersion(assetName, context);
        // Request latest data version: <cms>/generated_assets/$assetName/offline_data/version.json
        String versionUrl = "generated_assets/" + assetName + "/offline_data/version.json";
        String url = baseUri.resolve(versionUrl).toString();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){
                handleVersion(response);
            }

            public void handleVersion(JSONObject response) {
                try {
                    // A response without data_version throws JSONException here and is reported
                    // through onQueryFailed.
                    String latestVersion = response.getString("data_version");
                    // Versions are compared as numbers in digits: a longer one is newer ("10" after
                    // "9"), and equal lengths compare as strings. If no local version exists, an
                    // update is always reported.
                    if (localVersion != null && (latestVersion.length() < localVersion.length()
                            || latestVersion.length() == localVersion.length() && latestVersion.compareTo(localVersion) <= 0)) {
                        // Example: local 0120 and latest 0119 have equal length and compare lower,
                        // so this reports latest; local 99 and latest 100 report an update.
                        callback.onLatestVersion();
                    } else {
                        callback.onUpdateAvailable(latestVersion);
                    }
                } catch (JSONException e) {
                    callback.onQueryFailed(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onQueryFailed(error);
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    public static void CheckDataUpdate(final DataUpdateQueryCallback callback, final Context context) {
        CheckDataUpdate(siteName, callback, context);
    }

    public interface DataUpdateCallback {
        public void onProgressUpdated(int progress);

        public void onFailed(Exception e);

        public void onCompleted();
    }

    /**
     * Update data of specified site asynchronously; if it is the current site, its data version
     * and databases are reloaded after the download
     */
    public static void UpdateData(final String targetSiteName, final DataUpdateCallback callback, final Context context) {
        if (baseUri == null) {
            callback.onFailed(new IllegalArgumentException("CMS not set"));
            return;
        }
        Resources res = context.getResources();
        // Rebuilt from the resource in the same way Configure builds Settings.Storage.dataPath, so
        // both name the same site folders.
        final String dataPath = context.getDir(res.getString(R.string.data_path),Context.MODE_PRIVATE).getAbsolutePath() + "/";
        final DataStorage dataStorage = new DataStorage(dataPath + targetSiteName);
        dataStorage.prepare();
        // Update download progress
        callback.onProgressUpdated(1);

        // Read latest data: From <cms>/generated_assets/$targetSiteName/offline_data/current_data.zip
        String dataUrl = "generated_assets/" + targetSiteName + "/offline_data/current_data.zip";
        String url = baseUri.resolve(dataUrl).toString();
        // Progress is reported only as 1 before the request and 50 when the download arrives,
        // followed by onCompleted. Every failure after prepare reverts the storage.
        DataDownloadRequest request = new DataDownloadRequest(url, new Response.Listener<ByteArrayInputStream>() {
            @Override
            public void onResponse(final ByteArrayInputStream inputStream) {
                handleResponse(inputStream);
            }

            public void handleResponse(ByteArrayInputStream inputStream) {
                callback.onProgressUpdated(50); // Download complete, about 50%
                try {
                    dataStorage.install(inputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    // onFailed runs before revert, so the callback sees the failed install still
                    // on disk.
                    callback.onFailed(e);
                    dataStorage.revert();
                    return;
                }
                // Reload if the updated site is the current one
                if (targetSiteName.equals(siteName)) {
                    try {
                        loadDatabases(context);
                    } catch (StreamCorruptedException e) {
                        callback.onFailed(e);
                        // When the new data fails validation, the install is reverted and the
                        // earlier data loaded again, which dataVersion keeps naming.
                        dataStorage.revert();
                        try {
                            loadDatabases(context);
                        } catch (StreamCorruptedException earlier) {
                            // If the earlier data also fails validation, the error is only
                            // printed; the caller has already received onFailed for the new data.
                            earlier.printStackTrace();
                        }
                        return;
                    }
                    // Reached only for the current site. Updating another site installs its files
                    // but reloads nothing and leaves dataVersion unchanged.
                    dataVersion = readCurrentDataVersion(context);
                }
                // Download is completed here
                callback.onCompleted();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFailed(error);
                dataStorage.revert();
            }
        });
        requestQueue.add(request);
    }

    public static void UpdateData(final DataUpdateCallback callback, final Context context) {
        UpdateData(siteName, callback, context);
    }

    public static void AttachSiteSwitchListener(SiteSwitchListener listener) {
        siteSwitchListeners.add(listener);
    }

    public static void DettachSiteSwitchListener(SiteSwitchListener listener) {
        siteSwitchListeners.remove(listener);
    }

    /**
     * A fixed string, independent of the data version of any site.
     */
    public static String GetLibraryVersion() {
        return "1.0.8.10";
    }
}
