/*
 * Holds one Wi-Fi access point reading and writes it as a single JSON object with fixed short
 * keys.
 */
package tnl.sensorprocessing;

import org.json.JSONObject;

import tnl.sensorprocessing.logging.Jsonable;

public class WifiApData implements Jsonable {
    public String macAddress;
    public int signalStrengthDbm; // -80dBm, -30dBm, etc
    public long detectedElapsedTimestamp; // in elapsed timestamp (since OS booted), with unit of ms
    public String apName;
    public int frequency;
    public String capabilities;

    public WifiApData() {}

    /**
     * Requires a non-null macAddress; "aa:bb:cc:00:11:22" becomes "AABBCC001122".
     */
    public void standardizeMacAddress() {
        macAddress = macAddress.replace(":", "").toUpperCase();
    }

    // output formats: {"mac":%s,"dbm":%d,"elap_ts":%d,"name":%s,"freq":%d,"capab":%s}
    @Override
    public String toJSONString() {
        // Strings pass through JSONObject.quote for quoting and escaping, while the numbers are
        // written bare.
        return String.format("{\"mac\":%s,\"dbm\":%d,\"elap_ts\":%d,\"name\":%s,\"freq\":%d,\"capab\":%s}",
                JSONObject.quote(macAddress), signalStrengthDbm, detectedElapsedTimestamp,
                JSONObject.quote(apName), frequency, JSONObject.quote(capabilities));
    }
}
