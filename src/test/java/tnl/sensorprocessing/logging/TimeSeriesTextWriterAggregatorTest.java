/*
 * Verifies that TimeSeriesTextWriterAggregator has one subscriber per file and writes each datum
 * as a tab-separated line of elapsed time, timestamp and a JSON rendering of the data. It also
 * checks that close writes out queued lines before its callback runs.
 */
package tnl.sensorprocessing.logging;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tnl.sensorprocessing.WifiApData;
import tnl.sensorprocessing.WifiApDataArray;

public class TimeSeriesTextWriterAggregatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void linesAreWrittenPerFileAndCloseDrainsTheQueues() throws Exception {
        File first = folder.newFile(), second = folder.newFile();
        TimeSeriesTextWriterAggregator aggregator = new TimeSeriesTextWriterAggregator(new File[]{first, second}, false);
        WifiApDataArray scan = new WifiApDataArray();
        scan.data = new WifiApData[]{new WifiApData()};
        scan.data[0].macAddress = "AABB";
        scan.data[0].signalStrengthDbm = -50;
        for (int i = 0; i < 50; i++) {
            aggregator.getSubscriberForFile(0).onNewData(i, 1000 + i, "say \"" + i + "\"");
        }
        aggregator.getSubscriberForFile(1).onNewData(7, 8, scan);
        final CountDownLatch closed = new CountDownLatch(1);
        // close takes a completion callback; the latch waits up to 5 s for it, so the files are
        // complete before they are read.
        aggregator.close(closed::countDown);
        closed.await(5, TimeUnit.SECONDS);
        // Sent after close, this must not reach the file, so exactly 50 lines are expected.
        aggregator.getSubscriberForFile(0).onNewData(99, 99, "late");

        List<String> lines = Files.readAllLines(first.toPath());
        assertEquals(50, lines.size());
        // For i = 49 the line is 49, a tab, 1049, a tab, then the text as a JSON string with its
        // inner quotes backslash-escaped.
        assertEquals("49\t1049\t\"say \\\"49\\\"\"", lines.get(49));
        // Unset WifiApData fields are still written, as 0 or empty strings, under the short keys
        // shown.
        assertEquals(List.of("7\t8\t[{\"mac\":\"AABB\",\"dbm\":-50,\"elap_ts\":0,\"name\":\"\",\"freq\":0,\"capab\":\"\"}]"),
                Files.readAllLines(second.toPath()));
    }
}
