/*
 * Tests the periodic update download. `setUp` puts a newer config and playback in the folder the
 * stub serves for this package, the path `UPDATE_JSON_URL` resolves to. `start` first loads an
 * older playback from external storage whose `on_new_playback` reports `asked` and returns whether
 * to switch. A switched-in playback reports `loaded` from its `on_start`. The tests cover the
 * initial delay, an unavailable network, not-modified answers, a refused playback, missing and
 * oversized files, and media downloads.
 */
package com.brirevex.agar;

import static com.brirevex.agar.Host.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    static final File SERVED = new File(served, "com.brirevex.agar");

    @Before
    public void setUp() throws Exception {
        Host.reset();
        write(new File(SERVED, "config.json"), "{\"LOWERED_VOLUME\": 30}");
        write(new File(SERVED, "playback.jmp"), jmp(def("on_start", "", ev("loaded", "['dict','n'," + bx("load_count") + "]"))));
    }

    static String oldPlayback(String answer) {
        return def("on_new_playback", "", ev("asked", "['dict']"), "['return'," + answer + "]");
    }

    @Test
    public void newerPlaybackIsFetchedAndLoaded() throws Exception {
        start(", 'INITIAL_UPDATE_DELAY': 5", oldPlayback("true"));
        // Nothing is fetched during the first four seconds of fake time; the check runs at five.
        advance(4000);
        assertTrue(events.isEmpty());
        advance(1000);
        assertEquals(Arrays.asList("asked {}", "loaded {'n': 1}"), events);
        assertTrue(new File(Agar.mDataDirectory, "config.json").isFile());
    }

    @Test
    public void nothingIsFetchedWithoutAnAvailableNetwork() throws Exception {
        start(", 'INITIAL_UPDATE_DELAY': 1", oldPlayback("true"));
        // The network becomes unavailable after start but before the one-second delay elapses.
        network(false);
        advance(1000);
        assertTrue(events.isEmpty());
        assertFalse(new File(Agar.mDataDirectory, "config.json").exists());
    }

    @Test
    public void unchangedPlaybackAnswers304AndARefusedOneIsKept() throws Exception {
        start(", 'INITIAL_UPDATE_DELAY': 1, 'UPDATE_RETRY': 10", oldPlayback("false"));
        advance(1000);
        assertEquals(Arrays.asList("asked {}"), events);
        // Moving the stored timestamp back makes the check due again within the 10 s retry. The
        // server answers not modified, so the old playback is not asked again.
        Agar.setJsonUpdateTimestamp("playback.jmp", 1);
        advance(10000);
        assertEquals(Arrays.asList("asked {}"), events);
        assertTrue(log().contains("Server says not modified"));
        write(new File(SERVED, "playback.jmp"), jmp(def("on_start", "")));
        // Once the served file changes, the old playback is asked again and refuses again. Epoch 0
        // shows the running playback was never replaced.
        Agar.setJsonUpdateTimestamp("playback.jmp", 1);
        advance(10000);
        assertEquals(Arrays.asList("asked {}", "asked {}"), events);
        assertEquals(0, Agar.mMiniPythonEpoch);
    }

    @Test
    public void missingFileCountsAsCheckedAndOversizedOneIsAnError() throws Exception {
        new File(SERVED, "config.json").delete();
        char[] big = new char[Agar.JSON_UPDATE_MAX_SIZE + 1];
        Arrays.fill(big, ' ');
        write(new File(SERVED, "playback.jmp"), new String(big));
        // The missing config still counts as checked, while the oversized playback records no
        // check time and leaves neither a file nor a `.tmp` behind. The second advance lets the
        // one-second analytics dispatch post the `downloaderror` event.
        start(", 'INITIAL_UPDATE_DELAY': 1, 'ANALYTICS_DISPATCH_INTERVAL': 1");
        advance(1000);
        advance(1000);
        assertTrue(Agar.mSharedPreferences.getInt("brirevex.config.json.lastcheck", 0) > 0);
        assertEquals(0, Agar.mSharedPreferences.getInt("brirevex.playback.jmp.lastcheck", 0));
        assertFalse(new File(Agar.mDataDirectory, "playback.jmp").exists() || new File(Agar.mDataDirectory, "playback.jmp.tmp").exists());
        assertTrue(stubOut.toString(), stubOut.toString().contains("event downloaderror {"));
        assertTrue(stubOut.toString().contains("SizeExceeded"));
    }

    @Test
    public void mediaListedByThePlaybackIsDownloadedAndPlayable() throws Exception {
        new File(SERVED, "playback.jmp").delete();
        // Any media source the shadow player opens reports a length of 2000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        write(new File(served, "media/a.mp3"), "sound");
        String u = "'" + stub + "/media/a.mp3'";
        // `on_get_downloads` lists the file for the update run to fetch. Before that run,
        // `is_downloaded` is False and `play_audio` yields 0; after the first second it yields
        // True and the file's 2000 ms.
        start(", 'INITIAL_UPDATE_DELAY': 1", def("on_get_downloads", "", "['return',['list'," + u + "]]"), def("on_audio_start", "'n'"),
              def("on_control", "'i','d'", ev("m", "['dict','d'," + bx("is_downloaded", u) + ",'ms'," + bx("play_audio", "['dict','url'," + u + "]") + "]")));
        AgarTest.resume();
        Agar.control("p", null);
        idle();
        advance(1000);
        Agar.control("p", null);
        idle();
        assertEquals(Arrays.asList("m {'d': False, 'ms': 0}", "m {'d': True, 'ms': 2000}"), events);
    }
}
