/*
 * Checks how Agar starts. The launcher activity starts Agar, forwards to `MonitoredActivity` and
 * finishes. Config files from several places are applied in a fixed precedence, and `TIME_ACCEL`
 * divides every playback timer and is kept between 1 and 100.
 */
package com.brirevex.agar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import static com.brirevex.agar.Host.*;

import android.app.Activity;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void launcherStartsAgarThenTheRealActivity() throws Exception {
        Host.write(Host.external("config.json"), "{\"DEBUG\": true}");
        // Starting an activity not declared in the manifest now fails, so the forward must go to a
        // declared one.
        shadowOf(Host.app()).checkActivities(true);
        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Host.waitLoaded();
        assertEquals("com.brirevex.agar.MonitoredActivity",
                     shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertTrue(Host.log(), Host.log().contains("playback started, sdk 1.0.5-87decb0"));
    }

    @Test
    public void overridesApplyInOrderAndTimeAccelScalesEveryTimer() throws Exception {
        // `LOWERED_VOLUME` is set to 10 in the cache file, 20 in config.json, 30 in config2 and 40
        // in the package file; 40 wins. config2's `MONITOR_INTERVAL` (60) beats the cache's 50,
        // and the cache's `SHAKE_THRESHOLD` (7) survives because no other file sets it.
        Host.write(new File(new File(Host.app().getCacheDir(), "brirevex"), "config.json"), "{\"LOWERED_VOLUME\": 10, \"SHAKE_THRESHOLD\": 7, \"MONITOR_INTERVAL\": 50}");
        Host.write(Host.external("config2.json"), "{\"LOWERED_VOLUME\": 30, \"MONITOR_INTERVAL\": 60}");
        Host.write(Host.external("config.com.brirevex.agar.json"), "{\"LOWERED_VOLUME\": 40}");
        Host.start(", 'LOWERED_VOLUME': 20, 'TIME_ACCEL': 10", def("on_start", "", bx("set_timer", "20", "['name','tick']")), def("tick", "", ev("tick", "['dict']")));
        assertEquals(Arrays.asList(40, 60, 7), Arrays.asList(Agar.LOWERED_VOLUME, Agar.MONITOR_INTERVAL, Agar.SHAKE_THRESHOLD));
        // With `TIME_ACCEL` 10: 50 becomes 5, 15 becomes 1, and 5 also becomes 1, so a non-zero
        // time never drops to zero.
        assertEquals(Arrays.asList(0, 1, 1, 5), Arrays.asList(Agar.timeTransform(0), Agar.timeTransform(5), Agar.timeTransform(15), Agar.timeTransform(50)));
        AgarTest.resume();
        // The 20 s timer divided by 10 is 2 s: nothing runs at 1.9 s, and `tick` fires at 2 s.
        advance(1900);
        assertTrue(events.isEmpty());
        advance(100);
        assertEquals(Arrays.asList("tick {}"), events);
        // 0 is raised to 1 and 500 is capped at 100.
        Agar.loadConfig(new JSONObject("{\"TIME_ACCEL\": 0}"));
        assertEquals(1, Agar.TIME_ACCEL);
        Agar.loadConfig(new JSONObject("{\"TIME_ACCEL\": 500}"));
        assertEquals(100, Agar.TIME_ACCEL);
    }
}
