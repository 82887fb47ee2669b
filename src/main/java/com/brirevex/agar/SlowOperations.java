/*
 * Runs Runnables one at a time on a lazily created low-priority background thread, optionally
 * after a delay. call records each runnable in mPending and posts it to the handler, which removes
 * it from mPending just before running it. Each schedule can push an idle deadline later. When
 * that timeout message arrives with no runs queued, the looper quits and the next call starts a
 * fresh thread. All shared fields change under syncpoint.
 */
package com.brirevex.agar;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

class SlowOperations {
    private static final int OP_RUN = 0;
    private static final int OP_TIMEOUT = 1;

    private static Handler mHandler = null;
    private static HandlerThread mHandlerThread = null;
    /**
     * Uptime in milliseconds of the latest run scheduled so far; the idle timeout fires
     * ThreadTimeOut seconds after it.
     */
    private static long last_scheduled_event = 0;
    private static Object syncpoint = new Object();
    /** Runnables queued and not yet started */
    private static final List<Runnable> mPending = new ArrayList<Runnable>();
    private final static int ThreadTimeOut = 30;

    private static void ensureThread() {
        synchronized(syncpoint) {
            if(mHandlerThread == null) {
                mHandlerThread = new HandlerThread("Brirevex.SlowOperations",
                        Process.THREAD_PRIORITY_LOWEST);
                mHandlerThread.setUncaughtExceptionHandler(Agar.mUncaughtExceptionHandler);
                mHandlerThread.setDaemon(true);
                mHandlerThread.start();
            }
            if(mHandler == null) {
                mHandler = new Handler(mHandlerThread.getLooper()) {
                    @Override
                    public void dispatchMessage(Message m) {
                        try {
                            switch(m.what) {
                                case OP_RUN:
                                    synchronized(syncpoint) {
                                        mPending.remove(m.obj);
                                    }
                                    ((Runnable) m.obj).run();
                                    return;
                                case OP_TIMEOUT:
                                    synchronized(syncpoint) {
                                        // Quits only when no run is queued; a run still waiting
                                        // keeps the thread alive.
                                        if(hasMessages(OP_RUN)) {
                                            return;
                                        }
                                        SlowOperations.mHandler.getLooper()
                                                .quit();
                                        // Clearing both fields makes the next ensureThread build a
                                        // fresh thread and handler.
                                        SlowOperations.mHandler = null;
                                        SlowOperations.mHandlerThread = null;
                                    }
                                    return;
                            }
                        } catch(Exception e) {
                            Agar.reportException(e);
                        }
                    }
                };
            }
        }
    }

    /**
     * Returns the absolute uptime at which to run, now + seconds*1000, and moves the idle timeout
     * only if that time is later than any scheduled before. For example, now=5000 ms and
     * seconds=10 give 15000, and the timeout message is set for 15000+30000=45000.
     */
    private static long updateTimeout(long seconds) {
        long now = SystemClock.uptimeMillis();
        long then = now + seconds * 1000;

        if(then > last_scheduled_event) {
            last_scheduled_event = then;
            SlowOperations.mHandler.removeMessages(OP_TIMEOUT);
            SlowOperations.mHandler.sendEmptyMessageAtTime(OP_TIMEOUT, last_scheduled_event + 1000
                    * ThreadTimeOut);
        }
        return now + seconds * 1000;
    }

    /**
     * With noOverlap, a runnable that is still waiting is not queued again; one that is already
     * running has left mPending, so it can be queued.
     */
    static void call(Runnable run, int seconds, boolean noOverlap) {
        synchronized(syncpoint) {
            ensureThread();
            // Matching uses the Runnable's equals, so neither the same instance nor an equal one
            // (a download of the same file) is queued twice.
            if(noOverlap && mPending.contains(run)) {
                return;
            }
            mPending.add(run);
            long targetMillis = updateTimeout(seconds);
            SlowOperations.mHandler.sendMessageAtTime(
                    SlowOperations.mHandler.obtainMessage(SlowOperations.OP_RUN, run),
                    targetMillis);
        }
    }

    static void call(Runnable run) {
        call(run, 0, false);
    }
}
