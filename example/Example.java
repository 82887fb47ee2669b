/*
 * The host's part of running the SDK, under Robolectric as the Android host: an example config and
 * playback in external storage's .brirevex/ (override places the SDK reads), an available network,
 * the start activity, the launched activity resumed and paused, a control, and the fake clock moved
 * on so that the timer, the update check and the analytics dispatch run. Run by example/run.sh,
 * with the stub server (stubs/StubServer.java) serving example/served/ on port stub.port.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.brirevex.agar.Agar;
import com.brirevex.agar.Launcher;
import com.brirevex.agar.MonitoredActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class Example {
    static final String STUB = "http://127.0.0.1:" + System.getProperty("stub.port", "8765");

    static final String CONFIG = "{\"DEBUG\": true, \"REAL_LAUNCH_CLASS\": \"com.brirevex.agar.MonitoredActivity\","
        + " \"UPDATE_JSON_URL\": \"" + STUB + "/%(package)/%(filename)\", \"SALMIAKKI_URL\": \"" + STUB + "/api/v1/events\","
        + " \"SALMIAKKI_ID\": \"example\", \"INITIAL_UPDATE_DELAY\": 10, \"ANALYTICS_DISPATCH_INTERVAL\": 5}";

    /** Moves the fake clock on, then lets every looper run what became due. */
    static void wait(String what, long millis) throws InterruptedException {
        System.out.println("--- " + what);
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        for (int round = 0; round < 3; ++round)
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), ".brirevex");
        dir.mkdirs();
        Files.write(new File(dir, "config.json").toPath(), CONFIG.getBytes("UTF-8"));
        Files.copy(Paths.get("example", "playback.jmp"), new File(dir, "playback.jmp").toPath());
        System.out.println("--- example config and playback written to " + dir + ": " + CONFIG);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        System.out.println("--- launching the start activity");
        Robolectric.buildActivity(Launcher.class).setup();
        while (ShadowLooper.getAllLoopers().stream().noneMatch(l -> l.getThread().getName().equals("Brirevex Worker")))
            Thread.sleep(10);
        Intent launched = shadowOf(app).getNextStartedActivity();
        System.out.println("--- the start activity launched " + launched.getComponent().getClassName() + ", resuming it");
        ActivityController<MonitoredActivity> activity = Robolectric.buildActivity(MonitoredActivity.class, launched).setup();
        wait("running", 0);
        wait("5 seconds later: the timer and the analytics dispatch", 5000);
        wait("10 seconds later: the update check", 5000);
        System.out.println("--- a control with data");
        Agar.control("button", Collections.singletonMap("pressed", 1));
        wait("running", 0);
        System.out.println("--- pausing the activity");
        activity.pause();
        wait("a second later", 1100);
        wait("later: the analytics dispatch", 10000);
    }
}
