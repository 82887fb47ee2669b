package com.brirevex.agar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the host side of the SDK, with Agar's statics cleared between tests. */
class Host {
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
        return ("['module', [" + String.join(",", statements) + "]]").replace('\'', '"');
    }

    /** Clears the statics that one start leaves behind. */
    static void reset() {
        if (Agar.mHandler != null) Agar.mHandler.getLooper().quit();
        Agar.mApp = null;
        Agar.mHandler = null;
        Agar.mMiniPython = null;
        Agar.mMiniPythonEpoch = 0;
        Agar.mMPOutsideLock = new Semaphore(1);
        ShadowLog.clear();
    }

    /** Waits until the worker has loaded the playback. */
    static void waitLoaded() throws InterruptedException {
        while (Agar.mHandler == null) Thread.sleep(5);
        Agar.mMPOutsideLock.tryAcquire(10, TimeUnit.SECONDS);
        Agar.mMPOutsideLock.release();
        idle();
    }

    /** Runs what is due on every looper. */
    static void idle() {
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
    }

    static String log() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) sb.append(item.msg).append('\n');
        return sb.toString();
    }
}
