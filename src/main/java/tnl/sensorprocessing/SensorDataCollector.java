/*
 * Registers a fixed set of Android sensors and fans each event out to a per-sensor DataPublisher,
 * with index i in every parallel array referring to sensors[i]. start() registers each sensor,
 * using requestTriggerSensor for one-shot types and registerListener otherwise, and records each
 * success in registered[]; stop() undoes this. Each MySensorListener copies the event values into
 * a SensorData, converts the timestamp to ms and passes it to onNewSensorData, which drops it
 * while notifications are paused. Sensors that failed to register can be listed with
 * getCorruptedSensorIndices and retried while running, and trigger sensors are re-armed after each
 * event.
 */
package tnl.sensorprocessing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SensorDataCollector {
    public static final String TAG = "SensorDataCollector";

    /**
     * Passed to registerListener as the sampling period unless setSamplingPeriod overrides it;
     * trigger sensors are armed without any period.
     */
    public static final int DEFAULT_SAMPLING_PERIOD = SensorManager.SENSOR_DELAY_FASTEST;
    /**
     * Sensors of these (one-shot) types fire once per requestTriggerSensor call, so they take the
     * trigger path and are re-armed after every event. The step detector is not one-shot and is
     * registered as a listener.
     */
    public static final List<Integer> TRIGGER_SENSOR_TYPES = Collections.unmodifiableList(Arrays.asList(
            Sensor.TYPE_SIGNIFICANT_MOTION
    ));

    /**
     * Called with the sensor index and true when a trigger sensor fails to re-arm after firing.
     */
    public interface CorruptedSensorListener {
        void onCorrupt(int sensorIndex, boolean corrupted);
    }

    private SensorManager sensorManager;

    private Sensor[] sensors;
    /**
     * Per-sensor sampling period, either microseconds or a SENSOR_DELAY constant, read each time
     * that sensor is registered.
     */
    private int[] sampPeriod;

    private DataPublisher[] publishers;
    /**
     * registered[i] is true while sensors[i] is registered or armed; false means not started,
     * stopped or failed.
     */
    private boolean[] registered;
    private MySensorListener[] sensorListeners;

    private CorruptedSensorListener corruptedSensorListener = null;

    private boolean running = false;
    /**
     * While true, incoming events are discarded without unregistering any sensor.
     */
    private boolean pauseNotify = false;

    /**
     * Copies the caller's array, so later changes to it do not affect this collector. A null array
     * gives an empty collector; a null element throws before any per-sensor state is built. Every
     * sensor starts with the fastest period, an empty publisher and its own listener.
     */
    public SensorDataCollector(Context context, Sensor[] sensors) throws NullSensorException {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

        if (sensors == null) {
            this.sensors = new Sensor[0];
        } else {
            this.sensors = new Sensor[sensors.length];
            for (int i = 0; i < sensors.length; ++i) {
                if (sensors[i] == null)
                    throw new NullSensorException("sensors[] contains a null object");
                this.sensors[i] = sensors[i];
            }
        }

        sampPeriod = new int[this.sensors.length];
        publishers = new DataPublisher[this.sensors.length];
        registered = new boolean[this.sensors.length];
        sensorListeners = new MySensorListener[this.sensors.length];

        for (int i = 0; i < this.sensors.length; ++i) {
            sampPeriod[i] = DEFAULT_SAMPLING_PERIOD;
            registered[i] = false;
            sensorListeners[i] = new MySensorListener(i);
            publishers[i] = new DataPublisher();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean start() {
        if (running) return false; // 已經是running狀態時, 不做任何事

        running = true;
        pauseNotify = false;
        // Cleared if any sensor fails; an empty sensor list returns true. An already running
        // collector also returns false, so false alone does not mean a sensor failed.
        boolean noCorruptedSensor = true;

        for (int i = 0; i < sensors.length; ++i) {
            registerSensor(i);
            if (!registered[i])
                noCorruptedSensor = false;
        }

        return noCorruptedSensor;
    }

    public void stop() {
        if (!running) return;

        // Cleared before unregistering so a trigger callback arriving now does not re-arm its
        // sensor.
        running = false;

        for (int i = 0; i < sensors.length; ++i)
            if (registered[i])
                unregisterSensor(i);
    }

    public void pauseNotifySubscriber() {
        pauseNotify = true;
    }

    public void unpauseNotifySubscriber() {
        pauseNotify = false;
    }

    public void setOnCorruptedSensorListener(CorruptedSensorListener listener) {
        corruptedSensorListener = listener;
    }

    public Sensor getSensor(int sensorIndex) throws IndexOutOfBoundsException {
        checkSensorIndex(sensors, sensorIndex);
        return sensors[sensorIndex];
    }

    public void setSamplingPeriod(int sensorIndex, int samplingPeriodUs) throws IndexOutOfBoundsException {
        checkSensorIndex(sensors, sensorIndex);
        // Takes effect the next time this sensor is registered by start or a retry; a sensor
        // already registered keeps its old rate.
        sampPeriod[sensorIndex] = samplingPeriodUs;
    }

    public int getSamplingPeriod(int sensorIndex) throws IndexOutOfBoundsException {
        checkSensorIndex(sensors, sensorIndex);
        return sampPeriod[sensorIndex];
    }

    public void addSubscriber(int sensorIndex, DataSubscriber subscriber) throws IndexOutOfBoundsException {
        checkSensorIndex(sensors, sensorIndex);
        publishers[sensorIndex].addSubscriber(subscriber);
    }

    public void removeSubscriber(int sensorIndex, DataSubscriber subscriber) throws IndexOutOfBoundsException {
        checkSensorIndex(sensors, sensorIndex);
        publishers[sensorIndex].removeSubscriber(subscriber);
    }

    public void clearSubscriberForSensor(int sensorIndex) {
        checkSensorIndex(sensors, sensorIndex);
        publishers[sensorIndex].clearAllSubscribers();
    }

    public void clearAllSubscribers() {
        for (int i = 0; i < sensors.length; ++i)
            publishers[i].clearAllSubscribers();
    }

    // return an array of indices of the sensors that failed to register
    public int[] getCorruptedSensorIndices() {
        // nothing is registered while the collector is not running
        if (!running) return new int[0];

        // calculate how many sensors are not registered
        int countCorrupted = 0;
        // With registered {true, false, true, false} this counts 2, and the loop below yields [1,
        // 3].
        for (boolean b: registered) countCorrupted += b ? 0 : 1;

        int[] corruptedIndices = new int[countCorrupted];

        // collect the indices of the corrupted, un-registered sensors
        for (int i = 0, idx = 0; i < registered.length; ++i) {
            if (!registered[i]) corruptedIndices[idx++] = i;
        }

        return corruptedIndices;
    }

    public boolean retrySensor(int sensorIndex) throws IndexOutOfBoundsException {
        checkSensorIndex(sensors, sensorIndex);

        // Registration only happens while running, so a stopped collector reports failure without
        // trying.
        if (!running) return false;
        if (registered[sensorIndex]) return true;

        registerSensor(sensorIndex);

        return registered[sensorIndex];
    }

    public boolean retryAllSensors() {
        if (!running) return false;

        boolean allSuccess = true;

        // Only sensors not yet registered are retried, so working ones are not registered twice;
        // the result is true when none remain failed.
        for (int i = 0; i < sensors.length; ++i)
            if (!registered[i]) {
                registerSensor(i);
                if (!registered[i]) allSuccess = false;
            }

        return allSuccess;
    }

    /**
     *  check for valid array index
     * @throws IndexOutOfBoundsException if {@code 0 <= index < Array.getLength(array)} is not true
     * @param array the array containing the index to check, non-null
     * @param index the index
     */
    private void checkSensorIndex(Object array, int index) throws IndexOutOfBoundsException {
        if (index < 0 || index >= Array.getLength(array))
            throw new IndexOutOfBoundsException("Invalid sensorIndex");
    }

    /**
     *  register sensor (internal use only. assume sensorIndex is valid and sensor not NULL)
     * @param sensorIndex
     */
    private void registerSensor(int sensorIndex) {
        // Reset first so the flag holds only this attempt's result from the framework.
        registered[sensorIndex] = false;

        // One-shot types are armed with no sampling period; all other types are registered at
        // sampPeriod.
        if (isTriggerSensor(sensors[sensorIndex]))
            registered[sensorIndex] = sensorManager.requestTriggerSensor(sensorListeners[sensorIndex], sensors[sensorIndex]);
        else
            registered[sensorIndex] = sensorManager.registerListener(sensorListeners[sensorIndex], sensors[sensorIndex],
                                        sampPeriod[sensorIndex]);
    }

    /**
     *  unregister sensor (internal use only. assume sensorIndex is valid and sensor not NULL)
     * @param sensorIndex
     */
    private void unregisterSensor(int sensorIndex) {
        if (isTriggerSensor(sensors[sensorIndex])) {
            sensorManager.cancelTriggerSensor(sensorListeners[sensorIndex], sensors[sensorIndex]);
        } else {
            sensorManager.unregisterListener(sensorListeners[sensorIndex], sensors[sensorIndex]);
        }
        registered[sensorIndex] = false;
    }

    private void onNewSensorData(int sensorIndex, long elapsedTimestamp, SensorData value) {
        // Paused events are dropped, not buffered, so nothing is replayed on unpause.
        if (pauseNotify) return;
        publishers[sensorIndex].notifySubscriber(elapsedTimestamp, value);
    }

    private boolean isTriggerSensor(Sensor sensor) {
        // The type is boxed to an Integer and looked up in TRIGGER_SENSOR_TYPES.
        return TRIGGER_SENSOR_TYPES.indexOf(sensor.getType()) != -1;
    }

    // inner class to implement SensorEventListener
    private class MySensorListener extends TriggerEventListener implements SensorEventListener {
        /**
         * Position of this listener's sensor in sensors[], used to route events to the matching
         * publisher and registered[] entry.
         */
        private int index;
        public MySensorListener(int index) {
            this.index = index;
        }
        @Override
        public void onSensorChanged(SensorEvent ev) {
            // Values are copied because the framework may reuse the SensorEvent after the callback
            // returns; the timestamp below is divided by 1,000,000, so 5,000,000,123 ns becomes
            // 5,000 ms.
            SensorData data = new SensorData();
            data.accuracy = ev.accuracy;

            data.values = new float[ev.values.length];
            System.arraycopy(ev.values, 0, data.values, 0, ev.values.length);

            // convert ev.timestamp from uptime (ns unit) to uptime (ms unit)
            onNewSensorData(index, ev.timestamp / 1000000, data);
        }
        /**
         * Accuracy changes are not forwarded; each SensorData carries the accuracy of its own
         * event instead.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        @Override
        public void onTrigger(TriggerEvent ev) {
            SensorData data = new SensorData();
            // Trigger events carry no accuracy, so -1 marks data from the trigger path.
            data.accuracy = -1;

            data.values = new float[ev.values.length];
            System.arraycopy(ev.values, 0, data.values, 0, ev.values.length);

            // convert ev.timestamp from uptime (ns unit) to uptime (ms unit)
            onNewSensorData(index, ev.timestamp / 1000000, data);

            // re-activate if the collector's task is set to running
            if (running) {
                // One-shot sensors disarm after firing, so each event must request the next one; a
                // failed request is stored and reported, which is the collector's only call to the
                // corrupted-sensor listener.
                registered[index] = sensorManager.requestTriggerSensor(this, sensors[index]);
                if (corruptedSensorListener != null && !registered[index]) {
                    corruptedSensorListener.onCorrupt(index, true);
                }
            }
        }
    }
}
