package com.brirevex.agar;

import static com.brirevex.agar.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AgarTest {
    @Before
    public void setUp() {
        Host.reset();
    }

    static ActivityController<MonitoredActivity> resume() {
        ActivityController<MonitoredActivity> c = Robolectric.buildActivity(MonitoredActivity.class).setup();
        idle();
        return c;
    }

    @Test
    public void visibilityReachesPlaybackAndCountsOnlyInteractiveTime() throws Exception {
        start("", def("on_interactivity", "'on'", ev("on", "['dict',['name','on']," + bx("session_length") + "]")));
        ActivityController<MonitoredActivity> c = resume();
        advance(5000);
        c.pause();
        advance(1100);
        advance(10000);
        c.resume();
        idle();
        assertEquals(Arrays.asList("on {True: 0}", "on {False: 6}", "on {True: 6}"), events);
    }

    @Test
    public void timerRunsAfterInteractiveSeconds() throws Exception {
        start("", def("on_start", "", bx("set_timer", "3", "['name','tick']")),
              def("tick", "", ev("tick", "['dict','s'," + bx("session_length") + "]")));
        advance(5000);
        assertTrue(events.isEmpty());
        resume();
        advance(2000);
        assertTrue(events.isEmpty());
        advance(1000);
        assertEquals(Arrays.asList("tick {'s': 3}"), events);
    }

    @Test
    public void controlReachesOnControl() throws Exception {
        start("", def("on_control", "'id','data'", ev("control", "['dict',['name','id'],['sub',['name','data'],'x']]")));
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("x", 5);
        Agar.control("button", data);
        idle();
        assertEquals(Arrays.asList("control {'button': 5}"), events);
    }

    @Test
    public void javaEventReturnsTheListenersAnswerAndNoneWhenItThrows() throws Exception {
        start("", def("on_control", "'id','data'", ev("answer", "['dict','a'," + bx("java_event", "'q'", "['dict','k',1]") + "]")));
        Agar.control("a", null);
        idle();
        Agar.registerListener((name, data) -> {
            if (name.equals("q")) throw new IllegalStateException("host fault");
            events.add(name + " " + MiniPython.toPyString(data));
            return null;
        });
        Agar.control("b", null);
        idle();
        assertEquals(Arrays.asList("q {'k': 1}", "answer {'a': {'k': 1}}", "answer {'a': None}"), events);
    }

    @Test
    public void sharedPrefsReadWriteAndChangeHook() throws Exception {
        start("", def("on_start", "",
                      ev("before", "['dict','v',['list'," + bx("is_sharedprefs_set", "'n'") + "," + bx("get_sharedprefs", "'n'", "7") + "]]"),
                      bx("set_sharedprefs", "['dict','n',3,'s','x','b',true]"),
                      ev("after", "['dict','v',['list'," + bx("get_sharedprefs", "'n'", "7") + "," + bx("get_sharedprefs", "'s'", "''")
                         + "," + bx("get_sharedprefs", "'b'", "false") + "]]")),
              def("on_sharedprefs_change", "'key'", ev("changed", "['dict','k',['name','key']]")));
        idle();
        assertEquals("before {'v': [False, 7]}", events.get(0));
        assertEquals("after {'v': [3, 'x', True]}", events.get(1));
        assertTrue(events.containsAll(Arrays.asList("changed {'k': 'n'}", "changed {'k': 's'}", "changed {'k': 'b'}")));
    }
}
