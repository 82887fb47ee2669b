package com.brirevex.agar;

import static com.brirevex.agar.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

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
        write(external("playback.jmp"), "not a playback");
        Agar.queueMessage(Agar.Message.UpdatePlayback, 0);
        Agar.control("button", data);
        idle();
        assertTrue(Agar.mHandler.getLooper().getThread().isAlive());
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

    @Test
    public void audioLowersTheHostPlayersUntilItEnds() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer host = new MediaPlayer();
        HostAudioTracker.register(host);
        start(", 'LOWERED_VOLUME': 40, 'ANALYTICS_DISPATCH_INTERVAL': 1",
              def("on_control", "'id','d'", ev("ms", "['dict','ms'," + bx("play_audio", "['dict','file','config.json']") + "]")),
              def("on_audio_start", "'n'", ev("start", "['dict','n',['name','n']]")),
              def("on_audio_end", "'n'", ev("end", "['dict','n',['name','n']]")));
        Agar.control("x", null);
        idle();
        resume();
        Agar.control("x", null);
        idle();
        assertEquals(0.4f, shadowOf(host).getLeftVolume(), 1e-6);
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        advance(3000);
        advance(1000);
        assertEquals(1.0f, shadowOf(host).getLeftVolume(), 1e-6);
        assertEquals(Arrays.asList("ms {'ms': 0}", "start {'n': 'config.json'}", "ms {'ms': 3000}", "end {'n': 'config.json'}"), events);
        assertTrue(stubOut.toString(), stubOut.toString().contains("event play {"));
        assertTrue(stubOut.toString().contains("event volumechange {"));
    }

    @Test
    public void leavingStopsAudioShakeAndVibration() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        SensorManager sm = app().getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start(", 'ANALYTICS_DISPATCH_INTERVAL': 1",
              def("on_interactivity", "'on'", "['if',['name','on'],[" + bx("play_audio", "['dict','file','config.json']") + ","
                  + bx("set_shake", "true") + "," + bx("vibrate", "['list',0,500,200,500]") + "]]"),
              def("on_audio_start", "'n'"), def("on_audio_aborted", "'n'", ev("aborted", "['dict','n',['name','n']]")));
        ActivityController<MonitoredActivity> c = resume();
        ShadowVibrator vibrator = shadowOf(app().getSystemService(Vibrator.class));
        assertArrayEquals(new long[] { 0, 500, 200, 500 }, vibrator.getPattern());
        assertTrue(Agar.mPlayer.isPlaying() && vibrator.isVibrating() && !shadowOf(sm).getListeners().isEmpty());
        c.pause();
        advance(1100);
        advance(1000);
        assertFalse(Agar.mPlayer.isPlaying() || vibrator.isVibrating() || !shadowOf(sm).getListeners().isEmpty());
        assertEquals(Arrays.asList("aborted {'n': 'config.json'}"), events);
        assertTrue(stubOut.toString(), stubOut.toString().contains("event audioabort {"));
        assertTrue(stubOut.toString().contains("adabortedvisibility"));
    }

    @Test
    public void shakeReachesPlaybackOncePerTwoSecondsAndReportsTheLargest() throws Exception {
        SensorManager sm = app().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        start(", 'ANALYTICS_DISPATCH_INTERVAL': 1",
              def("on_interactivity", "'on'", "['if',['name','on'],[" + bx("set_shake", "true") + "]]"),
              def("on_shake", "'f'", ev("shake", "['dict','big',['>',['name','f'],400]]")));
        ActivityController<MonitoredActivity> c = resume();
        long t = 1000000000L;
        for (int i = 0; i <= 120; ++i, t += 20000000L) {
            float x = i == 50 || i == 110 ? 30 : i == 100 ? 5 : 0;
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                                                    .setValues(new float[] { x, 0, 10 }).setTimestamp(t).build());
        }
        idle();
        assertEquals(Arrays.asList("shake {'big': True}"), events);
        c.pause();
        advance(1100);
        advance(1000);
        assertTrue(stubOut.toString(), stubOut.toString().contains("event largestshake {"));
    }

    @Test
    public void devicesAndAppFactsReachThePlayback() throws Exception {
        String[] facts = { "brirevex_version", "get_sdk_version", "is_connected", "epoch", "volume", "session_length", "get_distinct_id", "is_headset_connected", "locale", "get_model", "package_name", "api_level", "carrier", "screen_dimensions", "screen_pixels", "package_info", "current_activity", "get_connectivity_info", "load_count", "localtime" };
        StringBuilder dict = new StringBuilder("['dict'");
        for (String f : facts) dict.append(",'").append(f).append("',").append(bx(f));
        start("", def("on_control", "'id','d'",
                      "['assign',['name','l'],['list',1,2,3]]", bx("random_shuffle", "['name','l']"), "['print','shuffled',['name','l']]",
                      ev("facts", dict + ",'shuffled',['name','l'],'installed',['list'," + bx("is_package_installed", "'com.brirevex.agar'")
                         + "," + bx("is_package_installed", "'no.such'") + "],'local',['list'," + bx("is_local", "'config.json'") + ","
                         + bx("is_local", "'x.mp3'") + "],'downloaded'," + bx("is_downloaded", "'http://127.0.0.1/a'")
                         + ",'random',['list'," + bx("random_int", "1") + "," + bx("random_choice", "['list',7]") + "]]")));
        resume();
        Agar.control("facts", null);
        idle();
        Map<?, ?> m = last;
        assertEquals(1, m.get("brirevex_version"));
        assertEquals("1.0.5-87decb0", m.get("get_sdk_version"));
        assertEquals(System.currentTimeMillis() / 1000.0, (Integer) m.get("epoch"), 5);
        assertEquals("com.brirevex.agar", m.get("package_name"));
        assertEquals(35, m.get("api_level"));
        assertEquals("eng-usa", m.get("locale"));
        assertEquals("com.brirevex.agar.MonitoredActivity", m.get("current_activity"));
        assertEquals(16, ((String) m.get("get_distinct_id")).length());
        assertEquals(0, m.get("load_count"));
        assertEquals(7, ((List<?>) m.get("localtime")).size());
        List<?> wh = (List<?>) m.get("screen_dimensions");
        assertEquals((Integer) wh.get(0) * (Integer) wh.get(1), m.get("screen_pixels"));
        assertTrue(((Map<?, ?>) m.get("package_info")).containsKey("versionCode"));
        assertTrue(((Map<?, ?>) m.get("get_connectivity_info")).containsKey("active_network_info"));
        assertEquals(Arrays.asList(1, 2, 3), new TreeSet<Object>((List<?>) m.get("shuffled")).stream().toList());
        assertEquals(Arrays.asList(true, false), m.get("installed"));
        assertEquals(Arrays.asList(true, false), m.get("local"));
        assertEquals(false, m.get("downloaded"));
        assertEquals(Arrays.asList(0, 7), m.get("random"));
        assertTrue(log().contains("shuffled ["));
    }

    @Test
    public void intentsAreMadeAndStarted() throws Exception {
        start("", def("on_control", "'id','d'", bx("start_activity", bx("make_intent", "['name','d']"))));
        Map<String, Object> d = new HashMap<String, Object>();
        d.put("url", "http://127.0.0.1/page");
        d.put("category", "c.at");
        d.put("n", 3);
        Agar.control("go", d);
        d = new HashMap<String, Object>();
        d.put("class", "com.brirevex.agar.MonitoredActivity");
        d.put("action", "a.b");
        d.put("flag", true);
        Agar.control("go", d);
        Agar.control("go", Collections.singletonMap("component", "no.such.app"));
        Agar.control("go", Collections.singletonMap("x", Arrays.asList(1)));
        idle();
        Intent named = shadowOf(app()).getNextStartedActivity();
        assertEquals("a.b", named.getAction());
        assertEquals("com.brirevex.agar.MonitoredActivity", named.getComponent().getClassName());
        assertTrue(named.getBooleanExtra("flag", false));
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/page", view.getDataString());
        assertTrue(view.hasCategory("c.at") && view.getIntExtra("n", 0) == 3);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(log(), log().contains("ValueError: Cannot find launch class for no.such.app"));
        assertTrue(log().contains("ValueError: Can't make intent extra key x value type list in dict {'x': [1]}"));
    }

    @Test
    public void hostVolumesAreKeptAndAppliedScaledByTheCurrentPercentage() {
        MediaPlayer mp = new MediaPlayer();
        HostAudioTracker.register(mp);
        HostAudioTracker.setVolume(mp, 0.8f, 2f);
        SoundPool sp = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        HostAudioTracker.register(sp);
        int sound = sp.load("/a.ogg", 1);
        float[] track = new float[2];
        AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                       1024, AudioTrack.MODE_STREAM) {
            @Override
            public int setStereoVolume(float left, float right) {
                track[0] = left;
                track[1] = right;
                return 0;
            }
        };
        HostAudioTracker.register(at);
        HostAudioTracker.setVolume(at, 0.6f, -1f);
        HostAudioTracker.reduceVolumes(50);
        int stream = HostAudioTracker.SoundPoolPlay(sp, sound, 0.6f, 0.6f, 1, 0, 1f);
        HostAudioTracker.android_media_SoundPool_setVolume(sp, stream, 0.2f, 1.4f);
        assertEquals(0.4f, shadowOf(mp).getLeftVolume(), 1e-6);
        assertEquals(0.5f, shadowOf(mp).getRightVolume(), 1e-6);
        assertEquals(0.3f, shadowOf(sp).getPathPlaybacks("/a.ogg").get(0).leftVolume, 1e-6);
        assertArrayEquals(new float[] { 0.3f, 0f }, track, 1e-6f);
        assertArrayEquals(new float[] { 0.2f, 1f }, Arrays.copyOfRange(HostAudioTracker.mSoundPools.get(0).volumes, 2 * stream, 2 * stream + 2), 1e-6f);
        HostAudioTracker.restoreVolumes();
        assertEquals(0.8f, shadowOf(mp).getLeftVolume(), 1e-6);
        assertArrayEquals(new float[] { 0.6f, 0f }, track, 1e-6f);
        assertNull(HostAudioTracker.android_media_MediaPlayer_create(app(), Uri.parse("file:///no/such.mp3")));
    }

    @Test
    public void timersFromBeforeAReloadAreDropped() throws Exception {
        start("", def("on_start", "", bx("set_timer", "2", "['name','tick']")), def("tick", "", ev("tick", "['dict','n'," + bx("load_count") + "]")));
        Agar.queueMessage(Agar.Message.UpdatePlayback, 0);
        idle();
        resume();
        advance(1000);
        Agar.queueMessage(Agar.Message.UpdatePlayback, 0);
        idle();
        advance(2000);
        assertEquals(Arrays.asList("tick {'n': 2}"), events);
    }
}
