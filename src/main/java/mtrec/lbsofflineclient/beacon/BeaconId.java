/*
 * Identifies a beacon by its major and minor numbers, usable as a hash key.
 */
package mtrec.lbsofflineclient.beacon;

/**
 * An iBeacon's major and minor; equal when both are.
 */
public class BeaconId {
    public final int major;
    public final int minor;

    public BeaconId(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BeaconId && ((BeaconId) o).major == major && ((BeaconId) o).minor == minor;
    }

    @Override
    public int hashCode() {
        // Hash agrees with equals: equal pairs give equal hashes.
        return 31 * major + minor;
    }
}
