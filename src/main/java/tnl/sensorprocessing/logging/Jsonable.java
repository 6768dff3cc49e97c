/*
 * Lets a data object render itself as a JSON string.
 */
package tnl.sensorprocessing.logging;

public interface Jsonable {
	public String toJSONString();
}
