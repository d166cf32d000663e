/*
 * Test helpers that start the launcher activity under Robolectric and poll the database until the
 * launch's writes stop changing it. launch takes a snapshot, creates the activity, then waits.
 * awaitChange drives the main looper between reads, so callbacks posted there can run. A change
 * only counts once the stored tree has stayed the same for a second.
 */
package com.zenvenix.wifihotspot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fasterxml.jackson.core.util.TrackerKeys;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Map;
import java.util.Objects;

/**
 * The README's start command: launches the app's launcher activity once against the database
 * that tracker.firebase.url names, and waits until that launch's records are stored there.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launchOnce() throws Exception {
        launch();
    }

    /**
     * Starts the launcher activity, then waits for its records.
     */
    public static Map<String, Object> launch() throws Exception {
        // The snapshot must come before setup. Otherwise a fast write could already be in the
        // snapshot, and the wait would never see a change.
        Object before = stored();
        Robolectric.buildActivity(MainActivity.class).setup();
        return awaitChange(before);
    }

    /**
     * Runs the main looper until the stored database differs from before and has stayed the
     * same for a second; returns it.
     */
    public static Map<String, Object> awaitChange(Object before) throws Exception {
        Object stored = before;
        long deadline = System.currentTimeMillis() + 30000;
        // Long.MAX_VALUE keeps the loop running until the first change sets a real settle time.
        long settled = Long.MAX_VALUE;
        while (Objects.equals(stored, before) || System.currentTimeMillis() < settled) {
            assertTrue("the launch's records did not arrive", System.currentTimeMillis() < deadline);
            // Idling runs what is queued on the main looper, which otherwise only happens when the
            // test asks for it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            Object now = stored();
            if (!Objects.equals(now, stored)) {
                stored = now;
                // Each new change restarts the one-second quiet period. Writes 0.5 s apart
                // therefore keep extending the wait, up to the 30-second deadline.
                settled = System.currentTimeMillis() + 1000;
            }
        }
        return (Map<String, Object>) stored;
    }

    /**
     * The whole database, read over the REST API.
     */
    public static Object stored() throws Exception {
        // Reads the whole tree from the root's .json. Objects become maps and whole numbers become
        // Integers.
        return new ObjectMapper().readValue(new URL(TrackerKeys.FIREBASE_URL + "/.json"), Object.class);
    }
}
