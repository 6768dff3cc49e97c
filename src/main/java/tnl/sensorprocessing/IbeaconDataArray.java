/*
 * Wraps the beacons from one scan callback so they are published as a single item.
 */
package tnl.sensorprocessing;

public class IbeaconDataArray {
    public IBeaconData[] data;
}
