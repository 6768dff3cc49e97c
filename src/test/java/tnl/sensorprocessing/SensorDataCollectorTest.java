/*
 * Tests SensorDataCollector under Robolectric. A continuous accelerometer is registered as a
 * listener, and its events reach subscriber slot 0 as SensorData with a millisecond timestamp and
 * a copy of the values; pausing drops events and stop removes the listeners. A significant-motion
 * sensor is registered as a trigger. Its listener is fired by hand through reflection, and the
 * test checks the millisecond time and that a failed re-arm is reported only while the collector
 * is running.
 */
package tnl.sensorprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorDataCollectorTest {
    /**
     * Each entry holds the elapsed and wall-clock stamps of one delivery.
     */
    private final List<long[]> times = new ArrayList<>();
    private final List<SensorData> received = new ArrayList<>();
    private final DataSubscriber subscriber = (elapsed, timestamp, data) -> {
        times.add(new long[]{elapsed, timestamp});
        received.add((SensorData) data);
    };

    @Test
    public void continuousSensorEventsReachTheSubscriberUnlessPaused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorDataCollector collector = new SensorDataCollector(context, new Sensor[]{accelerometer});
        collector.addSubscriber(0, subscriber);
        assertTrue(collector.start());

        float[] values = {1f, 2f, 3f};
        // The event time of 5,000,000,000 ns is expected back as 5000, so the collector divides
        // nanoseconds by 1,000,000.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values)
                .setTimestamp(5_000_000_000L).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        // Changing the array after delivery must not change the received values, so the collector
        // must keep a copy.
        values[0] = 9f;
        assertEquals(1, received.size());
        assertEquals(5000, times.get(0)[0]);
        assertArrayEquals(new float[]{1f, 2f, 3f}, received.get(0).values, 0);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, received.get(0).accuracy);

        // While paused, the next event must not reach the subscriber, so the count stays at one.
        collector.pauseNotifySubscriber();
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        assertEquals(1, received.size());
        collector.stop();
        // stop must unregister every listener from the sensor manager.
        assertTrue(shadowOf(manager).getListeners().isEmpty());
        // the step detector is not one-shot: it registers as a listener, not as a trigger
        Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        assertTrue(new SensorDataCollector(context, new Sensor[]{steps}).start());
    }

    @Test
    public void triggerSensorIsReArmedWhileRunningAndTimedInMilliseconds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION);
        SensorDataCollector collector = new SensorDataCollector(context, new Sensor[]{motion});
        collector.addSubscriber(0, subscriber);
        final List<Integer> corrupted = new ArrayList<>();
        // Records only the sensor index of each report; the flag is ignored.
        collector.setOnCorruptedSensorListener((index, isCorrupted) -> corrupted.add(index));
        collector.start();
        // The listeners are private, so the test reads the sensorListeners array by reflection.
        // Slot 0 belongs to the first sensor given and must hold a TriggerEventListener.
        Field field = SensorDataCollector.class.getDeclaredField("sensorListeners");
        field.setAccessible(true);
        TriggerEventListener listener = (TriggerEventListener) ((Object[]) field.get(collector))[0];
        // TriggerEvent has no public constructor; the int argument is the length of its values
        // array.
        TriggerEvent event = ReflectionHelpers.callConstructor(TriggerEvent.class, ReflectionHelpers.ClassParameter.from(int.class, 1));
        event.sensor = motion;
        event.timestamp = 7_000_000_000L;
        event.values[0] = 1f;
        listener.onTrigger(event);
        // The trigger time of 7,000,000,000 ns must arrive as 7000 ms.
        assertEquals(7000, times.get(0)[0]);
        // Robolectric's sensor service refuses trigger requests, so the re-arm is reported failed
        assertEquals(List.of(0), corrupted);
        collector.stop();
        listener.onTrigger(event);
        // A trigger arriving after stop must not try to re-arm, so no second report is added.
        assertEquals(List.of(0), corrupted);
    }
}
