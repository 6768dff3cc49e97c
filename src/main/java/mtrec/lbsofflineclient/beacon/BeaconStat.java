package mtrec.lbsofflineclient.beacon;

/**
 * A beacon's signal over a window: its mean RSSI and the share of expected samples heard.
 */
public class BeaconStat {
    public double rssi;
    /**
     * Above 1 when a beacon is heard more often than once per interval.
     */
    public double score;

    public BeaconStat(double rssi, double score) {
        this.rssi = rssi;
        this.score = score;
    }
}
