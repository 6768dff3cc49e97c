/*
 * One iBeacon sighting: the major and minor numbers decoded from the advertisement, plus the
 * received signal strength.
 */
package tnl.sensorprocessing;

public class IBeaconData {
    public int major;
    public int minor;
    public int rssi;
}
