package velledor.lbs.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A site's data folder: prepare() keeps the current folder aside and leaves an empty one,
 * install() unpacks a site package into it, revert() puts the kept folder back.
 */
public class DataStorage {
    private final File directory;
    private final File keptCopy;

    public DataStorage(String dir) {
        this.directory = new File(dir);
        // The kept copy sits beside the folder, named with a .previous suffix.
        this.keptCopy = new File(dir + ".previous");
    }

    public void prepare() {
        // Only one copy is kept: an older one is deleted before the current folder takes its
        // place.
        delete(keptCopy);
        if (directory.exists()) {
            directory.renameTo(keptCopy);
        }
        // Created after the rename, so install writes into an empty folder.
        directory.mkdirs();
    }

    /**
     * Throws IOException when the stream is not a zip or holds no entry.
     */
    public void install(InputStream zip) throws IOException {
        ZipInputStream zipStream = new ZipInputStream(zip);
        int entries = 0;
        ZipEntry entry;
        while ((entry = zipStream.getNextEntry()) != null) {
            entries++;
            File target = new File(directory, entry.getName());
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }
            // Parents are made too, since a zip may list a file before its folder or leave out
            // folder entries.
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = zipStream.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            }
        }
        // A stream that yields no entry, such as one that is not a zip, is rejected here.
        if (entries == 0) {
            throw new IOException("Not a site package: no zip entry found");
        }
    }

    public void revert() {
        // Without a kept copy, the current folder is left as it is.
        if (keptCopy.exists()) {
            delete(directory);
            keptCopy.renameTo(directory);
        }
    }

    /**
     * Children are deleted first, since File.delete removes only empty folders.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
