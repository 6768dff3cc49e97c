package mtrec.lbsofflineclient.CalculationEngine.core;

import java.util.List;
import java.util.Map;

import mtrec.lbsofflineclient.data.LocationPoint;

/**
 * Told of each scan's result: the candidates per area, the selected area's candidates, the
 * location (empty when none) and the speed in map units per second.
 */
public interface ResultListener {
    /**
     * select_map holds only the chosen area's entry from possible_location. Both maps are empty
     * when locand is empty.
     */
    void onGotResult(Map<String, List<LocationPoint>> possible_location, Map<String, List<LocationPoint>> select_map, LocationPoint locand, double speed);
}
