/*
 * Captures standard output while ExampleActivity is created and Robolectric's clock advances, then
 * searches the text for the floor list, at least one location and a navigation to the Library with
 * one or more points. The original stream is restored and the captured text is echoed, so failures
 * still show what was printed.
 */
package velledor.lbs.sdk.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velledor.lbs.sdk.TestSite;

/** Runs the example under Robolectric for 20 s of its main looper and shows what it printed. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void examplePrintsFloorsLocationsAndANavigation() throws Exception {
        // Installs the sample site with no extra options before the activity reads it.
        TestSite.installed(Collections.<String, Object>emptyMap());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println land in the buffer at once, so nothing is lost when the
        // stream is swapped back.
        System.setOut(new PrintStream(printed, true));
        try {
            Robolectric.buildActivity(ExampleActivity.class).setup();
            // Advances the paused looper's clock by 20 seconds and runs every task posted within
            // it, without waiting that long in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        } finally {
            // Restored in finally so that output after a failed setup goes to the real console
            // again.
            System.setOut(out);
        }
        out.print(printed);
        String text = printed.toString();
        assertTrue(text, text.contains("Floors: [G, 1F]"));
        assertTrue(text, text.contains("Location: "));
        // The (?s) flag lets the dot match line breaks, because matches must cover the whole
        // output; [1-9][0-9]* rules out a count of zero points.
        assertTrue(text, text.matches("(?s).*Navigation to the Library: [1-9][0-9]* points.*"));
    }
}
