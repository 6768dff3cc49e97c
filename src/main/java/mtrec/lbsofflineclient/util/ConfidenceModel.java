package mtrec.lbsofflineclient.util;

/**
 * Calibrates a classifier's confidence: never below the lowest value given.
 */
public class ConfidenceModel {
    private final double lowest;

    public ConfidenceModel(double lowest) {
        this.lowest = lowest;
    }

    public double calibrate(double confidence) {
        // Only raises values: 0.2 with lowest 0.3 gives 0.3, while 0.8 stays 0.8.
        return Math.max(confidence, lowest);
    }
}
