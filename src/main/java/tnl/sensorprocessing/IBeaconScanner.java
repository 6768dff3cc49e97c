/*
 * Runs an Android BLE scan and filters each single result or batch. It keeps only advertisements
 * whose Apple manufacturer data starts with the iBeacon prefix, decodes their major and minor, and
 * takes their RSSI. The beacons from one callback are published as one IbeaconDataArray, stamped
 * with the elapsed-realtime clock, through DataPublisher. start and stop share the scanner field,
 * and stop clears it, so start must be called again to resume scanning.
 */
package tnl.sensorprocessing;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans BLE advertisements while started and publishes each batch of iBeacons as an
 * IbeaconDataArray; other advertisements are skipped.
 */
public class IBeaconScanner extends DataPublisher {
    /**
     * The Bluetooth SIG company identifier; getManufacturerSpecificData returns the payload stored
     * under it, without the two id bytes.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;

    private final BluetoothManager bluetoothManager;
    private BluetoothLeScanner scanner;
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            publish(Collections.singletonList(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            publish(results);
        }
    };

    public IBeaconScanner(Context context) {
        bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public void start() {
        // getBluetoothLeScanner returns null while Bluetooth is off; start then scans nothing and
        // nothing is published.
        scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(callback);
        }
    }

    public void stop() {
        if (scanner != null) {
            scanner.stopScan(callback);
            scanner = null;
        }
    }

    private void publish(List<ScanResult> results) {
        List<IBeaconData> beacons = new ArrayList<>();
        for (ScanResult result : results) {
            ScanRecord record = result.getScanRecord();
            // iBeacon: 0x02 0x15, 16-byte UUID, 2-byte major, 2-byte minor, tx power
            byte[] bytes = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
            // All 23 bytes up to and including tx power are required, though tx power at index 22
            // is never read.
            if (bytes == null || bytes.length < 23 || bytes[0] != 0x02 || bytes[1] != 0x15) {
                continue;
            }
            IBeaconData beacon = new IBeaconData();
            // Big-endian, with & 0xFF to undo sign extension: bytes 0x27 and 0x11 give 10001.
            beacon.major = ((bytes[18] & 0xFF) << 8) | (bytes[19] & 0xFF);
            beacon.minor = ((bytes[20] & 0xFF) << 8) | (bytes[21] & 0xFF);
            beacon.rssi = result.getRssi();
            beacons.add(beacon);
        }
        // A batch without any iBeacon publishes nothing, so subscribers never receive an empty
        // array.
        if (beacons.isEmpty()) {
            return;
        }
        IbeaconDataArray array = new IbeaconDataArray();
        array.data = beacons.toArray(new IBeaconData[0]);
        notifySubscriber(SystemClock.elapsedRealtime(), array);
    }
}
