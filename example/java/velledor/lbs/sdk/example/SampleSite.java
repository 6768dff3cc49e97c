/*
 * Builds a site package in memory from the sample's text sources. Each database is created empty,
 * filled first by the library's schema script and then by the sample's own SQL, and its file bytes
 * go into the zip next to version.json and the floor images. publishCms places the same zip in the
 * folder layout a CMS serves, with a version.json beside it that holds the same version.
 */
package velledor.lbs.sdk.example;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Turns the sample site in text form (sample/site: SQL, floor images) into a site package zip
 * with a version.json of the given data version, and lays it out as a CMS serves it. Runs where
 * SQLiteDatabase does (Robolectric).
 */
public class SampleSite {
    public static final String NAME = "sample";
    public static final File DIR = new File("sample/site");

    public static byte[] zip(File workDir, String dataVersion) throws IOException {
        workDir.mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, "version.json", ("{\"data_version\": \"" + dataVersion + "\"}").getBytes(StandardCharsets.UTF_8));
            add(zip, "site.db", database(workDir, "site"));
            add(zip, "beacon/texaco.db", database(workDir, "texaco"));
            add(zip, "beacon/beacons.db", database(workDir, "beacons"));
            for (File map : new File(DIR, "maps").listFiles()) {
                add(zip, "maps/" + map.getName(), Files.readAllBytes(map.toPath()));
            }
        }
        return bytes.toByteArray();
    }

    /** Writes root/generated_assets/site/offline_data/{version.json, current_data.zip}. */
    public static void publishCms(File root, String dataVersion) throws IOException {
        File folder = new File(root, "generated_assets/" + NAME + "/offline_data");
        folder.mkdirs();
        Files.write(new File(folder, "current_data.zip").toPath(), zip(new File(root, "work"), dataVersion));
        Files.write(new File(folder, "version.json").toPath(),
                ("{\"data_version\": \"" + dataVersion + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] database(File workDir, String name) throws IOException {
        File file = new File(workDir, name + ".db");
        // Removed first so that each build starts from an empty database rather than adding rows
        // to one left by an earlier run.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try (InputStream schema = SampleSite.class.getResourceAsStream("/velledor/lbs/sdk/schema/" + name + ".sql")) {
            execute(db, new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
        execute(db, new String(Files.readAllBytes(new File(DIR, name + ".sql").toPath()), StandardCharsets.UTF_8));
        // Closing before the file is read back lets the bytes include all that was written.
        db.close();
        return Files.readAllBytes(file.toPath());
    }

    private static void execute(SQLiteDatabase db, String sql) {
        // Lines starting with -- are blanked, then the text is cut at each semicolon followed by
        // whitespace that reaches a line end; for example "create table A(x);\n-- note\ninsert
        // into A values(1);\n" gives the two statements without their semicolons. A semicolon
        // followed by more text on its line is not a cut.
        for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
            // Skips the empty pieces left by blank lines or comment-only text.
            if (!statement.isBlank()) {
                db.execSQL(statement);
            }
        }
    }

    private static void add(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
