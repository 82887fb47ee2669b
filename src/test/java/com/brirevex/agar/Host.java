/*
 * Shared test harness for the SDK. A stub HTTP server is started once per JVM on a free local
 * port; it serves a temporary folder and writes its output into `stubOut`. Small builders produce
 * playback code in a compact form written with `'` and turned into JSON by swapping in `"`.
 * `start` writes the config and playback where Agar looks for overrides, registers a listener that
 * records `java_event` calls in `events`/`last`, initializes Agar and waits for the playback to
 * load. `reset` restores Agar's statics and clears stub files, events and logs before each test;
 * `advance` and `idle` drive the Robolectric clock and loopers.
 */
package com.brirevex.agar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/** Test helper: the host side of the SDK, with Agar's statics cleared between tests. */
class Host {
    /** What the stub server prints */
    static final ByteArrayOutputStream stubOut = new ByteArrayOutputStream();

    /** The folder the stub serves */
    static final File served = new File(System.getProperty("java.io.tmpdir"), "agar-served-" + System.nanoTime());

    /** The stub's base url */
    static final String stub;

    static {
        try {
            // Port 0 lets the system choose a free port, which is read back from the bound
            // address. If the server cannot start, loading the class fails.
            stub = "http://127.0.0.1:" + StubServer.start(0, served, new PrintStream(stubOut, true)).getAddress().getPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** java_event calls seen by the host's listener: name and data */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** The data of the latest java_event */
    static volatile Map<?, ?> last;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A file in external storage's .brirevex folder, the override place Agar reads */
    static File external(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), ".brirevex"), name);
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Playback text from a compact form with ' for " */
    static String jmp(String... statements) {
        // Every `'` becomes `"`, so literal apostrophes cannot appear in the code. For example,
        // `jmp("['print',1]")` gives `["module", [["print",1]]]`.
        return ("['module', [" + String.join(",", statements) + "]]").replace('\'', '"');
    }

    /** A call of brirevex.NAME(args) in the compact form */
    static String bx(String name, String... args) {
        // With no arguments no comma is added: `bx("load_count")` gives
        // `['call',['attr',['name','brirevex'],'load_count']]`.
        return "['call',['attr',['name','brirevex'],'" + name + "']" + (args.length > 0 ? "," : "") + String.join(",", args) + "]";
    }

    /** A def in the compact form: params like "'a','b'" */
    static String def(String name, String params, String... body) {
        // For example, `def("f", "'a'", s)` gives `['def','f',['a'],[s]]`.
        return "['def','" + name + "',[" + params + "],[" + String.join(",", body) + "]]";
    }

    /** A statement that reports the event to the host's listener */
    static String ev(String name, String data) {
        return bx("java_event", "'" + name + "'", data);
    }

    /** Starts Agar as a host does, with extra config keys and a playback in external storage. */
    static void start(String config, String... playback) throws Exception {
        write(external("config.json"), ("{'DEBUG': true, 'UPDATE_JSON_URL': '" + stub + "/%(package)/%(filename)', "
                                        + "'SALMIAKKI_URL': '" + stub + StubServer.EVENTS + "'" + config + "}").replace('\'', '"'));
        List<String> code = new ArrayList<String>(Arrays.asList(playback));
        // If no text mentions `'on_start'`, an empty `on_start` is added in front so the playback
        // always defines one.
        if (!code.toString().contains("'on_start'")) code.add(0, def("on_start", ""));
        write(external("playback.jmp"), jmp(code.toArray(new String[0])));
        network(true);
        // The listener returns the data unchanged, so in the playback a `java_event` call
        // evaluates to its own data.
        Agar.registerListener((name, data) -> {
            events.add(name + " " + MiniPython.toPyString(data));
            last = data;
            return data;
        });
        Agar.init(app());
        waitLoaded();
    }

    /** Gives the device a wifi network, available or not. */
    static void network(boolean available) {
        // The network always reports CONNECTED wifi; `available` sets only its availability flag,
        // which the update checks consult.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, available, NetworkInfo.State.CONNECTED));
    }

    /** Moves the fake clock on and runs what became due. */
    static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        idle();
    }

    /** Clears the statics that one start leaves behind. */
    static void reset() {
        // Stops the previous start's worker looper before its handler is dropped.
        if (Agar.mHandler != null) Agar.mHandler.getLooper().quit();
        Agar.mApp = null;
        Agar.mHandler = null;
        Agar.mMiniPython = null;
        Agar.mMiniPythonEpoch = 0;
        // A new lock with one permit, which `waitLoaded` takes and hands back.
        Agar.mMPOutsideLock = new Semaphore(1);
        Agar.mSessionMessages.clear();
        Agar.mAppVisible = Agar.Visibility.Invisible;
        Agar.mLastStateReport = false;
        Agar.mAccumulatedSessionTime = 0;
        Agar.mCurrentInteractivityStart = 0;
        Agar.mGestures = null;
        Agar.mPlayer = null;
        Agar.mEventListener = null;
        // Config files of earlier tests may have changed these, so they are set back to their
        // defaults.
        Agar.TIME_ACCEL = 100;
        Agar.SHAKE_THRESHOLD = 400;
        Agar.LOWERED_VOLUME = 50;
        Agar.MONITOR_INTERVAL = 100;
        Agar.INITIAL_UPDATE_DELAY = 15;
        Agar.JSON_UPDATE_CHECK = 86400;
        Agar.UPDATE_RETRY = 900;
        HostAudioTracker.mMediaPlayers.clear();
        HostAudioTracker.mSoundPools.clear();
        HostAudioTracker.mAudioTracks.clear();
        Analytics.SALMIAKKI_ALL = false;
        Analytics.SALMIAKKI_SAMPLE_RATE = 100;
        Analytics.ANALYTICS_DISPATCH_INTERVAL = 100;
        Analytics.SALMIAKKI_MAX_DISPATCH = 40;
        // The field is private, so it is reset by reflection.
        ReflectionHelpers.setStaticField(SalmiakkiClient.class, "session", -1L);
        // Robolectric empties the loopers' queues between tests
        ReflectionHelpers.<List<?>>getStaticField(SlowOperations.class, "mPending").clear();
        // Removes files an earlier test placed in the served folders. `exists` is checked first
        // because `listFiles` returns null for a missing folder.
        for (File dir : new File[] { new File(served, "media"), new File(served, "com.brirevex.agar") })
            for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete();
        events.clear();
        stubOut.reset();
        ShadowLog.clear();
    }

    /** Waits until the worker has loaded the playback. */
    static void waitLoaded() throws InterruptedException {
        while (Agar.mHandler == null) Thread.sleep(5);
        // Waits up to ten seconds for the worker to give up the lock it holds while loading, then
        // gives the permit back at once.
        Agar.mMPOutsideLock.tryAcquire(10, TimeUnit.SECONDS);
        Agar.mMPOutsideLock.release();
        idle();
    }

    /** Runs what is due on every looper, and what that hands to another. */
    static void idle() {
        // Three rounds let work that one looper posts to another in an earlier round run in a
        // later round. A chain longer than three hops stays queued.
        for (int round = 0; round < 3; ++round)
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
    }

    /** The log so far, messages and the errors logged with them */
    static String log() {
        StringBuilder sb = new StringBuilder();
        // A log item without a throwable appends the text `null`.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) sb.append(item.msg).append(' ').append(item.throwable).append('\n');
        return sb.toString();
    }
}
