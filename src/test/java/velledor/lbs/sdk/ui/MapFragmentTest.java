/*
 * Tests MapFragment inside a bare Activity under Robolectric. Before each test the sample site is
 * installed, English floor names are set, and a fresh fragment is added and the main looper idled.
 * Helpers find the MapView among the map layout's children, read floor buttons, find the resource
 * an image button was made from and read a view's solid colour. Another helper draws the map into
 * a 300×300 bitmap and returns the shadow canvas that recorded its circles, lines and text. The
 * tests press floor, follow and locate buttons, send scans and touches, start navigation or switch
 * sites, and then check these views and drawings.
 */
package velledor.lbs.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mtrec.lbsofflineclient.data.MapPoint;
import mtrec.lbsofflineclient.data.SiteData;
import mtrec.lbsofflineclient.map.MapView;
import mtrec.lbsofflineclient.model.MapMarker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.R;
import velledor.lbs.sdk.TestSite;
import velledor.lbs.sdk.core.MapEngine;
import velledor.lbs.sdk.core.MapEngineFactory;
import velledor.lbs.sdk.core.Navigation;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;
import velledor.lbs.sdk.example.SampleSite;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    /** Hosts the fragment and records POI taps. */
    public static class Host extends Activity implements MapFragment.PoiClickedCallback {
        /**
         * Filled in tap order; the tap test expects exactly one entry.
         */
        final List<Poi> clicked = new ArrayList<>();

        @Override
        public void onPoiClicked(Poi poi) {
            clicked.add(poi);
        }
    }

    /**
     * The application from the install in showMap; scans and the permission denial go through it.
     */
    private Application app;
    /**
     * Tests that build a new activity assign it here, so the helpers then read that activity's
     * views.
     */
    private Host host;

    @Before
    public void showMap() throws Exception {
        app = TestSite.installed(Collections.<String, Object>emptyMap());
        // The floor buttons' labels are expected to come from these texts, as the first test
        // checks.
        LocaleText.SetTextsFor(Location.class, Locale.ENGLISH, Map.of("G", "Ground Floor", "1F", "First Floor"));
        host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow attaches the fragment before returning, and the idle then runs whatever the
        // fragment posted to the main looper.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, MapFragment.newInstance()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks the view up on every call instead of keeping it, so a replaced MapView is seen after a
     * site switch. Returns null when no child is a MapView.
     */
    private MapView mapView() {
        RelativeLayout layout = host.findViewById(R.id.map_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof MapView) return (MapView) layout.getChildAt(i);
        }
        return null;
    }

    private View floor(int index) {
        return ((LinearLayout) host.findViewById(R.id.floor_list)).getChildAt(index);
    }

    /**
     * Robolectric's shadow drawable keeps the resource id it was created from, which tells which
     * icon the button shows now.
     */
    private static int image(int id, Activity activity) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Throws ClassCastException unless the background is a ColorDrawable, which the floor buttons
     * are expected to use.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * A new canvas on every call means the recorded history covers only this one draw of the map.
     */
    private ShadowLegacyCanvas drawn() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        mapView().draw(canvas);
        return Shadow.extract(canvas);
    }

    @Test
    public void floorButtonsAreNamedAndSwitchTheMapTurningFollowingOff() {
        assertEquals("Ground Floor", ((android.widget.Button) floor(0)).getText().toString());
        assertEquals("First Floor", ((android.widget.Button) floor(1)).getText().toString());
        host.findViewById(R.id.btnFollowBlueDot).performClick();
        assertEquals(R.drawable.heading_enabled, image(R.id.btnFollowBlueDot, host));

        // Choosing a floor by hand is expected to show that floor and to turn following off again.
        floor(1).performClick();
        assertEquals("1F", mapView().getLastAreaId());
        assertEquals(Color.TRANSPARENT, background(floor(0)));
        assertEquals(R.drawable.heading_disabled, image(R.id.btnFollowBlueDot, host));
    }

    @Test
    public void locationUpdateShowsTheDotAndHighlightsItsFloor() {
        floor(1).performClick();
        // The highlight is expected to follow the floor of the computed position, ground, even
        // while the first floor is the one being viewed.
        TestSite.scan(app, "aa:00:00:00:00:01", "-40", "aa:00:00:00:00:02", "-70", "aa:00:00:00:00:03", "-90");
        assertEquals(Color.rgb(146, 147, 151), background(floor(0)));
        assertEquals(Color.TRANSPARENT, background(floor(1)));
        // Shows the ground floor so that the drawing holds the location dot.
        floor(0).performClick();
        ShadowLegacyCanvas canvas = drawn();
        // Only the dot is drawn as a circle, and its centre is expected at canvas point (10, 0).
        assertEquals(1, canvas.getCirclePaintHistoryCount());
        assertEquals(10, canvas.getDrawnCircle(0).centerX, 1e-3);
        assertEquals(0, canvas.getDrawnCircle(0).centerY, 1e-3);

        // a fix on another floor takes the map and the highlight there
        TestSite.scan(app, "bb:00:00:00:00:01", "-40", "bb:00:00:00:00:02", "-70");
        assertEquals("1F", mapView().getLastAreaId());
        assertEquals(Color.rgb(146, 147, 151), background(floor(1)));
        assertEquals(Color.TRANSPARENT, background(floor(0)));
    }

    @Test
    public void anOwnedEngineThatFailsToInitializeLeavesTheHostRunning() throws Exception {
        // A new host is built after reinstalling, with fine location denied, so the engine the
        // fragment makes for itself cannot initialize.
        TestSite.installed(Collections.<String, Object>emptyMap());
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, MapFragment.newInstance()).commitNow();
        // Drives a full lifecycle including a second pause; the test expects no exception to
        // escape and a toast whose text starts with Unhandled exception.
        controller.pause().resume().pause().stop().destroy();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unhandled exception"));
    }

    @Test
    public void aMapOfASharedEngineKeepsItAcrossRecreation() {
        // The engine is made here and passed in, so the fragment is given it instead of creating
        // its own.
        MapEngine engine = MapEngineFactory.Create(app);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, MapFragment.newInstance(engine)).commitNow();
        // recreate destroys and rebuilds the activity. Pressing locate afterwards stopping this
        // very engine shows that the rebuilt fragment still holds it.
        host = controller.recreate().get();
        host.findViewById(R.id.localization_btn).performClick();
        assertFalse(engine.isActive());
    }

    @Test
    public void aMarkerWithoutItsIconStillShowsItsLabel() {
        // An icon name with no matching image is added to the current site data before a new host
        // and fragment are built, so that they load it.
        SiteData.current.markers.add(new MapMarker("nosuchicon", new MapPoint(150, 110, "G"), "Stall"));
        host = Robolectric.buildActivity(Host.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, MapFragment.newInstance()).commitNow();
        assertEquals("Stall", drawn().getDrawnTextEvent(1).text);
    }

    @Test
    public void locateButtonStopsAndStartsTheEngine() {
        // The orange target means the engine is running when the map first shows.
        assertEquals(R.drawable.target_orange_with_bg, image(R.id.localization_btn, host));
        host.findViewById(R.id.localization_btn).performClick();
        assertEquals(R.drawable.target_with_bg, image(R.id.localization_btn, host));
        // While the engine is stopped, the follow button is hidden.
        assertEquals(View.GONE, host.findViewById(R.id.btnFollowBlueDot).getVisibility());
        host.findViewById(R.id.localization_btn).performClick();
        assertEquals(R.drawable.target_orange_with_bg, image(R.id.localization_btn, host));
    }

    @Test
    public void tapNearAPoiReportsIt() {
        long now = SystemClock.uptimeMillis();
        // All four events share one timestamp, so each down and up pair is an instant tap. Of the
        // two taps, only one is expected to report a POI, the Cafe.
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 26, 20, 0));
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 26, 20, 0));
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 60, 0));
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 60, 0));
        assertEquals(1, host.clicked.size());
        assertEquals("Cafe", host.clicked.get(0).getInformationAsString("name"));
    }

    @Test
    public void navigationDrawsThePathPerFloorAndEndsNearTheDestination() {
        final List<String> told = new ArrayList<>();
        // The listener is registered on Navigation itself and records calls in order.
        Navigation.AddListener(new Navigation.NavigationListener() {
            public void onNavigationStarted(List<Location> path) { told.add("started"); }
            public void onNavigationStopped() { told.add("stopped"); }
        });
        // Navigation runs from (10, 0) on the ground floor to the first POI named Library.
        Navigation.Start(Poi.ListPoiBy("name", "Library").get(0), new Location(10, 0, "G"));
        // Two line draws are expected on each floor, so the path is drawn floor by floor rather
        // than all at once.
        assertEquals(2, drawn().getLinePaintHistoryCount());
        floor(1).performClick();
        assertEquals(2, drawn().getLinePaintHistoryCount());

        // A position near the Library is expected to end navigation: stopped is reported and no
        // path lines remain.
        TestSite.scan(app, "bb:00:00:00:00:02", "-50");
        assertEquals(List.of("started", "stopped"), told);
        assertEquals(0, drawn().getLinePaintHistoryCount());
    }

    @Test
    public void siteSwitchRebuildsTheFloors() throws Exception {
        MapView before = mapView();
        // Configures the client again with a freshly zipped copy of the sample site. The fragment
        // must replace its MapView and rebuild the two floor buttons.
        Client.Configure(new ByteArrayInputStream(SampleSite.zip(new File(app.getCacheDir(), "again"), "2")), SampleSite.NAME, app);
        assertNotSame(before, mapView());
        assertEquals(2, ((LinearLayout) host.findViewById(R.id.floor_list)).getChildCount());
        // The floors' key order is expected to put 1F second, after G.
        assertEquals("1F", mapView().mapControllers.keySet().toArray()[1]);
    }
}
