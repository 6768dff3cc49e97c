/*
 * Turns a stream of iBeacon scans into a user position and current POI, and notifies registered
 * listeners when either changes. The scanner delivers batches to onNewData, which feeds an
 * RssiAggregator. Roughly once per second, onNewData narrows the aggregated stats to one area with
 * filterByFloor and runs every classifier on them. The most confident Classification goes into a
 * three-entry history, and position and POI change only when the winner's POI repeats within that
 * history. BeaconRepo holds data loaded from a per-site SQLite file and the POI repository, and
 * the floor filter and all classifiers share it. initialize must run before start, and start
 * before processing, because initialize loads the repo and start creates the history.
 */
package velledor.lbs.sdk.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mtrec.lbsofflineclient.beacon.BeaconId;
import mtrec.lbsofflineclient.beacon.BeaconStat;
import mtrec.lbsofflineclient.beacon.RssiAggregator;
import mtrec.lbsofflineclient.data.Settings;
import mtrec.lbsofflineclient.data.SiteData;
import mtrec.lbsofflineclient.util.ConfidenceModel;
import mtrec.lbsofflineclient.util.GeometryUtils;
import mtrec.lbsofflineclient.util.Point;

import tnl.sensorprocessing.DataSubscriber;
import tnl.sensorprocessing.IBeaconData;
import tnl.sensorprocessing.IBeaconScanner;
import tnl.sensorprocessing.IbeaconDataArray;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;
import velledor.lbs.sdk.datastore.ReadOnlyRepository;
import velledor.lbs.sdk.ui.LocaleText;

/**
 * One instance is kept in a static field and returned by Create. It receives scan batches as a
 * DataSubscriber and exposes the lifecycle and listener API as a MapEngine.
 */
public class IBeaconClassifierEngine implements DataSubscriber, MapEngine {

    private static String logTag = "IBeaconClassifierEngine";

    // instance
    private static IBeaconClassifierEngine instance;

    // status
    private boolean active;
    /**
     * Set once initialize has loaded the repo and classifiers, so later initialize calls do
     * nothing.
     */
    private boolean initialized;

    // position
    private Location userLocation;
    /**
     * Last POI sent to PoiChangeCallback listeners. New results are compared against it by
     * reference.
     */
    private Poi userPoi;

    // components
    private IBeaconScanner scanner;
    /**
     * Run in list order on every processing cycle. At equal confidence the earlier classifier
     * wins, because onNewData replaces the current best only on a strictly higher value.
     */
    private List<Classifier> classifiers;
    /**
     * Shared with every classifier and with filterByFloor. It stays empty until initialize calls
     * load.
     */
    private BeaconRepo beaconRepo;
    private RssiAggregator rssiAggregator;
    /**
     * Optional hook taken from the "Inspector" option. When it is null, per-classifier results are
     * not collected.
     */
    private Inspector inspector;

    // callbacks
    private List<EngineStatusCallback> engineCallbacks = new LinkedList<>();
    /**
     * Listeners are kept for the engine's lifetime. Adding the same listener twice makes it fire
     * twice.
     */
    private List<LocationUpdateCallback> locationCallbacks = new LinkedList<>();
    private List<PoiChangeCallback> poiCallbacks = new LinkedList<>();

    // flag to ensure data processing only happens every second
    private long lastScanTime;
    /**
     * Winning classifications of the last three processing cycles, oldest first. Only start
     * creates this list, so the processing path in onNewData needs start to have run.
     */
    private List<Classification> history;

    /**
     * Builds the instance lazily. Once it exists, later calls return it and ignore their context
     * and options. options must be non-null, because the constructor queries it.
     */
    public static MapEngine Create(Context context, Map<String, Object> options) {
        if (instance == null) {
            instance = new IBeaconClassifierEngine(context, options);
        }

        return instance;
    }

    /**
     * The repo is created before the classifiers because each classifier keeps a reference to it.
     */
    private IBeaconClassifierEngine(Context context, Map<String, Object> options) {
        this.scanner = new IBeaconScanner(context);
        this.beaconRepo = new BeaconRepo();
        this.lastScanTime = 0;
        this.inspector = null;

        this.classifiers = new LinkedList<>();
        // The concrete tie-break order at equal confidence: CorridorClassifierV2 first, then
        // RoomClassifierV2, then DangerClassifier.
        this.classifiers.add(new CorridorClassifierV2(this.beaconRepo));
        this.classifiers.add(new RoomClassifierV2(this.beaconRepo));
        this.classifiers.add(new DangerClassifier(this.beaconRepo));

        // The value is cast without a check, so whatever is stored under "Inspector" must
        // implement Inspector.
        if (options.containsKey("Inspector")) {
            this.inspector = (Inspector) options.get("Inspector");
        }

        this.userLocation = null;
        this.userPoi = null;

        this.initialized = false;
    }

    @Override
    public void initialize() throws StreamCorruptedException, SecurityException {
        if (!this.initialized) {
            this.scanner.addSubscriber(this);
            this.active = false;
            this.rssiAggregator = new RssiAggregator(3000,  600);

            this.beaconRepo.load();

            for (Classifier c : classifiers) {
                c.initialize();
            }

            this.initialized = true;
        }
    }

    @Override
    public void start() {
        this.scanner.start();
        this.active = true;
        this.userLocation = null;
        this.userPoi = null;
        this.history = new LinkedList<>();

        for (EngineStatusCallback cb : this.engineCallbacks) {
            cb.onEngineStarted();
        }
    }

