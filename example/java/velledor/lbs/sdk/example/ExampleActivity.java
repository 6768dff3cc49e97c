/*
 * Runs the library end to end on a packaged sample site: onCreate builds the site zip, installs it
 * through Client, sets the pseudo engine through an extra setting and only then adds the map
 * fragment. Once the fragment hands over its engine, each location update is printed, and the
 * first one starts a single navigation to the Library POI. POI taps are printed as they arrive.
 */
package velledor.lbs.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import mtrec.lbsofflineclient.data.SiteData;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.core.MapEngine;
import velledor.lbs.sdk.core.Navigation;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;
import velledor.lbs.sdk.ui.MapFragment;

/**
 * The library's example: installs the sample site offline, shows the map with the pseudo engine
 * (a random walk on the site's roads), and prints the floors, the locations, POI taps and a
 * navigation to the Library that it starts from the first location.
 */
public class ExampleActivity extends Activity implements MapFragment.MapEngineReadyCallback, MapFragment.PoiClickedCallback {
    /**
     * Set by the first location update so that only one navigation is started, however many
     * updates follow.
     */
    private boolean navigationStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        // A generated id lets the fragment transaction below place the map into this view.
        root.setId(View.generateViewId());
        setContentView(root);
        try {
            byte[] site = SampleSite.zip(new File(getCacheDir(), "sample"), "1");
            Client.Configure(new ByteArrayInputStream(site), SampleSite.NAME, this);
        } catch (IOException e) {
            // Without the site there is nothing to show, so the failure is rethrown unchecked and
            // stops onCreate.
            throw new IllegalStateException("The sample site could not be installed", e);
        }
        System.out.println("Floors: " + SiteData.current.areaIds);
        Client.ConfigExtra(Map.<String, Object>of("velledor.lbs.sdk.core.MapEngineFactory:EngineType", "velledor.lbs.sdk.core.PseudoMapEngine"));
        getFragmentManager().beginTransaction().add(root.getId(), MapFragment.newInstance()).commit();
    }

    @Override
    public void onMapEngineReady(MapEngine engine) {
        engine.attachLocationUpdateCallback(location -> {
            System.out.printf("Location: %.1f, %.1f on %s%n", location.x, location.y, location.areaId);
            if (!navigationStarted) {
                navigationStarted = true;
                // Expects the site to hold a POI whose name is Library; the first match is taken.
                Poi library = Poi.ListPoiBy("name", "Library").get(0);
                List<Location> path = Navigation.Start(library, location);
                System.out.println("Navigation to the Library: " + path.size() + " points");
            }
        });
    }

    @Override
    public void onPoiClicked(Poi poi) {
        System.out.println("Tapped: " + poi.getInformationAsString("name"));
    }
}
