package tnl.sensorprocessing;

/**
 * Receives published data with its elapsed timestamp (ms since boot) and wall-clock time (ms).
 */
public interface DataSubscriber {
    /**
     * The type of data depends on the publisher, such as IbeaconDataArray or SensorData.
     */
    void onNewData(long elapsedTimestamp, long timestamp, Object data);
}
