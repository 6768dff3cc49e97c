/*
 * Shows an indoor map with a floor picker, a locate button and a follow button, and draws the
 * user's position and navigation routes on it. The fragment either creates its own map engine,
 * initialized in onActivityCreated, started in onResume and stopped in onPause and onDetach, or
 * uses a shared engine passed to newInstance(engine). onAttach registers the fragment for site
 * switches and navigation events. onActivityCreated then builds the map and floor views and
 * attaches the engine callbacks. Location fixes are posted to a main-looper handler that moves the
 * dot, switches floors and ends navigation near the destination. A site switch rebuilds the map
 * through initViews.
 */
package velledor.lbs.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.io.StreamCorruptedException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mtrec.lbsofflineclient.data.Boundaries;
import mtrec.lbsofflineclient.data.MapPoint;
import mtrec.lbsofflineclient.data.RouteManager;
import mtrec.lbsofflineclient.data.SiteData;
import mtrec.lbsofflineclient.map.DrawableProvider;
import mtrec.lbsofflineclient.map.MapController;
import mtrec.lbsofflineclient.map.MapView;
import mtrec.lbsofflineclient.map.OnFollowBlueDotAutoDisabledListener;
import mtrec.lbsofflineclient.map.OnMapClickListener;
import mtrec.lbsofflineclient.model.MapMarker;
import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.R;
import velledor.lbs.sdk.core.MapEngine;
import velledor.lbs.sdk.core.MapEngineFactory;
import velledor.lbs.sdk.core.Navigation;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

public class MapFragment extends Fragment implements Client.SiteSwitchListener, Navigation.NavigationListener {
    private boolean ownEngine = true;
    /**
     * Orange colours route path lines.
     */
    private static final int colorOrange = Color.rgb(255, 194, 0);
    /**
     * Gray marks the highlighted floor button.
     */
    private static final int colorGray = Color.rgb(146, 147, 151);
    /**
     * Blue colours the user's location dot.
     */
    private static final int colorBlue = Color.rgb(35, 167, 241);
    /**
     * Supplies the MapView with marker drawables, loaded from this fragment's resources on every
     * call, so the fragment must be attached when MapView asks.
     */
    private class MarkerDrawableProvider implements DrawableProvider {
        @Override
        public Drawable getLocationMarkDrawable() {
            return ResourcesCompat.getDrawable(MapFragment.this.getResources(), R.drawable.location_mark, null);
        }

        @Override
        public Drawable getBoothDrawable() {
            return ResourcesCompat.getDrawable(MapFragment.this.getResources(), R.drawable.booth, null);
        }
    }

    /**
     * Keeps the buttons and flags in step with the engine's running state.
     */
    private class EngineStatusListener implements MapEngine.EngineStatusCallback {
        @Override
        public void onEngineStarted() {
            localizationButton.setImageResource(R.drawable.target_orange_with_bg);
            followButton.setVisibility(View.VISIBLE);
            followButton.setImageResource(R.drawable.heading_disabled);
            MapFragment.this.headingEnabled = false;

            engineActive = true;
            // The next fix centers the map and highlights its floor once, in
            // LocationUpdateListener.
            MapFragment.this.followPending = true;
            // Cleared so the first fix after a start is not treated as a floor change from an
            // older fix.
            lastLocation = null;
            // Replays the engine's current fix so the dot appears without waiting for the next
            // update.
            Location lastLoc = engine.getUserLocation();

            if (lastLoc != null) {
                locationUpdateListener.onLocationUpdated(lastLoc);
            }

        }

