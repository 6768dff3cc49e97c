package mtrec.lbsofflineclient.beacon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Keeps the RSSI samples of the last window (ms) per beacon; a beacon is expected to be heard once
 * per interval (ms).
 */
public class RssiAggregator {
    private final long window;
    private final long interval;
    /**
     * Each sample is {timestamp, rssi}, kept in insertion order.
     */
    private final Map<BeaconId, LinkedList<long[]>> samples = new HashMap<>();

    public RssiAggregator(long window, long interval) {
        this.window = window;
        this.interval = interval;
    }

    public void addSample(BeaconId id, int rssi, long timestamp) {
        if (!samples.containsKey(id)) {
            samples.put(id, new LinkedList<long[]>());
        }
        // Time order is not required, since aggregate tests every sample.
        samples.get(id).add(new long[]{timestamp, rssi});
    }

    /**
     * Forgets the samples older than now - window; gives, per beacon heard in the window, the
     * mean RSSI and the samples heard over the samples expected (window / interval).
     */
    public Map<BeaconId, BeaconStat> aggregate(long now) {
        Map<BeaconId, BeaconStat> stats = new HashMap<>();
        Iterator<Map.Entry<BeaconId, LinkedList<long[]>>> beacons = samples.entrySet().iterator();
        while (beacons.hasNext()) {
            Map.Entry<BeaconId, LinkedList<long[]>> beacon = beacons.next();
            // A sample timed exactly now - window is kept.
            beacon.getValue().removeIf(sample -> sample[0] < now - window);
            if (beacon.getValue().isEmpty()) {
                // A beacon with no samples left is dropped, so it is not reported.
                beacons.remove();
                continue;
            }
            double sum = 0;
            for (long[] sample : beacon.getValue()) {
                sum += sample[1];
            }
            int heard = beacon.getValue().size();
            // For example, window 2000 and interval 500 expect 4 samples, so 3 heard give 0.75.
            stats.put(beacon.getKey(), new BeaconStat(sum / heard, heard / ((double) window / interval)));
        }
        return stats;
    }
}
