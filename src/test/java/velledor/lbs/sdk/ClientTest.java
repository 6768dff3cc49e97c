/*
 * Exercises Client's entry points under Robolectric. It covers offline configuration from a zip
 * stream, rejection of broken or table-less data, and the permission check. It also covers update
 * checks and downloads against a local HTTP server acting as the CMS, ConfigExtra's setting of
 * static fields by name, and a custom POI repository. Most tests begin with TestSite.installed,
 * which resets Client's static state and installs version 1 of the sample site. That gives each
 * test known data and lets it confirm that a failure leaves that data in place.
 */
package velledor.lbs.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteDebug;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mtrec.lbsofflineclient.data.SiteData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;
import velledor.lbs.sdk.datastore.ReadOnlyRepository;
import velledor.lbs.sdk.example.SampleSite;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /**
     * The local CMS server, if a test started one; it is stopped after each test so its port is
     * released.
     */
    private HttpServer cms;

    @After
    public void tearDown() {
        if (cms != null) cms.stop(0);
    }

    /**
     * Reads a file of the installed site from the app's lbs_data/sample directory as UTF-8, to see
     * which version is on disk.
     */
    private String siteFile(Application app, String name) throws IOException {
        return new String(Files.readAllBytes(new File(app.getDir("lbs_data", 0), "sample/" + name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void configureOfflineInstallsAndLoadsTheSite() throws Exception {
        final List<String> calls = new ArrayList<>();
        // This resets the listeners and installs version 1 first, so the listener attached next is
        // the only one and sees only the switch to version 7.
        TestSite.installed(Collections.<String, Object>emptyMap());
        Client.AttachSiteSwitchListener(new Client.SiteSwitchListener() {
            public void onPreSiteSwitch(String site) { calls.add("pre " + site); }
            public void onPostSiteSwitched(String site) { calls.add("post " + site + " " + SiteData.current.areaIds); }
        });
        Application app = TestSite.app();
        // Configure takes a zip stream of the site, the site name and the app; here the version 7
        // zip is built in the cache folder.
        Client.Configure(new ByteArrayInputStream(SampleSite.zip(new File(app.getCacheDir(), "w"), "7")), "sample", app);

        assertEquals("7", Client.GetDataVersion());
        // The pre call comes before the new data is loaded and the post call after it, when
        // SiteData.current already holds the new areas.
        assertEquals(List.of("pre sample", "post sample [G, 1F]"), calls);
        assertEquals(20f, SiteData.current.scales.get("1F"), 0);
        assertEquals(2, SiteData.current.roads.get("G").size());
        assertEquals("Entrance", SiteData.current.markers.get(0).label);
        List<String> names = new ArrayList<>();
        for (Poi poi : Poi.ListPoiBy("area_id", "G")) names.add(poi.getInformationAsString("name"));
        Collections.sort(names);
        // Sorting removes any dependence on the order in which the store lists POIs.
        assertEquals(List.of("Boiler", "Cafe", "Corridor"), names);
        // the POI store closes the databases that it read
        String texaco = new File(app.getDir("lbs_data", 0), "sample/beacon/texaco.db").getPath();
        for (SQLiteDebug.DbStats stats : SQLiteDebug.getDatabaseInfo().dbStats) assertNotEquals(texaco, stats.dbName);
    }

    @Test
    public void brokenZipGivesIOExceptionAndTheEarlierDataBack() throws Exception {
        Application app = TestSite.installed(Collections.<String, Object>emptyMap());
        try {
            Client.Configure(new ByteArrayInputStream("not a zip".getBytes()), "sample", app);
            fail();
        } catch (IOException expected) {
            // An unreadable archive surfaces as a plain IOException, not StreamCorruptedException,
            // which is used for readable zips with bad content.
            assertFalse(expected instanceof StreamCorruptedException);
        }
        // version.json and site.db of version 1 are still on disk after the failure.
        assertTrue(siteFile(app, "version.json").contains("\"1\""));
        assertTrue(new File(app.getDir("lbs_data", 0), "sample/site.db").exists());
    }

    @Test
    public void missingPermissionIsNamed() throws Exception {
        Application app = TestSite.app();
        // Only fine location is denied; the SecurityException arrives instead of a zip error, so
        // the check runs before the empty stream is read, and its message names the permission.
        org.robolectric.Shadows.shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            Client.Configure(new ByteArrayInputStream(new byte[0]), "sample", app);
            fail();
        } catch (SecurityException expected) {
            assertEquals("Missing Permission: android.permission.ACCESS_FINE_LOCATION", expected.getMessage());
        }
    }

    @Test(expected = StreamCorruptedException.class)
    public void dataWithoutTablesIsCorrupted() throws Exception {
        File work = new File(TestSite.app().getCacheDir(), "bad");
        // A zip holding only version.json is a readable archive with no tables, which Configure
        // reports as StreamCorruptedException.
        byte[] zip = onlyVersion(work, "9");
        Client.Configure(new ByteArrayInputStream(zip), "sample", TestSite.app());
    }

    /**
     * Builds in memory a zip whose only entry is version.json, naming the given data version.
     */
    private static byte[] onlyVersion(File work, String version) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("version.json"));
            zip.write(("{\"data_version\": \"" + version + "\"}").getBytes());
        }
        return bytes.toByteArray();
    }

    /** Serves folder as a CMS on 127.0.0.1; gives its address. */
    private String serve(final File folder) throws IOException {
        // Port 0 lets the system choose a free port, which is read back for the returned address.
        cms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cms.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // Missing files get 404; a length of -1 tells HttpServer that no body follows, which
            // an empty body needs.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cms.start();
        return "http://127.0.0.1:" + cms.getAddress().getPort();
    }

    /**
     * Records every callback as a string, so a test can assert the whole sequence.
     */
    private static class Result implements Client.DataUpdateQueryCallback, Client.DataUpdateCallback {
        final List<String> calls = new ArrayList<>();
        public void onUpdateAvailable(String version) { calls.add("update " + version); }
        public void onLatestVersion() { calls.add("latest"); }
        public void onQueryFailed(Exception e) { calls.add("failed " + e.getMessage()); }
        public void onProgressUpdated(int progress) { calls.add("progress " + progress); }
        public void onFailed(Exception e) { calls.add("failed"); }
        public void onCompleted() { calls.add("completed"); }
        /**
         * Finished once a callback other than progress has arrived, since progress calls come
         * before the final result.
         */
        boolean done() { return !calls.isEmpty() && !calls.get(calls.size() - 1).startsWith("progress"); }
    }

    @Test
    public void cmsReportsUpdatesAndUpdateDataReloadsTheSite() throws Exception {
        Application app = TestSite.installed(Collections.<String, Object>emptyMap());
        Result offline = new Result();
        // Before a CMS address is configured, the check fails straight away with the message "CMS
        // not set".
        Client.CheckDataUpdate(offline, app);
        assertEquals(List.of("failed CMS not set"), offline.calls);

        File folder = new File("target/cms");
        SampleSite.publishCms(folder, "2");
        // Configuring with a URL string points Client at the CMS; version 2 is published while
        // version 1 is installed.
        Client.Configure(serve(folder), "sample", app);
        final Result check = new Result(), update = new Result(), latest = new Result(), missing = new Result();
        Client.CheckDataUpdate(check, app);
        // Callbacks arrive later; await runs the main looper until done holds or 5 s pass.
        TestSite.await(check::done);
        assertEquals(List.of("update 2"), check.calls);

        Client.UpdateData(update, app);
        TestSite.await(update::done);
        // A good update reports progress 1 and 50 before completed, and afterwards version 2 is
        // the loaded one.
        assertEquals(List.of("progress 1", "progress 50", "completed"), update.calls);
        assertEquals("2", Client.GetDataVersion());

        Client.CheckDataUpdate(latest, app);
        // This overload queries the named site, which this CMS does not serve, so the query fails
        // with the HTTP status.
        Client.CheckDataUpdate("nosuchsite", missing, app);
        TestSite.await(() -> latest.done() && missing.done());
        assertEquals(List.of("latest"), latest.calls);
        assertTrue(missing.calls.get(0).startsWith("failed HTTP 404"));

        // With 2 installed, 10 must count as newer, which ordering versions as text would not
        // give, since "10" sorts before "2".
        SampleSite.publishCms(folder, "10");
        final Result longer = new Result();
        Client.CheckDataUpdate(longer, app);
        TestSite.await(longer::done);
        assertEquals(List.of("update 10"), longer.calls);
    }

    @Test
    public void failedDownloadOrInvalidDataKeepsTheEarlierData() throws Exception {
        Application app = TestSite.installed(Collections.<String, Object>emptyMap());
        // The CMS folder starts empty, so the first download gets a 404.
        File folder = new File(app.getCacheDir(), "cms");
        File zip = new File(folder, "generated_assets/sample/offline_data/current_data.zip");
        Client.Configure(serve(folder), "sample", app);
        final Result notFound = new Result(), invalid = new Result();
        Client.UpdateData(notFound, app);
        TestSite.await(notFound::done);
        // A failed download stops after progress 1 and keeps version 1 on disk.
        assertEquals(List.of("progress 1", "failed"), notFound.calls);
        assertTrue(siteFile(app, "version.json").contains("\"1\""));

        zip.getParentFile().mkdirs();
        // Now the download succeeds but holds no tables: the failure comes after progress 50, and
        // version 1 stays both loaded and on disk.
        Files.write(zip.toPath(), onlyVersion(folder, "3"));
        Client.UpdateData(invalid, app);
        TestSite.await(invalid::done);
        assertEquals(List.of("progress 1", "progress 50", "failed"), invalid.calls);
        assertEquals("1", Client.GetDataVersion());
        assertEquals(List.of("G", "1F"), SiteData.current.areaIds);
        assertTrue(siteFile(app, "version.json").contains("\"1\""));
    }

    /**
     * Public and static so that ConfigExtra can set it through the key
     * velledor.lbs.sdk.ClientTest:option.
     */
    public static String option = "unset";

    @Test
    public void configExtraSetsStaticFieldsAndSkipsBadKeys() {
        java.util.Map<String, Object> options = new java.util.LinkedHashMap<>();
        // Keys have the form class:field. A key with no colon and a key naming a missing field are
        // skipped without an exception, and the valid key between them still applies.
        options.put("no colon", "x");
        options.put("velledor.lbs.sdk.ClientTest:option", "set");
        options.put("velledor.lbs.sdk.ClientTest:nosuchfield", "x");
        Client.ConfigExtra(options);
        assertEquals("set", option);
    }

    @Test
    public void repositoryGivenToUseIsWhatPoisAreListedFromAcrossConfigure() throws Exception {
        Application app = TestSite.installed(Collections.<String, Object>emptyMap());
        final Poi kiosk = new Poi("9", new Location(5, 5, "G"), java.util.Map.<String, Object>of("name", "Kiosk"));
        // Use supplies the repository that Poi lookups read from; this one holds only a Kiosk.
        Client.Use(new ReadOnlyRepository<Poi>() {
            public void initiate() { }
            public Poi getById(String id) { return kiosk; }
            public List<Poi> getAll() { return List.of(kiosk); }
        });
        // The repository set by Use survives a later Configure, so the site's Library is not
        // listed.
        Client.Configure(new ByteArrayInputStream(SampleSite.zip(new File(app.getCacheDir(), "w"), "1")), "sample", app);
        assertEquals(List.of(kiosk), Poi.ListPoiBy("name", "Kiosk"));
        assertTrue(Poi.ListPoiBy("name", "Library").isEmpty());
    }
}
