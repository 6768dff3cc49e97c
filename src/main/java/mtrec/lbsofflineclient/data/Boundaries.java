package mtrec.lbsofflineclient.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Obstacle and curb rings per area of the current site.
 */
public class Boundaries {
    /**
     * Replaced as a whole by MapDatabase.setUp, so a map held from before keeps the previous
     * site's rings.
     */
    public static Map<String, List<List<MapPoint>>> obstacles = new HashMap<>();
    public static Map<String, List<List<MapPoint>>> curbs = new HashMap<>();
}