    @Override
    public void stop() {
        this.scanner.stop();
        this.active = false;

        for (EngineStatusCallback cb : this.engineCallbacks) {
            cb.onEngineStopped();
        }
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public void attachEngineStatusCallback(EngineStatusCallback callback) {
        this.engineCallbacks.add(callback);

        if (this.active) {
            callback.onEngineStarted();
        }
    }

    @Override
    public void attachLocationUpdateCallback(LocationUpdateCallback callback) {
        this.locationCallbacks.add(callback);
    }

    @Override
    public void attachPoiChangeCallback(PoiChangeCallback callback) {
        this.poiCallbacks.add(callback);
    }

    @Override
    public Location getUserLocation() {
        return this.userLocation;
    }

    @Override
    public Poi getUserPoi() {
        return this.userPoi;
    }

    @Override
    public void onNewData(long timestamp, long seq, Object o) {
        // aggregate data
        IbeaconDataArray bdaArray = (IbeaconDataArray) o;

        for (IBeaconData beaconData : bdaArray.data) {
            // Only beacons with major 10001 are sampled. All other beacons in the batch are
            // ignored.
            if (beaconData.major == 10001) {
                Log.i(logTag, "Found: " + beaconData.major + "-" + beaconData.minor + ", rssi=" + beaconData.rssi + " @ " + timestamp + ", " + seq);
                this.rssiAggregator.addSample(new BeaconId(
                        beaconData.major, beaconData.minor), beaconData.rssi, timestamp);
            }
        }

        // aggregate for 1 second
        if (lastScanTime + 1000 < timestamp) {
            // process data
            Map<BeaconId, BeaconStat> preprocessedBeaconStat = rssiAggregator.aggregate(timestamp);

            // Allocated only when an inspector is set. The put in the loop below checks the same
            // condition, so it never touches a null map.
            Map<String, Classification> classificationResults =
                    (inspector == null) ? null : new HashMap<String, Classification>();
            boolean locationUpdated = false;
            boolean poiUpdated = false;

            // perform floor (area) level filtering:
            // first to get the floor has biggest rssi
            Map<BeaconId, BeaconStat> filteredBeaconStat =
                    this.filterByFloor(preprocessedBeaconStat);

            // get the classification with highest confidence
            Classification optimalClassification = null;
            // perform feature extraction
            for (Classifier c : this.classifiers) {
                // Every classifier receives the same floor-filtered map. DangerClassifier removes
                // entries only from its own grouped copies, not from this map.
                Classification classification = c.run(filteredBeaconStat);

                // Because the classifier list is non-empty, optimalClassification is non-null
                // after the loop.
                if ((optimalClassification == null) ||
                        optimalClassification.confidence < classification.confidence) {
                    optimalClassification = classification;
                }

                if (this.inspector != null) {
                    classificationResults.put(c.getName(), classification);
                }
            }

            // push into history
            this.history.add(optimalClassification);

            // Keeps only the three most recent cycles by dropping the oldest entry.
            if (this.history.size() > 3) {
                this.history.remove(0);
            }

            // Scans oldest to newest and takes as prime the first POI seen a second time. put
            // returns the earlier mapping, so a non-null return marks the repeat. For example, [A,
            // B, A] and [A, A, B] both give A, while [A, B, C] leaves prime null. A repeated null
            // POI also leaves prime null.
            HashMap<Poi, Integer> stat = new HashMap<>();
            Poi prime = null;

            for (Classification h : this.history) {
                Integer value = stat.put(h.poi, 1);

                if (value != null) {
                    prime = h.poi;
                    break;
                }
            }

            // The inspector sees the inputs and per-classifier results before the engine state
            // changes.
            if (this.inspector != null) {
                inspector.onBeaconStat(filteredBeaconStat);
                inspector.onClassifierResult(classificationResults);
            }

            // update time flags
            this.lastScanTime = timestamp;

            // update location
            if (optimalClassification.poi == prime) {
                // This block is reached only when the winner's POI is the same object as prime, or
                // both are null. For example, history [A, B, A] with A winning updates the state,
                // but [A, A, B] with B winning does not. A null POI never replaces userPoi.
                if (optimalClassification.poi != userPoi && optimalClassification.poi != null) {
                    this.userPoi = optimalClassification.poi;
                    poiUpdated = true;
                }

                if (optimalClassification.location != null) {
                    // The location is replaced only when none is set yet or the new one is not
                    // near the current one under isNear with 0.05. Smaller shifts therefore notify
                    // no one.
                    if (this.userLocation == null
                            || !optimalClassification.location.isNear(this.userLocation, 0.05)) {
                        locationUpdated = true;
                        this.userLocation = optimalClassification.location;
                    }
                }
            }

            // Listeners run after both fields are updated, location listeners before POI
            // listeners.
            if (locationUpdated) {
                for (LocationUpdateCallback cb : this.locationCallbacks) {
                    cb.onLocationUpdated(this.userLocation);
                }
            }

            if (poiUpdated) {
                for (PoiChangeCallback cb : this.poiCallbacks) {
                    cb.onPoiUpdated(this.userPoi);
                }
            }
        }
    }

    /**
     * Chooses one area from the three strongest beacons and returns only the beacons whose POI
     * lies in that area.
     */
    private Map<BeaconId, BeaconStat> filterByFloor(
            final Map<BeaconId, BeaconStat> beaconStat) {
        Map<BeaconId, BeaconStat> filteredBeaconStat = new HashMap<>();
        List<Map.Entry<BeaconId, BeaconStat>> topList =
                new LinkedList<>();

        // keep the strongest beacons in descending rssi order
        for (Map.Entry<BeaconId, BeaconStat> entry : beaconStat.entrySet()) {
            // Finds the insertion index within the first three slots of a list kept in descending
            // rssi order. A beacon with equal rssi goes after existing entries. Entries can pile
            // up past index 2, but only the first three are read below.
            int i = 0;
            while (i < topList.size() &&
                    i < 3 &&
                    !(entry.getValue().rssi > topList.get(i).getValue().rssi)) {
                i++;
            }

            if (i < 3) {
                topList.add(i, entry);
            }
        }

        // Sums rssi per area over the top three and tracks the area with the highest running sum,
        // starting from -100. Since rssi is negative, each added beacon lowers an area's sum.
        // Example: 5F has A at -60 and B at -65, 6F has C at -70. 5F takes the lead at -60; then
        // 5F's sum of -125 and 6F's -70 do not beat -60, so 5F wins. If no sum exceeds -100,
        // prominentArea stays null and the result is empty.
        String prominentArea = null;
        double prominentAreaRssi = -100;
        Map<String, Double> areaRssi = new HashMap<>();

        for (int i = 0; i < 3 && i < topList.size() ; i++) {
            BeaconId beaconId = topList.get(i).getKey();
            BeaconStat value = topList.get(i).getValue();

            // The area comes from the beacon's POI location, not from the beacon's own location. A
            // beacon not in the repo, or whose POI or location is missing, throws
            // NullPointerException here and is logged and skipped.
            try {
                BeaconInfo beaconInfo = this.beaconRepo.beaconInfos.get(beaconId);
                Location location = beaconInfo.poi.getLocation();
                Double rssi = areaRssi.put(location.areaId, value.rssi);

                if (rssi != null) {
                    rssi += value.rssi;
                    areaRssi.put(location.areaId, rssi);
                } else {
                    rssi = value.rssi;
                }

                if (rssi > prominentAreaRssi) {
                    prominentArea = location.areaId;
                    prominentAreaRssi = rssi;
                }
            } catch (NullPointerException e) {
                Log.w(logTag, "floorFiltering: Beacon has no location info: " + beaconId.minor);
            }
        }

        // Keeps every beacon in the chosen area, not just the top three. Beacons that cannot be
        // resolved are dropped without logging.
        for (Map.Entry<BeaconId, BeaconStat> entry : beaconStat.entrySet()) {
            try {
                BeaconInfo beaconInfo = this.beaconRepo.beaconInfos.get(entry.getKey());
                Location location = beaconInfo.poi.getLocation();

                if (location.areaId.equals(prominentArea)) {
                    filteredBeaconStat.put(entry.getKey(), entry.getValue());
                }
            } catch (NullPointerException e) {
                ; // nothing we should do here
            }
        }

        return filteredBeaconStat;
    }

    /**
     * Receives the floor-filtered stats and a map from classifier name to result on each
     * processing cycle, on the same thread that called onNewData.
     */
    public interface Inspector {
        void onBeaconStat(Map<BeaconId, BeaconStat> beaconStat);

        void onClassifierResult(Map<String, Classification> result);
    }

    /**
     * The default values (confidence 0, no POI, no location) mean nothing was found. The class is
     * non-static, so each instance is tied to the engine instance.
     */
    public class Classification {
        public double confidence = 0;
        public Poi poi = null;
        public Location location = null;
    }

    /**
     * initialize is called once from the engine's initialize, after the repo is loaded. run is
     * called every cycle with the floor-filtered stats and must return a non-null result, because
     * onNewData reads its confidence. getName is the key for inspector results.
     */
    private interface Classifier {
        void initialize();
        Classification run(final Map<BeaconId, BeaconStat> beaconStat);
        String getName();
    }

    /**
     * Ranks non-corridor POIs by summed beacon score and picks the POI whose strongest beacon is
     * strongest overall.
     */
    private class RoomClassifier implements Classifier {

        private BeaconRepo repo;

        public RoomClassifier(final BeaconRepo repo) {
            this.repo = repo;
        }

        @Override
        public void initialize() {

        }

        /**
         * Accumulates, per POI, the sum of beacon scores, the beacon count and the highest rssi.
         * It then picks a winner and derives confidence from the rssi gap and the competing
         * scores.
         */
        public Classification run(final Map<BeaconId, BeaconStat> beaconStat) {
            // an ad hoc way to extract features
            Map<Poi, Double> prob = new HashMap<>();
            Map<Poi, Double> maxRssi = new HashMap<>();
            Map<Poi, Integer> beaconCount = new HashMap<>();

            for (Map.Entry<BeaconId, BeaconStat> entry : beaconStat.entrySet()) {
                BeaconInfo info = this.repo.getBeaconInfo(entry.getKey());

                if (info == null) {
                    continue; // not enrolled
                }

                // Corridor beacons are skipped, so only rooms are ranked.
                if (info.poi.getInformationAsBoolean("is_corridor"))
                    continue;

                Double currentProb =
                        prob.get(info.poi);
                Poi poi = info.poi;

                if (currentProb == null) {
                    prob.put(poi, entry.getValue().score);
                    beaconCount.put(poi, 1);
                    maxRssi.put(poi, entry.getValue().rssi);
                } else {
                    prob.put(poi, currentProb + entry.getValue().score);

                    if (maxRssi.get(poi) < entry.getValue().rssi) {
                        maxRssi.put(poi, entry.getValue().rssi);
                    }

                    beaconCount.put(poi, beaconCount.get(poi) + 1);
                }
            }

            Classification classification = new Classification();

            // With no usable beacon, confidence is 0. With exactly one POI, its summed score is
            // returned directly as the confidence.
            if (prob.size() == 0) {
                classification.confidence = 0;
            } else if (prob.size() == 1) {
                Map.Entry<Poi, Double> entry = prob.entrySet().iterator().next();
                classification.poi = entry.getKey();
                classification.location = entry.getKey().getLocation();
                classification.confidence = entry.getValue();
            } else {
                double top = 0;
                double runner = 0;
                double minRssi = 0;
                double topMaxRssi = -100;

                // Picks the POI with the highest max rssi, keeping the first iterated on ties, and
                // takes its score as top. runner sums all scores, and minRssi ends as the lowest
                // per-POI maximum.
                for (Map.Entry<Poi, Double> entry : prob.entrySet()) {
                    double sum = entry.getValue();
                    double numBeacon = beaconCount.get(entry.getKey());
                    double poiMaxRssi = maxRssi.get(entry.getKey());

                    if (!(minRssi < poiMaxRssi)) {
                        minRssi = poiMaxRssi;
                    }

                    if (topMaxRssi < poiMaxRssi) {
                        topMaxRssi = poiMaxRssi;
                        classification.poi = entry.getKey();
                        classification.location = entry.getKey().getLocation();
                        top = entry.getValue();
                    }

                    runner += entry.getValue();
                }

                // Rises with the gap between the winner's and the weakest POI's maximum rssi. A
                // gap of 0 gives about 0.0012, and a gap of 10 gives 1.317 - 0.3887 * 1.3158,
                // about 0.806.
                double rssiScore = 1.317 - Math.exp(-0.0945 * (topMaxRssi - minRssi)) * 1.315762;

                // The denominator is 1 plus the scores of the other POIs, so stronger competitors
                // lower the confidence.
                classification.confidence = rssiScore / (runner + 1 - top);
            }

            return classification;
        }

        public String getName() {
            return "RoomClassifier";
        }
    }

    /**
     * Ranks POIs using each beacon's decay factor, and gives confidence 0 when the winner is a
     * corridor or dangerous area.
     */
    private class RoomClassifierV2 implements Classifier {

        private BeaconRepo repo;
        private ConfidenceModel confidenceModel;

        public RoomClassifierV2(final BeaconRepo repo) {
            this.repo = repo;
            this.confidenceModel = new ConfidenceModel(0.0);
        }

        @Override
        public void initialize() {

        }

        /**
         * Returns the default result when the stats are empty or no beacon maps to a POI.
         */
        public Classification run(final Map<BeaconId, BeaconStat> beaconStat) {
            Classification classification = new Classification();

            if (beaconStat.isEmpty()) {
                return classification;
            }

            // an ad hoc way to extract features
            Map<Poi, Double> maxRssi = new HashMap<>();
            Map<Poi, Double> aveRssi = new HashMap<>();

            for (Map.Entry<BeaconId, BeaconStat> entry : beaconStat.entrySet()) {
                BeaconInfo info = this.repo.getBeaconInfo(entry.getKey());

                if (info == null) {
                    continue; // not enrolled
                } else if (info.poi == null) {
                    continue; // no poi assigned
                }

                Double currentPoiRssi =
                        aveRssi.get(info.poi);

                if (currentPoiRssi == null) {
                    // The first beacon of a POI sets its score to score / decay and its maximum to
                    // rssi * decay.
                    aveRssi.put(info.poi, entry.getValue().score / info.decay);
                    maxRssi.put(info.poi, entry.getValue().rssi * info.decay);
                } else {
                    // A later beacon counts only when its decayed score exceeds the stored value,
                    // and is then added to it. Weaker beacons leave the score unchanged.
                    if (currentPoiRssi < entry.getValue().score / info.decay) {
                        aveRssi.put(info.poi, currentPoiRssi + entry.getValue().score / info.decay);
                    }

                    if (maxRssi.get(info.poi) < entry.getValue().rssi * info.decay) {
                        maxRssi.put(info.poi, entry.getValue().rssi * info.decay);
                    }
                }
            }

            if (maxRssi.isEmpty()) {
                return classification;
            }

            // With a single POI, confidence is its calibrated score, or 0 for a corridor or
            // dangerous area. In that case any positive result from another classifier wins.
            if (maxRssi.size() == 1) {
                // special case: only a single room detected
                Map.Entry<Poi, Double> entry = aveRssi.entrySet().iterator().next();
                classification.poi = entry.getKey();
                classification.location = classification.poi.getLocation();

                // suppress confidence of corridors and dangerous areas
                classification.confidence = classification.poi.getInformationAsBoolean("is_corridor") ||
                        classification.poi.getInformationAsBoolean("is_dangerous_area") ?
                        0 :
                        this.confidenceModel.calibrate(entry.getValue());

                return classification;
            }
            // Only a POI whose decayed maximum exceeds -100 can become the winner, and ties keep
            // the first iterated.
            double top = 0;
            double runner = 0;
            double minRssi = 0;
            double topMaxRssi = -100;

            for (Map.Entry<Poi, Double> entry : aveRssi.entrySet()) {
                double poiMaxRssi = maxRssi.get(entry.getKey());

                if (!(minRssi < poiMaxRssi)) {
                    minRssi = poiMaxRssi;
                }

                if (topMaxRssi < poiMaxRssi) {
                    topMaxRssi = poiMaxRssi;
                    classification.poi = entry.getKey();
                    classification.location = entry.getKey().getLocation();
                    top = entry.getValue();
                }

                runner += entry.getValue();
            }

            if (!classification.poi.getInformationAsBoolean("is_corridor") &&
                    !classification.poi.getInformationAsBoolean("is_dangerous_area")) {
                // About -1.8e-8, so topProb is close to 0 when top is 0.
                double minProb = Math.exp(-18) * -1.17681;
                // Grows with top along a curve from about 0 toward 1.1223. At top = 0.5338 the
                // power term is 1, giving about 0.561.
                double topProb = 1.1223 + (minProb - 1.1223) / (1 + Math.pow(top / 0.533800, 3.347));
                // Penalises the mean score of the other POIs. The size is at least 2 here, so the
                // divisor is never zero. An other-POI mean of 0 gives 0.9514, and a mean of 1
                // gives about 1.493.
                double otherProb = Math.pow(1 + (runner - top) / (maxRssi.size() - 1), 0.6499474) * 0.9513578;
                double rssiProb = 1.317 - Math.exp(-0.0945 * (topMaxRssi - minRssi)) * 1.315762;
                classification.confidence =
                        confidenceModel.calibrate(topProb * rssiProb / 0.9 / otherProb);
            } else {
                classification.confidence = 0;
            }

            return classification;
        }

        public String getName() {
            return "RoomClassifierV2";
        }
    }

    /**
     * Scores one corridor POI, fixed at construction as the corridor of area "5F", by beacon count
     * and average signal, and places the user on that corridor.
     */
    private class CorridorClassifier implements Classifier {

        private BeaconRepo repo;
        private Poi corridorPoi;

        public CorridorClassifier(final BeaconRepo repo) {
            this.repo = repo;
            this.corridorPoi = this.repo.getCorridorPoi("5F");
        }

        @Override
        public void initialize() {

        }

        /**
         * Counts every enrolled beacon. minRssi ends as the lowest value, and the positions are
         * summed for a plain centroid.
         */
        public Classification run(final Map<BeaconId, BeaconStat> beaconStat) {
            // an ad hoc way to extract features

            double rssiSum = 0;
            double minRssi = 0;
            double maxRssi = -100;
            double positionX = 0;
            double positionY = 0;
            int beaconCount = 0;

            for (Map.Entry<BeaconId, BeaconStat> entry : beaconStat.entrySet()) {
                BeaconInfo info = this.repo.getBeaconInfo(entry.getKey());

                if (info == null) {
                    continue;
                }

                if (!info.poi.getInformationAsBoolean("is_corridor")) {
                    beaconCount++;
                    double value = entry.getValue().rssi;
                    rssiSum += value;
                    if (!(minRssi < value))
                        minRssi = value;
                    if (!(maxRssi > value))
                        maxRssi = value;
                    positionX += info.location.x;
                    positionY += info.location.y;
                } else {
                    beaconCount++;
                    // Corridor beacons have their rssi remapped linearly before use. For example,
                    // -70 becomes about -69.29 and -80 becomes about -63.57.
                    double value = entry.getValue().rssi * -0.5714 - 109.2857;
                    rssiSum += value;
                    if (!(minRssi < value))
                        minRssi = value;
                    if (!(maxRssi > value))
                        maxRssi = value;
                    positionX += info.location.x;
                    positionY += info.location.y;
                }
            }

            // Saturating in the beacon count: 1 beacon gives about 0.385, 3 give about 0.773, and
            // 0 gives a slightly negative value.
            double nBeaconP = 1.0126 - Math.exp(-0.4825 * beaconCount) * 1.0172;
            // Mean rssi with the lowest value left out, offset by 94.9999. For -60, -70 and -80
            // this is -130 / 2 = -65, giving about 30. With one beacon the mean term is 0, so the
            // offset alone remains.
            double avgRssi = 94.9999 + (beaconCount > 1 ? (rssiSum - minRssi) / (beaconCount - 1) : 0);
            // Gaussian in avgRssi. An avgRssi of 30 gives about 0.364, while the bare offset of 95
            // gives nearly 0.
            double avgRssiP = Math.exp(-avgRssi * avgRssi / 865.6128319999999) * 1.0293;
            double totalP = nBeaconP * avgRssiP;

            Classification classification = new Classification();
            classification.confidence = totalP;
            classification.poi = this.corridorPoi;

            // The beacon centroid is snapped to the nearest point of the corridor's geometry.
            Point p = GeometryUtils.nearestPoint(
                    new Point(positionX / beaconCount, positionY / beaconCount),
                    this.corridorPoi.getGeometry()
            );

            // The area is always "5F", whatever areas the beacons belong to.
            classification.location = new Location(p.getX(), p.getY(), "5F");

            return classification;
        }

        public String getName() {
            return "CorridorClassifier";
        }
    }

    /**
     * Scores the corridor of the area seen in the scan. Evidence comes from beacons on other POIs
     * near the corridor and from beacons on the corridor POI itself, and the user is placed on the
     * corridor geometry.
     */
    private class CorridorClassifierV2 implements Classifier {

        private BeaconRepo repo;
        private ConfidenceModel confidenceModel;
        private Map<String, Poi> areaPoiMap;

        public CorridorClassifierV2(final BeaconRepo repo) {
            this.repo = repo;
            this.confidenceModel = new ConfidenceModel(0.0);
        }

        @Override
        public void initialize() {
            // Maps each site area to its first corridor POI. Areas without one are left out, so
            // lookups for them return null.
            this.areaPoiMap = new HashMap<>();

            for (String areaId : SiteData.current.areaIds) {
                Poi poi = this.repo.getCorridorPoi(areaId);

                if (poi != null) {
                    this.areaPoiMap.put(areaId, poi);
                }
            }
        }

        /**
         * Dangerous-area beacons and beacons with no repo entry or POI are ignored.
         */
        public Classification run(Map<BeaconId, BeaconStat> beaconStat) {
            double minRssi = 0;
            double positionX = 0;
            double positionY = 0;
            double dangerMaxRssi = -100;
            double dangerRssiSum = 0;

            String floorId = "5F";
            int dangerBeaconCount = 0;
            int nearBeaconCount = 0;
            double nearBeaconRssiSum = 0;
            double minNearBeaconRssi = 0;
            double maxNearBeaconRssi = -100;

            Map<Poi, Integer> beaconCountPerPoi = new HashMap<>();
            LinkedList<BeaconId> nearBeaconList = new LinkedList<>();

            for (Map.Entry<BeaconId, BeaconStat> entry : beaconStat.entrySet()) {
                BeaconInfo info = this.repo.getBeaconInfo(entry.getKey());

                if (info == null || info.poi == null) {
                    continue;
                }

                if (info.poi.getInformationAsBoolean("is_dangerous_area")) {
                    continue;
                }

                double rssi = entry.getValue().rssi;

                // floorId ends as the area of the last beacon processed in map order, or "5F" if
                // no beacon passed the filters.
                floorId = info.location.areaId;

                // A beacon whose POI is not its area's corridor POI counts as a near beacon,
                // including beacons in areas with no corridor POI. Beacons on the corridor POI
                // itself feed the danger-named accumulators (score sum and rssi extremes) instead.
                if (info.poi != this.areaPoiMap.get(floorId)) {
                    // put returns the previous count, so a repeat increments it. Only the number
                    // of distinct POIs is read later.
                    Integer val = beaconCountPerPoi.put(info.poi, 1);
                    if (val != null) {
                        beaconCountPerPoi.put(info.poi, val + 1);
                    }

                    nearBeaconCount++;
                    nearBeaconRssiSum += rssi;

                    if(!(minNearBeaconRssi < rssi)) {
                        minNearBeaconRssi = rssi;
                    }

                    if(!(maxNearBeaconRssi > rssi)) {
                        maxNearBeaconRssi = rssi;
                    }
                } else {
                    dangerBeaconCount++;
                    dangerRssiSum += entry.getValue().score;

                    if(!(minRssi < rssi)) {
                        minRssi = rssi;
                    }

                    if (!(dangerMaxRssi > rssi)) {
                        dangerMaxRssi = rssi;
                    }
                }

                // Every beacon that passed the filters, near or corridor, competes for three slots
                // kept in descending order. The newcomer's rssi is scaled by its decay, while
                // listed beacons are compared by raw rssi. Ties go after existing entries, and the
                // list is trimmed back to three.
                int i = 0;

                while (i < 3 && i < nearBeaconList.size() &&
                        !(rssi * info.decay > beaconStat.get(nearBeaconList.get(i)).rssi)) {
                    i++;
                }

                if (i < 3) {
                    nearBeaconList.add(i, entry.getKey());
                }

                while (nearBeaconList.size() > 3) {
                    nearBeaconList.removeLast();
                }
            }

            // Saturating in the number of distinct near POIs: 1 gives about 0.368, 2 about 0.601,
            // and 0 about -0.0001.
            double nearBeaconCountP = 1.0019 - Math.exp(-0.4582 * beaconCountPerPoi.size()) * 1.0020;
            // Mean near-beacon rssi with the lowest value left out, offset by 96.4315. For -60,
            // -70 and -80 this gives about 31.4 and a probability near 0.273. A single near beacon
            // gives the bare offset and a probability near 4e-6.
            double nearBeaconAvgRssi = 96.4315 + (nearBeaconCount > 1 ? (nearBeaconRssiSum - minNearBeaconRssi) /
                    (nearBeaconCount - 1) : 0);
            double nearBeaconRssiP = Math.exp(
                    -nearBeaconAvgRssi * nearBeaconAvgRssi / 749.93673762) * 1.0199;

            Classification classification = new Classification();
            double totalPositionRssi = 0;
            double confidence = 0;

            // With no beacon kept, the default zero-confidence result is returned.
            if (nearBeaconList.isEmpty()) {
                return classification;
            }

            // Weight total for the position step. For -60, -70 and -80 it is 40 + 30 + 20 = 90, so
            // the weights are about 0.44, 0.33 and 0.22.
            for (BeaconId beaconId : nearBeaconList) {
                totalPositionRssi += 100 + beaconStat.get(beaconId).rssi;
            }

            double dangerP = 0;

            // Gaussian in the corridor beacons' max rssi, centred at -60.2359 with width 18.324
            // and peak 0.9038. It is multiplied by their mean score and then by 0.2.
            if (dangerBeaconCount > 0) {
                double dangerMaxRssiP =
                        Math.exp(-Math.pow(dangerMaxRssi + 60.2359, 2)
                                / Math.pow(18.324, 2)) * 0.9038;

                double dangerAvgRssiP = dangerRssiSum / dangerBeaconCount;

                dangerP = dangerMaxRssiP * dangerAvgRssiP;

                dangerP *= 0.2;
            }

            // An area with no corridor POI gives the default result even when beacons were seen.
            Poi poi = this.areaPoiMap.get(floorId);

            if (poi == null) {
                return classification;
            }

            // The near-beacon terms multiply, the corridor-beacon term adds, and the total is
            // calibrated.
            confidence = nearBeaconCountP * nearBeaconRssiP;
            confidence += dangerP;
            confidence = confidenceModel.calibrate(confidence);

            classification.confidence = confidence;
            classification.poi = poi;

            // With three kept beacons the position is the weighted mean. With one or two, only the
            // first, strongest entry is used.
            if (nearBeaconList.size() > 2) {
                for (BeaconId beaconId : nearBeaconList) {
                    BeaconInfo info = this.repo.getBeaconInfo(beaconId);
                    // Weighted mean of the kept beacons' positions, each weighing 100 + rssi.
                    double w = 100 + beaconStat.get(beaconId).rssi;
                    positionX += info.location.x * (w / totalPositionRssi);
                    positionY += info.location.y * (w / totalPositionRssi);
                }
            } else {
                BeaconInfo info = this.repo.getBeaconInfo(nearBeaconList.get(0));
                positionX += info.location.x;
                positionY += info.location.y;
            }

            // The position is snapped onto the corridor POI's geometry and tagged with floorId.
            Point p = GeometryUtils.nearestPoint(
                    new Point(positionX, positionY),
                    poi.getGeometry()
            );

            classification.location = new Location(p.getX(), p.getY(), floorId);

            return classification;
        }

        public String getName() {
            return "CorridorClassifierV2";
        }
    }

    /**
     * Detects a dangerous-area block from a group of four beacons whose minors share the same
     * minor / 4.
     */
    private class DangerClassifier implements Classifier {

        private BeaconRepo repo;
        Map<BeaconId, BeaconInfo> beaconInfoMap;

        private DangerClassifier(final BeaconRepo repo) {
            this.repo = repo;
        }

        @Override
        public void initialize() {
            // Keeps the repo's current map reference, so it must run after load.
            this.beaconInfoMap = this.repo.beaconInfos;
        }

        public Classification run(final Map<BeaconId, BeaconStat> beaconStat) {
            Classification classification = new Classification();
            Map<BeaconId, BeaconStat> dangerBeaconStat = new HashMap<>();

            if (beaconStat.isEmpty()) {
                return classification;
            }

            for (Map.Entry<BeaconId, BeaconStat> entry : beaconStat.entrySet()) {
                if (beaconInfoMap.containsKey(entry.getKey())) {
                    Poi poi = beaconInfoMap.get(entry.getKey()).poi;

                    if (poi != null && poi.getInformationAsBoolean("is_dangerous_area")) {
                        dangerBeaconStat.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            // At least four dangerous-area beacons are needed, since only complete groups of four
            // are accepted.
            if (dangerBeaconStat.size() <= 3) {
                return classification;
            }

            // Grouping uses only the minor, so minors 8 to 11 all form group 2 whatever their
            // major.
            Map<Integer, Map<BeaconId, BeaconStat>> groupedBeaconStat = groupByBlock(dangerBeaconStat);

            for (Map.Entry<Integer, Map<BeaconId, BeaconStat>> entry : groupedBeaconStat.entrySet()) {
                // Only groups with exactly four beacons are checked.
                if (entry.getValue().size() != 4) {
                    continue;
                }

                if (!isValidGroup(entry.getValue())) {
                    continue;
                }

                // isValidGroup has already removed the strongest beacon from this group map, so
                // the POI and location come from whichever remaining beacon iterates first. The
                // confidence is the fixed value 5, and only the first valid group in HashMap order
                // is used.
                BeaconId beaconId = entry.getValue().entrySet().iterator().next().getKey();
                classification.confidence = 5;
                classification.poi = this.beaconInfoMap.get(beaconId).poi;
                classification.location = this.beaconInfoMap.get(beaconId).poi.getLocation();
                break;
            }

            return classification;
        }

        /**
         * Removes the strongest beacon from the given map in place, then requires most of the
         * remaining three to pass per-rank thresholds. Example: -70, -78, -82, -84 drops -70.
         * Against -80.5, -80.5 and -85, the others give above, below, above, so 2 > 1 and the
         * group is valid.
         */
        private boolean isValidGroup(final Map<BeaconId, BeaconStat> beaconStat) {
            double minRssi = Double.MAX_VALUE;
            int minRssiCol = 0;
            int minRssiRow = 0;

            for (Map.Entry<BeaconId, BeaconStat> entry: beaconStat.entrySet()) {
                // The smallest absolute rssi is the strongest signal. The removal below relies on
                // a BeaconId built from the same major and minor matching that key.
                if (Math.abs(entry.getValue().rssi) < Math.abs(minRssi)) {
                    minRssi = entry.getValue().rssi;
                    minRssiCol = entry.getKey().minor;
                    minRssiRow = entry.getKey().major;
                }
            }

            // drop the beacon with the strongest signal
            beaconStat.remove(new BeaconId(minRssiRow, minRssiCol));

            List<Map.Entry<BeaconId, BeaconStat>> beaconStatList = new ArrayList<>(beaconStat.entrySet());
            // Sorts the remaining beacons by rssi, strongest first.
            Collections.sort(beaconStatList, new Comparator<Map.Entry<BeaconId, BeaconStat>>() {
                @Override
                public int compare(Map.Entry<BeaconId, BeaconStat> lhs, Map.Entry<BeaconId, BeaconStat> rhs) {
                    return rhs.getValue().rssi - lhs.getValue().rssi > 0 ? 1 :
                            (rhs.getValue().rssi - lhs.getValue().rssi == 0 ? 0 : -1);
                }
            });

            int aboveThreshold = 0;
            int belowThreshold = 0;

            // The two strongest beacons are tested against -80.5 and the third against -85.0. If
            // three beacons do not remain, both counts stay 0 and the group fails.
            if (beaconStat.size() == 3) {
                for (int i = 0; i < beaconStatList.size(); i++) {
                    double threshold = i <= 1 ? -80.5 : -85.0;

                    if (beaconStatList.get(i).getValue().rssi > threshold) {
                        aboveThreshold++;
                    } else {
                        belowThreshold++;
                    }
                }
            }

            return aboveThreshold > belowThreshold;
        }

        /**
         * Builds fresh maps for each group, so later removals leave the caller's map untouched.
         */
        private Map<Integer, Map<BeaconId, BeaconStat>> groupByBlock(final Map<BeaconId, BeaconStat> beaconStat) {
            Map<Integer, Map<BeaconId, BeaconStat>> groupedBeaconStat = new HashMap<>();

            for (Map.Entry<BeaconId, BeaconStat> entry : beaconStat.entrySet()) {
                int group = entry.getKey().minor / 4;

                if (groupedBeaconStat.containsKey(group)) {
                    Map<BeaconId, BeaconStat> subMap = groupedBeaconStat.get(group);
                    subMap.put(entry.getKey(), entry.getValue());
                    groupedBeaconStat.put(group, subMap);
                } else {
                    Map<BeaconId, BeaconStat> subMap = new HashMap<>();
                    subMap.put(entry.getKey(), entry.getValue());
                    groupedBeaconStat.put(group, subMap);
                }
            }

            return groupedBeaconStat;
        }

        public String getName() {
            return "DangerClassifier";
        }
    }

    /**
     * Links a beacon to its POI, its own location and a decay factor. The default decay is 1.
     */
    private static class BeaconInfo {
        public Poi poi;
        public Location location;
        public double decay;

        public BeaconInfo() {
            this.poi = null;
            this.location = null;
            this.decay = 1;
        }

        public BeaconInfo(Poi poi, Location location, double decay) {
            this.poi = poi;
            this.location = location;
            this.decay = decay;
        }
    }

    /**
     * Holds the beacons loaded from the per-site SQLite file and resolves their POIs and corridor
     * POIs through the POI repository.
     */
    private class BeaconRepo {
        private String siteName;
        private String dbPath;
        private Map<BeaconId, BeaconInfo> beaconInfos;

        private ReadOnlyRepository<Poi> poiRepository;

        public BeaconRepo() {
            this.siteName = Client.GetSiteName();
            // The path is the data directory, then the site name, then beacon/beacons.db. It is
            // fixed when the repo is constructed.
            this.dbPath =Settings.Storage.dataPath
                    + "/" + this.siteName + "/beacon/" + "beacons.db";
            this.beaconInfos = new HashMap<>();
            this.poiRepository = Settings.Site.poiRepository;
        }

        /**
         * Returns a map from area _id to level_code and registers each level code's name as
         * English text.
         */
        private Map<Integer, String> loadAreas() {
            Map<Integer, String> areaMap = new HashMap<>();
            Map<String, String> areaNames = new HashMap<>();

            // openOrCreateDatabase creates an empty file when none exists. The query then throws,
            // the exception is printed, and an empty map is returned.
            try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(this.dbPath), null);
                 Cursor c = db.rawQuery("select * from Areas", null)) {

                if (c != null) {
                    while (c.moveToNext()) {
                        int id = c.getInt(c.getColumnIndex("_id"));
                        String levelCode = c.getString(c.getColumnIndex("level_code"));
                        String name = c.getString(c.getColumnIndex("name"));
                        areaMap.put(id, levelCode);
                        areaNames.put(levelCode, name);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even after a failure, so LocaleText may receive an empty map. Keys are the
            // level codes that beacon locations use as areaId.
            LocaleText.SetTextsFor(
                    Location.class,
                    Locale.ENGLISH,
                    areaNames);

            return areaMap;
        }

        /**
         * Builds a fresh map from the Beacons table. Each row becomes a BeaconInfo with a location
         * in its area's level code, a decay factor and its related POI.
         */
        private Map<BeaconId, BeaconInfo> loadBeacons() {
            Map<BeaconId, BeaconInfo> beaconInfos = new HashMap<>();

            try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(this.dbPath), null);
                 Cursor c = db.rawQuery("select * from Beacons", null)) {

                // Areas are read through a second connection while the Beacons cursor is open. A
                // beacon whose areaId has no Areas row gets a null area.
                Map<Integer, String> areaNames = this.loadAreas();

                if (c != null) {
                    while (c.moveToNext()) {
                        int major = c.getInt(c.getColumnIndex("major"));
                        // minor is stored as text and parsed. A non-numeric value throws and ends
                        // the loop.
                        int minor = Integer.parseInt(c.getString(c.getColumnIndex("minor")));
                        BeaconId beaconId = new BeaconId(major, minor);

                        double x = c.getDouble(c.getColumnIndex("xLocation"));
                        double y = c.getDouble(c.getColumnIndex("yLocation"));
                        int areaId = c.getInt(c.getColumnIndex("areaId"));
                        String area = areaNames.get(areaId);

                        Location location = new Location(x, y, area);

                        double decay = c.getDouble(c.getColumnIndex("decay"));

                        int relatedPoi = c.getInt(c.getColumnIndex("relatedPOI"));
                        // relatedPOI is looked up by its string form in the POI repository, which
                        // load has already initiated.
                        Poi poi = this.poiRepository.getById(Integer.toString(relatedPoi));

                        BeaconInfo beaconInfo = new BeaconInfo(poi, location, decay);

                        beaconInfos.put(beaconId, beaconInfo);
                    }
                }
            } catch (Exception e) {
                // On any failure the rows read so far are kept, so the returned map can be
                // partial.
                e.printStackTrace();
            }

            return beaconInfos;
        }

        /**
         * Initiates the POI repository first because loadBeacons resolves POIs through it. The
         * beacon map is replaced as a whole, so code holding the old reference does not see the
         * new data.
         */
        public void load() {
            this.poiRepository.initiate();
            this.beaconInfos = this.loadBeacons();
        }

        public BeaconInfo getBeaconInfo(final BeaconId beaconId) {
            return this.beaconInfos.get(beaconId);
        }

        /**
         * Returns the first corridor POI, in getAll order, whose area_id information equals
         * floorId, or null when none does.
         */
        public Poi getCorridorPoi(final String floorId) {

            for (Poi poi : this.poiRepository.getAll()) {
                if (poi.getInformationAsBoolean("is_corridor")) {
                    if (poi.getInformationAsString("area_id").equals(floorId)) {
                        return poi;
                    }
                }
            }

            return null;
        }
    }
}
