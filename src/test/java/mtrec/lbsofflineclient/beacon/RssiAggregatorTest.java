/*
 * Checks that RssiAggregator leaves out samples that are older than its window when it aggregates,
 * and drops beacons that have no samples left.
 */
package mtrec.lbsofflineclient.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class RssiAggregatorTest {

    @Test
    public void samplesOlderThanTheWindowLeaveTheMean() {
        RssiAggregator aggregator = new RssiAggregator(3000, 600);
        BeaconId beacon = new BeaconId(10001, 1), gone = new BeaconId(10001, 2);
        aggregator.addSample(beacon, -90, 0);
        aggregator.addSample(gone, -70, 100);
        aggregator.addSample(beacon, -50, 2500);
        // A fresh BeaconId with the same numbers must count as the same beacon, so BeaconId has to
        // compare by value.
        aggregator.addSample(new BeaconId(10001, 1), -60, 3000);

        // Aggregating at 3500 keeps the samples at 2500 and 3000 and drops those at 0 and 100. The
        // mean of -50 and -60 is -55, and the beacon seen only at 100 disappears.
        Map<BeaconId, BeaconStat> stats = aggregator.aggregate(3500);
        assertEquals(-55, stats.get(beacon).rssi, 1e-9);
        assertEquals(2 / 5.0, stats.get(beacon).score, 1e-9);
        assertTrue(!stats.containsKey(gone));
    }
}