        @Override
        public void onEngineStopped() {
            // On stop the dot is hidden and the follow button removed, while headingEnabled keeps
            // its value until the next start resets it.
            localizationButton.setImageResource(R.drawable.target_with_bg);
            engineActive = false;
            mapView.hideLocation();
            followButton.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the fix into a MapPoint on the calling thread, then does all view work in a Runnable
     * on the main-looper handler.
     */
    private class LocationUpdateListener implements MapEngine.LocationUpdateCallback {
        @Override
        public void onLocationUpdated(Location locationData) {

            if (locationData == null)
                return;

            // Fixes that arrive while the engine is not marked active are dropped.
            if (engineActive) {
                final MapPoint point = new MapPoint(locationData.x,
                        locationData.y, locationData.areaId);
                final double radius = locationData.radius;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final String floor = point.getAreaId();
                        // indexOf gives -1 for a floor missing from the site's area list, and
                        // highlightFloor then highlights no button.
                        final int floorIndex = SiteData.current.areaIds.indexOf(floor);
                        mapView.showLocation(point, radius, colorBlue);

                        if (followPending) {
                            mapView.centerOn(point);
                            highlightFloor(floorIndex);
                            followPending = false;
                        }
                        // A fix on a different floor from the previous one switches the displayed
                        // floor and turns following on.
                        if (lastLocation != null && !point.getAreaId().equals(lastLocation.getAreaId())) {
                            highlightFloor(floorIndex);
                            mapView.switchArea(floor);
                            lastLocation = point;
                            setFollowMode(true, true);
                        }
                        // While following, pulls the map back to the user's floor whenever another
                        // floor is displayed.
                        if (headingEnabled && !floor.equals(mapView.getLastAreaId())) {
                            highlightFloor(floorIndex);
                            mapView.switchArea(floor);
                        }
                        MapPoint target = RouteManager.instance.getDestination();
                        if (target != null && navigating) {
                            // Scales are map units per metre, as MapClickListener divides by them,
                            // so this ends navigation within ten metres of the destination; at 20
                            // units per metre the threshold is 200 units.
                            if (target.distanceTo(point) < SiteData.current.scales.get(floor) * 10.0)
                                Navigation.Stop();
                        }
                        // Stored after the floor-change check above, which compares against the
                        // previous fix (and stores the new one before following it).
                        lastLocation = point;
                        // Redraws the displayed floor so the new dot, path state and highlights
                        // show.
                        mapView.getCurrentMapController().refresh();
                    }
                });
            }
        }
    }

    /**
     * Null until onActivityCreated creates an owned engine or newInstance(engine) sets a shared
     * one, and reset to null if owned-engine setup fails.
     */
    private MapEngine engine = null;
    private MapEngine.LocationUpdateCallback locationUpdateListener;

    private MapView mapView;
    private RelativeLayout mapLayout;
    private ImageButton localizationButton;
    private ImageButton followButton;
    private LinearLayout floorList;
    private ImageView upArrow;
    private ImageView bottomArrow;
    private MaxHeightScrollView floorScrollView;

    /**
     * Mirrors the engine state reported to EngineStatusListener; newInstance(engine) seeds it from
     * isActive().
     */
    private boolean engineActive = false;
    /**
     * True while the map follows the blue dot; changed only through setFollowMode and
     * onEngineStarted.
     */
    private boolean headingEnabled = false;
    /**
     * When true, the next location fix centers the map on the user.
     */
    private boolean followPending = false;
    /**
     * Set and cleared by the navigation callbacks; only then does approaching the destination stop
     * navigation.
     */
    private boolean navigating = false;

    /**
     * Previous fix, used to detect floor changes and to center the map when following is turned
     * on; cleared on engine start and on site switch.
     */
    private MapPoint lastLocation = null;
    /**
     * Main-looper handler created in onActivityCreated; location updates are posted here before
     * they touch any view.
     */
    private Handler handler;

    /**
     * Shares an engine owned by the caller. This fragment never initializes, starts or stops it.
     * The "ownEngine" argument keeps this choice across recreation, and the fragment is retained
     * across it, so the engine field survives.
     */
    public static MapFragment newInstance(MapEngine engine) {
        // The fragment is retained and marked as not owning the engine, so the lifecycle methods
        // never start or stop it.
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putBoolean("ownEngine", false);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);

        fragment.engine = engine;
        // An engine already running starts in the active state and centers the map on its first
        // fix, as onEngineStarted would do.
        fragment.followPending = fragment.engineActive = engine.isActive();

        return fragment;
    }

    /**
     * Leaves arguments unset, so ownEngine stays true and the fragment creates and runs its own
     * engine.
     */
    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        return fragment;
    }

    /**
     * The location listener is built here so it already exists when onActivityCreated attaches it
     * to the engine.
     */
    public MapFragment() {
        // Required empty public constructor

        locationUpdateListener = new LocationUpdateListener();
    }

    /**
     * Implemented by the host activity and picked up in onAttach; called with the first POI within
     * one metre of a map tap.
     */
    public interface PoiClickedCallback {
        void onPoiClicked(Poi poi);
    }

    private PoiClickedCallback poiClickedCallback = null;

    /**
     * Implemented by the host activity; called once an owned engine is initialized, so the host
     * can use it.
     */
    public interface MapEngineReadyCallback {
        void onMapEngineReady(MapEngine engine);
    }

    private MapEngineReadyCallback mapEngineReadyCallback = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments ownEngine keeps its default of true.
        if (getArguments() != null) {
            ownEngine = getArguments().getBoolean("ownEngine");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On any failure to create or initialize an owned engine, the whole view setup is skipped.
        // The fragment then has no map, buttons or engine.
        try {
            if (ownEngine) {
                // The application context is passed, so the engine does not hold on to the
                // activity.
                engine = MapEngineFactory.Create(getActivity().getApplication().getApplicationContext());
                engine.initialize();
            }
        } catch (StreamCorruptedException ex) {
            engine = null;
            Toast.makeText(getActivity(), "Unexpected database format", Toast.LENGTH_SHORT).show();
            return;
        } catch (Exception ex) {
            engine = null;
            Toast.makeText(getActivity(), "Unhandled exception: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        // Views are found through the activity's view tree, which by now contains this fragment's
        // inflated layout.
        mapLayout = getActivity().findViewById(R.id.map_layout);
        localizationButton = getActivity().findViewById(R.id.localization_btn);
        if (!SiteData.Site.Settings.localizationEnabled)
            localizationButton.setVisibility(View.INVISIBLE);
        localizationButton.setOnClickListener(new LocateClickListener());

        followButton = getActivity().findViewById(R.id.btnFollowBlueDot);
        followButton.setOnClickListener(new FollowClickListener());

        // A shared engine may already be running, so the started look of the buttons is set here
        // instead of waiting for onEngineStarted.
        if (engineActive) {
            localizationButton.setImageResource(R.drawable.target_orange_with_bg);
            followButton.setVisibility(View.VISIBLE);
            followButton.setImageResource(R.drawable.heading_disabled);
        }

        floorScrollView = getActivity().findViewById(R.id.floor);
        upArrow = getActivity().findViewById(R.id.upimg);
        bottomArrow = getActivity().findViewById(R.id.bottomimg);

        floorList = getActivity().findViewById(R.id.floor_list);
        // initViews needs mapLayout, floorList, floorScrollView and the arrows, so all lookups
        // must come first.
        initViews();

        floorScrollView.setOnTouchListener(new ScrollTouchListener());
        floorScrollView.setOnFocusChangeListener(new FloorFocusListener());
        handler = new Handler(getActivity().getMainLooper());
        // Focus is requested after a short delay so FloorFocusListener runs once the floor buttons
        // are laid out and their visibility can be checked.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                floorScrollView.setFocusable(true);
                floorScrollView.setFocusableInTouchMode(true);
                floorScrollView.requestFocus();
            }
        }, 10);

        // Callbacks are attached only after the views exist, since both listeners update buttons
        // and the map.
        engine.attachLocationUpdateCallback(locationUpdateListener);
        engine.attachEngineStatusCallback(new EngineStatusListener());

        // A shared engine already belongs to the caller, so only an owned one is announced.
        if (ownEngine && mapEngineReadyCallback != null)
            mapEngineReadyCallback.onMapEngineReady(engine);
        RouteManager.instance.reset();
    }

    /**
     * Hides an arrow when the floor list is dragged to an edge and shows both arrows in between.
     * At an edge the arrow hides only on every third move event, counted across both edges.
     * Returning false lets the scroll view still handle the drag.
     */
    private class ScrollTouchListener implements View.OnTouchListener {
        private int touchCount = 0;
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                int scrollY = view.getScrollY(); //for verticalScrollView
                int scrollBottom = scrollY + floorScrollView.getHeight();
                // The list's one child is the floor-button column, whose height is compared with
                // the visible bottom.
                int contentHeight = floorScrollView.getChildAt(0).getMeasuredHeight();
                if (scrollY <= 0) {
                    touchCount++;
                    if (touchCount % 3 == 0)
                        upArrow.setVisibility(View.INVISIBLE);
                } else if (contentHeight <= scrollBottom) {
                    touchCount++;
                    if (touchCount % 3 == 0)
                        bottomArrow.setVisibility(View.INVISIBLE);
                } else {
                    upArrow.setVisibility(View.VISIBLE);
                    bottomArrow.setVisibility(View.VISIBLE);
                }
            }
            return false;
        }

    }

    /**
     * When the floor list first gains focus, shows the bottom arrow if the last floor button is
     * not on screen, meaning the list has more to scroll. floorList must hold a button for every
     * area id.
     */
    private class FloorFocusListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                FloorButton floorButton = (FloorButton) floorList.getChildAt(SiteData.current.areaIds.size() - 1);
                if (!checkIsVisible(getContext(), floorButton)) bottomArrow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the result of getLocalVisibleRect, which is true when any part of the view is
     * visible and replaces bounds with that visible part.
     */
    public static Boolean checkIsVisible(Context context, View view) {
        int screenWidth = getScreenSize(context).x;
        int screenHeight = getScreenSize(context).y;
        Rect bounds = new Rect(0, 0, screenWidth, screenHeight);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        if (view.getLocalVisibleRect(bounds)) {
            return true;
        } else {
            return false;
        }
    }

    private static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        return new Point(screenWidth, screenHeight);
    }

    /**
     * Builds a new MapView for SiteData.current and adds its markers, optional boundary lines and
     * one button per floor. The map is added to mapLayout last, so the overlay views are brought
     * back in front afterwards. Called at setup and after a site switch, once the old map and
     * buttons are removed.
     */
    private void initViews() {
        mapView = new MapView(getActivity(), new MarkerDrawableProvider());
        mapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mapLayout.addView(mapView);
        mapView.setOnFollowBlueDotAutoDisabled(new FollowDisabledListener());

        for (MapMarker marker : SiteData.current.markers) {
            // Gives 0 if the icon name has no drawable in this package; such a marker shows its
            // label only.
            int resID = getResources().getIdentifier(marker.iconName, "drawable", getActivity().getPackageName());
            if (resID != 0)
                mapView.addIcon(marker.position.getAreaId(), marker.position,
                        getResources().getDrawable(resID));
            // Each label is placed 50 map units away from its marker on the y axis; it is added
            // even when the marker has no icon.
            mapView.addLabel(marker.position.getAreaId(),
                    new MapPoint(marker.position.getX(), marker.position.getY() - 50),
                    marker.label);
        }

        // Needs Boundaries and the site's roads to hold an entry for every floor that has a map
        // controller.
        if (SiteData.showBoundaries) {
            for (Map.Entry<String, MapController> entry: mapView.mapControllers.entrySet()) {
                String floor = entry.getKey();
                MapController mapController = entry.getValue();
                // each polygon is drawn closed: the last vertex connects back to the first
                for (List<MapPoint> obstacle: Boundaries.obstacles.get(floor)) {
                    int start = 0, end;
                    // Each vertex is joined to the next, and the last to the first; for vertices
                    // A, B and C this draws AB, BC and CA.
                    while (start < obstacle.size()) {
                        end = start + 1;
                        mapController.addLine(obstacle.get(start), obstacle.get(end == obstacle.size()? 0 : end), Color.RED);
                        start = end;
                    }
                }
                for (List<MapPoint> curb: Boundaries.curbs.get(floor)) {
                    int start = 0, end;
                    while (start < curb.size()) {
                        end = start + 1;
                        mapController.addLine(curb.get(start), curb.get(end == curb.size()? 0 : end), Color.BLUE);
                        start = end;
                    }
                }
                // Roads are drawn as closed loops in the same way as obstacles and curbs.
                for (List<MapPoint> road: SiteData.current.roads.get(floor)) {
                    int start = 0, end;
                    while (start < road.size()) {
                        end = start + 1;
                        mapController.addLine(road.get(start), road.get(end == road.size()? 0 : end), Color.GREEN);
                        start = end;
                    }

                }
            }
        }

        mapView.setOnMapClickListener(new MapClickListener());

        // A button's index is its position in areaIds, which highlightFloor and
        // FloorItemClickListener use to find its floor.
        for (int i = 0; i < SiteData.current.areaIds.size(); i++) {
            String floor = SiteData.current.areaIds.get(i);
            FloorButton floorButton = new FloorButton(getActivity(), i, floor);
            floorList.addView(floorButton);
        }
        // Highlights the floor the new MapView currently displays.
        highlightFloor(SiteData.current.areaIds.indexOf(mapView.getLastAreaId()));

        // The buttons, floor list and arrows are raised above the newly added map so they stay
        // visible and clickable.
        mapLayout.bringChildToFront(followButton);
        mapLayout.bringChildToFront(localizationButton);
        mapLayout.bringChildToFront(floorScrollView);
        mapLayout.bringChildToFront(upArrow);
        mapLayout.bringChildToFront(bottomArrow);
        mapLayout.bringChildToFront(floorList);
    }

    /**
     * Lets callers draw points and lines in engine Location coordinates onto the map's per-floor
     * controllers.
     */
    public interface Drawer {
        void addPoint(Location point, int color);
        void clearAllPoints();
        void addLine(Location from, Location to, int color);
        void clearAllLines();
    }

    private class DrawerImpl implements Drawer {
        @Override
        public void addPoint(Location point, int color) {
            // The point's areaId must name one of the map's floors.
            mapView.mapControllers.get(point.areaId).addPoint(
                    new MapPoint(point.x, point.y),
                    color);
        }

        @Override
        public void clearAllPoints() {
            for (MapController controller : mapView.mapControllers.values()) {
                controller.clearPoints();
            }
        }

        @Override
        public void addLine(Location from, Location to, int color) {
            // The whole line goes on the from point's floor; the to point's areaId is not used.
            mapView.mapControllers.get(from.areaId).addLine(
                    new MapPoint(from.x, from.y),
                    new MapPoint(to.x, to.y),
                    color);
        }

        @Override
        public void clearAllLines() {
            for (MapController controller : mapView.mapControllers.values()) {
                controller.clearLines();
            }
        }
    }

    /**
     * Usable only after initViews has created mapView.
     */
    private Drawer drawer = new DrawerImpl();

    public Drawer getDrawer() {
        return drawer;
    }

    /**
     * Picks up the optional host callbacks and registers for site-switch and navigation events;
     * onDetach undoes the registrations.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof MapEngineReadyCallback)
                mapEngineReadyCallback = (MapEngineReadyCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement MapEngineReadyCallback");
        }
        if (context instanceof PoiClickedCallback)
            poiClickedCallback = (PoiClickedCallback) context;
        Client.AttachSiteSwitchListener(this);
        Navigation.AddListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // An owned engine is stopped on detach as well as on pause.
        if (ownEngine && engine != null)
            engine.stop();
        poiClickedCallback = null;
        Client.DettachSiteSwitchListener(this);
        Navigation.RemoveListener(this);
    }

    /**
     * An owned engine runs only while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (ownEngine && engine != null)
            engine.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ownEngine && engine != null)
            engine.start();
    }

    /**
     * Rebuilds the map for the new site. lastLocation is cleared so the first fix on the new site
     * is not compared with a point from the old one.
     */
    @Override
    public void onPostSiteSwitched(String name) {
        lastLocation = null;
        mapLayout.removeView(mapView);
        floorList.removeAllViews();
        initViews();
    }

    @Override
    public void onPreSiteSwitch(String name) {

    }

    /**
     * Clears old paths, then draws the route as segments between consecutive points, only where
     * both points are on the same floor. For A and B on floor 1 and C on floor 2 only AB is drawn.
     */
    @Override
    public void onNavigationStarted(List<Location> route) {
        for (Map.Entry<String, MapController> entry: mapView.mapControllers.entrySet())
            entry.getValue().clearPath();
        for (int i = 0; i < route.size() - 1; i++) {
            Location from = route.get(i), to = route.get(i + 1);
            if (from.areaId.equals(to.areaId))
                mapView.mapControllers.get(from.areaId).addPathLine(
                        new MapPoint(from.x, from.y, from.areaId),
                        new MapPoint(to.x, to.y, to.areaId),
                        colorOrange);
        }
        navigating = true;
        mapView.getCurrentMapController().refresh();
    }

    @Override
    public void onNavigationStopped() {
        for (Map.Entry<String, MapController> entry: mapView.mapControllers.entrySet())
            entry.getValue().clearPath();
        navigating = false;
    }

    /**
     * Toggles the engine, shared or owned; the buttons change later through EngineStatusListener.
     */
    private class LocateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (engine == null) {
                Log.d("velledor:sdk:MapFragment", "locEngine == null, maybe some permission not granted");
                return;
            }
            if (engineActive) {
                engine.stop();
            } else {
                engine.start();
            }
        }
    }

    private class FollowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MapFragment.this.setFollowMode(!headingEnabled, true);
        }
    }

    /**
     * changeMapController is false when MapView has already turned following off itself, so only
     * the fragment's flag and button change. Turning following on centers the map on the last fix
     * and highlights its floor.
     */
    private void setFollowMode(boolean enabled, boolean changeMapController) {
        headingEnabled = enabled;
        followButton.setImageResource(enabled? R.drawable.heading_enabled : R.drawable.heading_disabled);
        if (changeMapController)
            mapView.setFollowBlueDot(enabled);
        if (headingEnabled && lastLocation != null) {
            mapView.centerOn(lastLocation);
            highlightFloor(SiteData.current.areaIds.indexOf(lastLocation.getAreaId()));
        }
    }

    /**
     * Keeps the follow button in step when MapView reports that it turned following off.
     */
    private class FollowDisabledListener implements OnFollowBlueDotAutoDisabledListener {
        @Override
        public void onAutoDisabled() {
            MapFragment.this.setFollowMode(false, false);
        }
    }

    /**
     * Tapping the displayed floor does nothing. Another floor is shown and following is turned
     * off, so the next fix does not pull the map back.
     */
    private class FloorItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            FloorButton floorButton = (FloorButton) view;
            String floor = SiteData.current.areaIds.get(floorButton.floorIndex);
            if (mapView.getLastAreaId().equals(floor))
                return;
            highlightFloor(floorButton.floorIndex);
            mapView.switchArea(floor);
            MapFragment.this.setFollowMode(false, true);
        }
    }

    /**
     * Highlights the button at index and scrolls the list to it. An index of -1 matches no button,
     * so all highlights are cleared.
     */
    private void highlightFloor(int index) {
        for (int i = 0; i < SiteData.current.areaIds.size(); i++) {
            FloorButton floorButton = (FloorButton) floorList.getChildAt(i);
            if (i == index) {
                floorButton.setBackgroundColor(colorGray);
                floorScrollView.scrollTo(0, (int) floorButton.getY());
            } else {
                floorButton.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private class FloorButton extends androidx.appcompat.widget.AppCompatButton {
        public int floorIndex;

        public FloorButton(Context context, int floorIndex, String floor) {
            super(context);
            this.floorIndex = floorIndex;
            // The label is looked up by area id through LocaleText, always in English.
            setText(LocaleText.Get(Location.class, Locale.ENGLISH, floor));
            setOnClickListener(new FloorItemClickListener());
        }
    }

    /**
     * Reports the first POI on the displayed floor, in list order, that lies within one metre of
     * the tap. At 20 units per metre, a POI 15 units away is 0.75 metres off and counts.
     */
    private class MapClickListener implements OnMapClickListener {
        @Override
        public void onMapClick(PointF point) {
            if (poiClickedCallback != null) {
                String floor = mapView.getLastAreaId();
                float unitsPerMeter = SiteData.current.scales.get(floor);
                List<Poi> poiList = Poi.ListPoiBy("area_id", floor);
                for (Poi poi : poiList) {
                    if (Math.hypot(poi.getLocation().x - point.x, poi.getLocation().y - point.y) / unitsPerMeter <= 1) {
                        poiClickedCallback.onPoiClicked(poi);
                        return;
                    }
                }
            }
        }
    }
}
