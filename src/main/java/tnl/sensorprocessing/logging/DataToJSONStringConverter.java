/*
 * Turns arbitrary data objects into JSON text, signalling unsupported input with
 * IllegalArgumentException.
 */
package tnl.sensorprocessing.logging;

public interface DataToJSONStringConverter {
	public String toJSONString(Object data) throws IllegalArgumentException;
}
