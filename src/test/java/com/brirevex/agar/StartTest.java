package com.brirevex.agar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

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
        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Host.waitLoaded();
        assertEquals("com.brirevex.agar.MonitoredActivity",
                     shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertTrue(Host.log(), Host.log().contains("playback started, sdk 1.0.5-87decb0"));
    }
}
