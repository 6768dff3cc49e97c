/*
 * Picks a positioning engine class by name, creates it through reflection and caches it. A name
 * set in EngineType takes precedence, then Settings.config.engineType prefixed with this package,
 * and otherwise JaMapEngine. The class must have a public static Create(Context, Map) method, and
 * its own singleton is returned. In foreground-service mode the engine is wrapped in
 * EngineServiceWrapper.
 */
package velledor.lbs.sdk.core;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import mtrec.lbsofflineclient.data.Settings;

public class MapEngineFactory {

    /**
     * Modes are bit flags, and only bit 0 is tested.
     */
    public final static int MODE_NORMAL             = 0b00;
    public final static int MODE_FOREGROUND_SERVICE = 0b01;

    private static String EngineType = "";
    /**
     * Options shared with every engine's Create; in foreground mode it also carries the backend
     * engine to the wrapper.
     */
    private static Map<String, Object> EngineOptions = new HashMap<>();

    private static MapEngine Instance = null;

    public static MapEngine Create(Context context) {
        return Create(context, MODE_NORMAL);
    }

    public static MapEngine Create(Context context, int mode) {
        String engineType;
        if (EngineType != null && !EngineType.isEmpty()) {
            engineType = EngineType;
        } else if (Settings.config.engineType != null && !Settings.config.engineType.isEmpty()) {
            engineType = "velledor.lbs.sdk.core." + Settings.config.engineType;
        } else {
            engineType = "velledor.lbs.sdk.core.JaMapEngine";
        }

        try {
            Class<?> type = Class.forName(engineType);
            // A cached wrapper's class never equals the engine class, so every foreground call
            // runs both Create methods again; each returns its existing singleton.
            if (Instance == null || Instance.getClass() != type) {
                Method create = type.getMethod("Create", Context.class, Map.class);
                MapEngine engine = (MapEngine) create.invoke(null, context, EngineOptions);

                // A mode that is non-zero with bit 0 clear, such as 2, leaves Instance unchanged
                // and returns the previous value.
                if (mode == MODE_NORMAL) {
                    Instance = engine;
                } else if ((mode & MODE_FOREGROUND_SERVICE) > 0) {
                    EngineOptions.put("EngineServiceWrapper.backendEngine", engine);
                    Instance = EngineServiceWrapper.Create(context, EngineOptions);
                }
                return Instance;
            }
            return Instance;
        } catch (ClassNotFoundException e) {
            Log.e("MapEngineFactory", "Engine not found: " + engineType);
        } catch (NoSuchMethodException e) {
            Log.e("MapEngineFactory", "Not a valid engine: " + engineType);
        } catch (IllegalAccessException e) {
            Log.e("MapEngineFactory", "Illegal access to: " + engineType);
        } catch (InvocationTargetException e) {
            Log.e("MapEngineFactory", "Engine invocation failed: " + engineType, e.getTargetException());
        }
        return Instance;
    }



}
