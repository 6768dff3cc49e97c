/*
 * A checked exception that carries only a message.
 */
package tnl.sensorprocessing;

public class NullSensorException extends Exception {
    public NullSensorException(String message) {
        super(message);
    }
}
