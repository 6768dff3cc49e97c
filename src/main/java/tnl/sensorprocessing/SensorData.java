/*
 * One sensor reading, holding its accuracy and values, that can write itself as compact JSON.
 */
package tnl.sensorprocessing;

import java.util.Arrays;

import tnl.sensorprocessing.logging.Jsonable;

public class SensorData implements Jsonable {
    public int accuracy;
    public float[] values;

    // output format: {"acc":%d,"val":[...]}
    @Override
    public String toJSONString() {
        // Removing spaces turns Arrays.toString output such as "[1.0, 2.0]" into "[1.0,2.0]"; a
        // null array is written as null.
        return String.format("{\"acc\":%d,\"val\":%s}", accuracy, Arrays.toString(values).replace(" ", ""));
    }
}
