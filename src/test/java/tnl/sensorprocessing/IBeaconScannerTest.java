/*
 * Runs IBeaconScanner under Robolectric with a shadow Bluetooth adapter switched on, and feeds its
 * scan callback by hand with built advertisements. It checks that only the Apple iBeacon
 * advertisement is published, with major, minor and RSSI decoded, and that stop unregisters the
 * callback.
 */
package tnl.sensorprocessing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IBeaconScannerTest {

    /** An advertisement with one manufacturer-specific record of the given company. */
    private static ScanResult advertisement(BluetoothAdapter adapter, int company, int major, int minor, int rssi) {
        // Raw advertising bytes: one AD structure of length 26 and type 0xFF (manufacturer data),
        // then the company id in little-endian order, then the iBeacon payload. The UUID bytes are
        // left at zero.
        byte[] bytes = new byte[27];
        bytes[0] = 26;
        bytes[1] = (byte) 0xFF;
        bytes[2] = (byte) company;
        bytes[3] = (byte) (company >> 8);
        bytes[4] = 0x02;
        bytes[5] = 0x15;
        bytes[22] = (byte) (major >> 8);
        bytes[23] = (byte) major;
        bytes[24] = (byte) (minor >> 8);
        bytes[25] = (byte) minor;
        // The last byte fills the tx power slot, so the payload after the company id reaches the
        // 23 bytes the scanner requires.
        bytes[26] = (byte) 0xC5;
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(bytes), rssi, 0);
    }

    @Test
    public void iBeaconsArePublishedAndOtherAdvertisementsSkipped() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter must be on, or getBluetoothLeScanner returns null and start registers
        // nothing.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        final List<IbeaconDataArray> published = new ArrayList<>();
        IBeaconScanner scanner = new IBeaconScanner(context);
        scanner.addSubscriber((elapsed, timestamp, data) -> published.add((IbeaconDataArray) data));
        scanner.start();

        // The only registered callback is the one that start passed to the scanner.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A batch holding one iBeacon and one advertisement of another company must publish one
        // array holding just the iBeacon. A minor of 258 checks both minor bytes (0x01 and 0x02).
        callback.onBatchScanResults(List.of(advertisement(adapter, 0x004C, 10001, 258, -67),
                advertisement(adapter, 0x0006, 1, 2, -50)));
        // A single result that is not an iBeacon must publish nothing, so the count stays at one.
        callback.onScanResult(0, advertisement(adapter, 0x0006, 1, 2, -50));

        assertEquals(1, published.size());
        assertEquals(1, published.get(0).data.length);
        assertEquals(10001, published.get(0).data[0].major);
        assertEquals(258, published.get(0).data[0].minor);
        assertEquals(-67, published.get(0).data[0].rssi);
        scanner.stop();
        // After stop, no scan callback may remain registered with the shadow scanner.
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
