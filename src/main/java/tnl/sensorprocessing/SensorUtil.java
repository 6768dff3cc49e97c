/*
 * Static helpers that pick sensors out of the device's full sensor list by position and map sensor
 * type constants to display or compact labels.
 */
package tnl.sensorprocessing;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

public class SensorUtil {
    // return an array of Sensor objects at the positions 'systemIds' in the system sensor list
    public static Sensor[] getSensorFromSystemIdList(SensorManager sensorManager, int[] systemIds) {
        // Slot j receives the sensor at position systemIds[j] of getSensorList(TYPE_ALL); an id
        // outside the list leaves its slot null, and a repeated id fills each of its slots.
        // Example: ids {2, 0} on a list [A, B, C] give [C, A].
        Sensor[] associatedSensors = new Sensor[systemIds.length];

        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        int sysId = 0; // sensor system ID starts from 0, ends at how many sensor is presented on this device
        for (Sensor sensor: sensorList) {
            // Every requested slot is compared at each list position, so the cost is the list size
            // times systemIds.length.
            for (int j = 0; j < systemIds.length; ++j)
                if (systemIds[j] == sysId) // find if the system 'sysId' on list of 'sensors' are to be select
                    associatedSensors[j] = sensor;
            ++sysId;
        }

        return associatedSensors;
    }

    /**
     * With humanReadableString true the label is a spaced phrase, sometimes with a parenthesised
     * note; with false it is a compact CamelCase token without spaces, for example "Barometer (Air
     * Pressure)" versus "Barometer". Some types give the same single word in both modes.
     */
    public static String getSensorTypeString(int sensorType, boolean humanReadableString) {
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                return "Accelerometer";
            case Sensor.TYPE_MAGNETIC_FIELD:
                return humanReadableString ? "Magnetic Field" : "MagneticField";
            case Sensor.TYPE_GYROSCOPE:
                return "Gyroscope";
            case Sensor.TYPE_LIGHT:
                return "Light";
            case Sensor.TYPE_PRESSURE:
                return humanReadableString ? "Barometer (Air Pressure)" : "Barometer";
            case Sensor.TYPE_PROXIMITY:
                return "Proximity";
            case Sensor.TYPE_GRAVITY:
                return "Gravity";
            case Sensor.TYPE_LINEAR_ACCELERATION:
                return humanReadableString ? "Linear Acceleration" : "LinearAcceleration";
            case Sensor.TYPE_ROTATION_VECTOR:
                return humanReadableString ? "Rotation Vector" : "RotationVector";
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                return humanReadableString ? "Relative Humidity" : "RelativeHumidity";
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                return "Temperature";
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                return humanReadableString ? "Magnetic Field (Uncalibrated)" : "MagneticFieldUncalibrated";
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                return humanReadableString ? "Game Rotation Vector" : "GameRotationVector";
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                return humanReadableString ? "Gyroscope (Uncalibrated)" : "GyroscopeUncalibrated";
            case Sensor.TYPE_SIGNIFICANT_MOTION:
                return humanReadableString ? "Significant Motion Detection" : "SignificantMotion";
            case Sensor.TYPE_STEP_DETECTOR:
                return humanReadableString ? "Step Detector" : "StepDetector";
            case Sensor.TYPE_STEP_COUNTER:
                return humanReadableString ? "Step Counter" : "StepCounter";
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                return humanReadableString ? "Geomagnetic Rotation Vector" : "GeomagneticRotationVector";
            case Sensor.TYPE_HEART_RATE:
                return humanReadableString ? "Heart Rate" : "HeartRate";
            case Sensor.TYPE_POSE_6DOF:
                return humanReadableString ? "Pose Sensor (with 6 Degree of Freedom)" : "Pose6DOF";
            case Sensor.TYPE_STATIONARY_DETECT:
                return humanReadableString ? "Stationary Detection" : "StationaryDetect";
            case Sensor.TYPE_MOTION_DETECT:
                return humanReadableString ? "Motion Detection" : "MotionDetection";
            case Sensor.TYPE_HEART_BEAT:
                return humanReadableString ? "Heart Beat" : "HeartBeat";
            case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
                return humanReadableString ? "Accelerometer (Uncalibrated)" : "AccelerometerUncalibrated";
            // Matches only the exact base value, so other device-specific types above it fall to
            // the default branch.
            case Sensor.TYPE_DEVICE_PRIVATE_BASE:
                return humanReadableString ? "Device Private Sensor" : "DevicePrivateBase";
            // Any type not listed above returns "Unknown" whatever the flag is.
            default:
                return "Unknown";
        }
    }
}
