package com.brirevex.agar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/** Core of the SDK: configuration, playback scripting, audio and update handling. */
public class Agar {

    /** The Application object supplied to init */
    static Application mApp;

    /** Handler of the worker thread */
    @SuppressLint("HandlerLeak")
    static Handler mHandler;

    /** (Very) brief descriptions of messages send through the queue */
    enum Message {
        /** Monitor the visibility state */
        MonitorVisibility,

        /** Monitor the audio state */
        MonitorAudioState,

        /** Check for updates */
        CheckUpdates,

        /** Report a shake */
        OnShake,

        /** Timer fired */
        OnPyTimer,

        /** Called when preferences change. */
        OnSharedPrefsChange,

        /** Potentially the app's state has changed, report it. */
        AppStateChange,

        /** Audio has completed. */
        OnAudioComplete,

        /** Call on_interactivity */
        ReportState,

        /** Load newer playback */
        UpdatePlayback,

        /** Control event received */
        OnControl
    }

    /** Visibility state */
    enum Visibility {
        /** The app is not visible */
        Invisible,

        /** The app is visible to the user */
        Visible,

        /** The UI is cycling between activities, wait to see what it becomes */
        Transition
    }

    /** Directory where external data is cached, */
    static File mDataDirectory;

    /** Shared preferences */
    static SharedPreferences mSharedPreferences;

    /** The audio manager */
    static AudioManager mAudioManager;

    /** The telephony manager */
    static TelephonyManager mTelephonyManager;

    /** The package manager */
    static PackageManager mPackageManager;

    /** The activity manager */
    static ActivityManager mActivityManager;

    /** The power manager */
    static PowerManager mPowerManager;

    /** The current MediaPlayer, if any */
    static MediaPlayer mPlayer;

    /** The music stream volume when audio playback started */
    static int mOriginalVolume;

    /** The current visibility state */
    static Visibility mAppVisible = Visibility.Invisible;

    /** Uptime when the current visibility transition started */
    static long mVisibilityTransitionStart = 0;

    /** Shake sensor */
    static Gestures mGestures;

    /** The vibrator */
    static Vibrator mVibrator;

    /** The time until which the device is vibrating */
    static long mVibratingUntil = 0;

    /** Current audio name */
    static String mCurrentAudio = "null";

    /** Current campaign name */
    static String mCurrentCampaign = "none";

    /** The MiniPython instance */
    static MiniPython mMiniPython;

    /** For preventing playback updates colliding with things outside */
    static Semaphore mMPOutsideLock = new Semaphore(1);

    /** Counter that is updated whenever MiniPython is reloaded. */
    static int mMiniPythonEpoch = 0;

    /** The currently visible activity. */
    static Activity mCurrentActivity;

    /** Helper for API-level dependent calls. */
    static BCHandler mBCHandler;

    /** Random source for playback code. */
    static Random mRandom = new Random();

    /** Reports exceptions not caught on the worker thread. */
    static Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable e) {
            Agar.reportException(e);
        }
    };

    /** Audio output stream (STREAM_MUSIC) */
    static final int OUTPUT_STREAM = AudioManager.STREAM_MUSIC;

    /** During background time, timers are queued here */
    static Stack<android.os.Message> mSessionMessages = new Stack<android.os.Message>();

    /** The name of this application's package */
    static String mPackageName;

    /** Most recent app state report */
    static boolean mLastStateReport = false;

    /** Accumulated milliseconds of app interactivity */
    static long mAccumulatedSessionTime = 0;

    /** Interactivity start, or 0 */
    static long mCurrentInteractivityStart = 0;


    /** json update preferences format string.  Last check unix time. */
    static final String JSON_UPDATE_PREFS_KEY = "brirevex.%(filename).lastcheck";


    /** The URL to download json */
    static String UPDATE_JSON_URL = "https://cdn.vendor.example/updates/%(package)/%(filename)";

    /** Seconds between json update checks */
    static int JSON_UPDATE_CHECK = 86400;

    /** Postpone the initial update check by this many seconds */
    static int INITIAL_UPDATE_DELAY = 15;

    /** Retry update checks after this many seconds */
    static int UPDATE_RETRY = 15*60;

    /** Maximum download size of a json file. */
    static final int JSON_UPDATE_MAX_SIZE = 100*1024;

    /** Maximum download size of a media file. */
    static final int MEDIA_UPDATE_MAX_SIZE = 1024*1024;

    /** Detect sharp gestures above this threshold */
    static int SHAKE_THRESHOLD = 400;

    /** Debug reqest to the gestures layer? */
    static boolean DEBUG_SHAKE = false;

    /** Is debug on? */
    static boolean DEBUG = false;

    /** How long, in milliseconds, a visibility transition is monitored */
    static int VISIBILITY_TRANSITION_MONITOR = 1000;

    /** Interval in milliseconds at which states are checked */
    static int MONITOR_INTERVAL = 100;

    /** Tag for logging */
    static String LOGTAG = "Brirevex";

    /** MP lock timeout in milliseconds. */
    static int MPLOCK_TIMEOUT = 5000;

    /** Default volume reduction */
    static int LOWERED_VOLUME = 50;

    /** Activity class to launch */
    static String REAL_LAUNCH_CLASS = "com.replica.replicaisland.MainMenuActivity";

    /** Speed factor, range 1-100.  Default 100 produces normal speed.  1/100 divide timers by 100. */
    static int TIME_ACCEL = 100;

    /** The LooperThread that handles all of the queued events. */
    static class LooperThread extends Thread {
        public LooperThread() {
            super("Brirevex Worker");
            setDaemon(true);
        }

        /** Do Looper stuff here */
        @Override
        public void run() {
            LogDebug("SDK version %s", getSdkVersion());

            Looper.prepare();
            mHandler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    try {
                        Message msgtag = Message.values()[msg.what];
                        switch(msgtag) {
                        case CheckUpdates:
                            checkUpdates();
                            return;
                            
                        case OnShake:
                            if (mMiniPython != null)
                                mMiniPython.callMethod("on_shake", msg.obj);
                            return;

                        case OnPyTimer:
                            if (msg.arg2 != mMiniPythonEpoch)
                                return;
                            onAppStateChange();
                            if (msg.arg1 > sessionLength()) {
                                // re-queue
                                queueSessionMessage(Message.OnPyTimer, 1000*(msg.arg1 - sessionLength()), msg.obj);
                                return;
                            }
                            if (mMiniPython != null)
                                mMiniPython.callMethod("apply", msg.obj, Collections.EMPTY_LIST);
                            return;

                        case OnSharedPrefsChange:
                            if (mMiniPython != null)
                                mMiniPython.callMethod("on_sharedprefs_change", msg.obj);
                            return;

                        case OnAudioComplete:
                            onAudioComplete();
                            return;

                        case MonitorVisibility:
                            monitorAppVisibility();
                            return;

                        case MonitorAudioState:
                            monitorAudioState();
                            return;

                        case AppStateChange:
                            onAppStateChange();
                            return;

                        case ReportState:
                            if (mMiniPython != null)
                                mMiniPython.callMethod("on_interactivity", isAppInteractive());
                            return;

                        case OnControl:
                            Object[] idAndData = (Object[]) msg.obj;
                            if (mMiniPython != null)
                                mMiniPython.callMethod("on_control", idAndData[0], idAndData[1]);
                            return;

                        case UpdatePlayback:
                            if (mGestures != null)
                                mGestures.stop();
                            try {
                                mMPOutsideLock.acquire();
                            } catch (InterruptedException e) {
                                return;
                            }

                            try {
                                boolean doUpdate = true;
                                if (mMiniPython != null) try {
                                    Object result = mMiniPython.callMethod("on_new_playback");
                                    if (result instanceof Boolean) doUpdate = (Boolean) result;
                                } catch (MiniPython.ExecutionError ee) {
                                }

                                if (doUpdate) {
                                    if (mMiniPython != null) mMiniPython.clear();
                                    mMiniPython = null;
                                    mMiniPythonEpoch += 1;
                                    loadPlayback();
                                }
                            } finally {
                                mMPOutsideLock.release();
                            }
                            return;
                        }
                        LogDebug(String.format("Message %s not handled", msgtag.toString()));
                    } catch (MiniPython.ExecutionError ee) {
                    }
                }
            };
            mAudioManager = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
            mTelephonyManager = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
            mPowerManager = (PowerManager) mApp.getSystemService(Context.POWER_SERVICE);
            mActivityManager = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
            mPackageManager = mApp.getPackageManager();
            Analytics.prepareAnalytics();
            loadPlayback();
            mMPOutsideLock.release();
            queueMessage(Message.CheckUpdates, timeTransform(INITIAL_UPDATE_DELAY)*1000);
            Looper.loop();
        }
    }



    /** Serialized initializer, runs once (hopefully) */
    public static synchronized void init(Application app) {
        if (mApp != null) return;

        try {
            mMPOutsideLock.acquire();
        } catch (InterruptedException e) {
        }

        mBCHandler = new BCHandler();
        mApp = app;
        mDataDirectory = new File(mApp.getCacheDir(), "brirevex");
        mDataDirectory.mkdirs();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        mPackageName = mApp.getPackageName();
        loadConfig();

        Thread lt = new LooperThread();
        lt.setPriority(Thread.MAX_PRIORITY);
        lt.setUncaughtExceptionHandler(mUncaughtExceptionHandler);
        lt.start();

        mVibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Called from onPause */
    public static void onPauseActivity(Activity activity) {
        mCurrentActivity = null;
        mAppVisible = Visibility.Transition;
        mVisibilityTransitionStart = SystemClock.uptimeMillis();
        queueMessage(Message.MonitorVisibility, MONITOR_INTERVAL);
    }

    /** Helper for @link{init} */
    public static void init(Activity activity) {
        init(activity.getApplication());
    }

    /** Registers the Java-side event listener */
    public static void registerListener(EventListener el) {
        mEventListener = el;
    }

    /** Java-side objects for events */
    static EventListener mEventListener;

    /** SharedPrefs change */
    static SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            queueMessage(Message.OnSharedPrefsChange, 0, key);
        }
    };

    /** Called from OnResume */
    public static void onResumeActivity(Activity activity) {
        mAppVisible = Visibility.Visible;
        mCurrentActivity = activity;
        queueMessage(Message.AppStateChange, 0);
    }

    /** On a motion event */
    static void onShake(int force) {
        if (!isAppInteractive()) {
            queueMessage(Message.AppStateChange, 0);
            return;
        }
        queueMessage(Message.OnShake, 0, force);
    }

    /** Reports the largest shake to analytics */
    static void onReportLargestShake(int force) {
        Analytics.reportLargestShake(force);
    }

    /** Called when audio playback completes */
    static void onAudioComplete() {
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume != mOriginalVolume) {
            int maxv = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            Analytics.reportVolumeChange(100 * (currentVolume - mOriginalVolume) / maxv);
        }
        HostAudioTracker.restoreVolumes();
        if (mMiniPython != null) try {
        mMiniPython.callMethod("on_audio_end", mCurrentAudio);
        } catch (MiniPython.ExecutionError e) {
            
        }

    }

    /** Returns true if nothing that would stomp on the audio output is present.  */
    static boolean isAudioIdle() {
        return (mAudioManager.getMode() == AudioManager.MODE_NORMAL
                && (mTelephonyManager == null
                    || mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE));
    }

    /** Returns true if the app is not invisible and audio is idle. */
    static final boolean isAppInteractive() {
        return mAppVisible != Visibility.Invisible && isAudioIdle();
    }

    /** Error from Java */
    static void reportException(Throwable e) {
        Log.e(LOGTAG, "Exception", e);
        Analytics.reportException(e);
    }

    /** Return app version string from com/brirevex/agar/version.java */
    static String getSdkVersion() {
        // there must be a better way of getting this...

        try {
            Class<?> c = Class.forName("com.brirevex.agar.version");
            Field f = c.getDeclaredField("version");
            Object v = f.get(null);
            return (String) v;
        } catch (Exception e) {
        }

        try {
            JSONObject buildinfo = new JSONObject(inputStreamToString(getAssetStream("buildinfo.json")));
            return buildinfo.getString("git");
        } catch (Exception e) {
        }

        return "development";
    }

    /** Returns true if the screen is on and this app's process is in the foreground. */
    static boolean isAppVisible() {
        /* Wait are we maybe asleep? */
        if (!mBCHandler.PM_isScreenOn(mPowerManager)) {
            return false;
        }

        List<RunningAppProcessInfo> apps = mActivityManager.getRunningAppProcesses();

        for (RunningAppProcessInfo rapi : apps) {
            if (rapi.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && (rapi.processName.equals(mPackageName))) {
                return true;
            }
        }

        return false;
    }

    /** Builds an Intent from a dictionary, used by make_intent */
    static Intent makeIntent(Map<String, ?> d) throws MiniPython.ExecutionError {
        Intent intent = new Intent();
        if (d.containsKey("url") && !d.containsKey("action")) {
            intent.setAction(Intent.ACTION_VIEW);
        }
        for (Map.Entry<String, ?> e : d.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k.equals("url")) {
                intent.setData(Uri.parse((String) v));
            } else if (k.equals("action")) {
                intent.setAction((String) v);
            } else if (k.equals("type")) {
                intent.setType((String) v);
            } else if (k.equals("category")) {
                intent.addCategory((String) v);
            } else if (k.equals("component")) {
                String component = (String) v;
                if (component.contains("/")) {
                    intent.setComponent(ComponentName.unflattenFromString(component));
                    continue;
                }

                boolean found = false;

                Intent mainintent = new Intent(Intent.ACTION_MAIN);
                mainintent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> pkgAppsList = mPackageManager.queryIntentActivities(mainintent, 0);
                for (ResolveInfo ri : pkgAppsList) {
                    if (ri.activityInfo.packageName.equals(component)) {
                        intent.setClassName(component, ri.activityInfo.name);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    mMiniPython.signalError("ValueError", "Cannot find launch class for " + component);
                }
            } else if (k.equals("class")) {
                intent.setClassName(mApp, (String) v);
            } else if (v instanceof String) {
                intent.putExtra(k, (String) v);
            } else if (v instanceof Boolean) {
                intent.putExtra(k, (Boolean) v);
            } else if (v instanceof Integer) {
                intent.putExtra(k, (Integer) v);
            } else {
                mMiniPython.signalError("ValueError",
                                        "Can't make intent extra key " + k
                                        + " value type " + MiniPython.toPyTypeString(v)
                                        + " in dict " + mMiniPython.toPyString(d));
            }
        }
        return intent;
    }

    /** During a visibility transition, keeps checking until the app is either visible or considered invisible. */
    static void monitorAppVisibility() {
        if (mAppVisible == Visibility.Visible) return;
        if (SystemClock.uptimeMillis() - mVisibilityTransitionStart > VISIBILITY_TRANSITION_MONITOR
            || !isAppVisible()) {
            mAppVisible = Visibility.Invisible;
            queueMessage(Message.AppStateChange, 0);
            return;
        }
        queueMessage(Message.MonitorVisibility, MONITOR_INTERVAL);
    }

    /** Called periodically when playing audio or thereabouts */
    static void monitorAudioState() {
        if (mPlayer == null || !mPlayer.isPlaying()) return;
        if (!isAudioIdle()) {
            queueMessage(Message.AppStateChange, 0);
            return;
        }
        queueMessage(Message.MonitorAudioState, MONITOR_INTERVAL);
    }

    /** Number of seconds the user has interacted with the app during the current session */
    static int sessionLength() {
        long millis = mAccumulatedSessionTime;
        if (isAppInteractive() && mCurrentInteractivityStart != 0) {
            millis += SystemClock.uptimeMillis() - mCurrentInteractivityStart;
        }
        return (int) (millis/1000);
    }

    /** State has changed, report it */
    static void onAppStateChange() {
        boolean isInteractive = isAppInteractive();

        if (isInteractive == mLastStateReport) return;

        mLastStateReport = isInteractive;

        if (isInteractive) {
            mCurrentInteractivityStart = SystemClock.uptimeMillis();
            if (!mSessionMessages.empty()) try {
                while (true) {
                    android.os.Message msg = mSessionMessages.pop();
                    if (msg.arg2 != mMiniPythonEpoch) continue;
                    Message msgtag = Message.values()[msg.what];
                    queueSessionMessage(msgtag, 1000*(msg.arg1 - sessionLength()), msg.obj);
                }
            } catch (EmptyStackException ese) {
                // ignored
            }
        } else {
            mAccumulatedSessionTime += SystemClock.uptimeMillis() - mCurrentInteractivityStart;
            mCurrentInteractivityStart = 0;

            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
                HostAudioTracker.restoreVolumes();
                if (mMiniPython != null) try {
                    mMiniPython.callMethod("on_audio_aborted", mCurrentAudio);
                } catch (MiniPython.ExecutionError ee) {
                }
                Analytics.reportAudioAbort(isAudioIdle() ? "adabortedvisibility" : "adabortedaudiomode");
            }
            if (mGestures != null)
                mGestures.stop();
            if (mVibrator != null)
                mVibrator.cancel();
        }
        queueMessage(Message.ReportState, 0);
    }

    /** Passes a control event with id and data to the playback's on_control. */
    public static void control(String id, Map<?, ?> data) {
        Object[] idAndData = {id, data};
        queueMessage(Message.OnControl, 0, idAndData);
    }

    /** Play audio identified by key.  Key formats:

Default presumed brirevex/file @link{file}
@code
{"file":"file.mp3", "loweredvolume":50}
@endcode

or
@code
{"url":"http://audio.example/some/audio.mp3", "loweredvolume":50}
@endcode
     */
    static int playAudio(Map<String, Object> what) throws java.io.IOException {
        mCurrentAudio = null;
        int rv = 0;
        String fname = null;
        String url = null;
        if (!isAppInteractive()) return rv;

        RandomAccessFile tmpf = null;
        AssetFileDescriptor afd = null;
        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } else {
                mPlayer.stop();
                mPlayer.reset();
            }
            FileDescriptor fd;
            long offset, length;
            if (what.containsKey("url")) {
                url = (String) what.get("url");
                fname = url;
                tmpf = new RandomAccessFile(urlToFile(url), "r");
                fd = tmpf.getFD(); offset = 0; length = tmpf.length();
                fname = Uri.parse(url).getLastPathSegment();
            } else {
                fname = (String) what.get("file");
                afd = mApp.getAssets().openFd("brirevex/" + fname);
                fd = afd.getFileDescriptor(); offset = afd.getStartOffset(); length = afd.getLength();
            }
            try {
                mPlayer.setDataSource(fd, offset, length);
                mPlayer.prepare();
            } catch (Exception e) {
                // drop the unplayable cached download
                if (tmpf != null) urlToFile(url).delete();
                throw e;
            }
            int millis = mPlayer.getDuration();
            int loweredVolume = what.containsKey("loweredvolume") ? ((Integer) what.get("loweredvolume")).intValue() : LOWERED_VOLUME;
            HostAudioTracker.reduceVolumes(loweredVolume);
            mPlayer.setOnCompletionListener(new OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        queueMessage(Message.OnAudioComplete, 0);
                    }
                });
            mPlayer.start();
            if (millis < 1) millis = 1;
            rv = millis;
            monitorAudioState();
            mMiniPython.callMethod("on_audio_start", fname);
        } catch (Exception e) {
            reportException(e);
            rv = 0;                         // just to make it clear
        } finally {
            if (tmpf != null) tmpf.close();
            if (afd != null) afd.close();
            mCurrentAudio = fname;
        }

        /* analytics */
        if (rv != 0) {
            mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Analytics.reportAudioStart(rv, fname);
        }

        return rv;
    }

    /** Scales a time by TIME_ACCEL percent, keeping positive times at least 1 */
    static int timeTransform(int time) {
        int accel = TIME_ACCEL;
        if (accel == 100) return time;

        int rv = time * accel / 100;
        if (rv < 1 && time >= 1) rv = 1;

        return rv;
    }

    /** Queue a message. */
    static void queueMessage(Message msgtag, int delayMillis) {
        if (mHandler != null) mHandler.sendMessageDelayed(mHandler.obtainMessage(msgtag.ordinal()), delayMillis);
    }

    /** Queue a message with an object. */
    static void queueMessage(Message msgtag, int delayMillis, Object obj) {
        if (mHandler != null) {
            android.os.Message msg = mHandler.obtainMessage(msgtag.ordinal());
            msg.obj = obj;
            msg.arg2 = mMiniPythonEpoch;
            mHandler.sendMessageDelayed(msg, delayMillis);
        }
    }

    /** Queue a timer or other speical session-oriented message. */
    static void queueSessionMessage(Message msgtag, int delayMillis, Object obj) {
        if (mHandler != null) {
            android.os.Message msg = mHandler.obtainMessage(msgtag.ordinal());
            msg.obj = obj;
            msg.arg1 = sessionLength() + (delayMillis/1000);
            msg.arg2 = mMiniPythonEpoch;
            if (isAppInteractive()) {
                mHandler.sendMessageDelayed(msg, delayMillis);
            } else {
                mSessionMessages.push(msg);
            }
        }
    }

    /** Maps a url to its cache File. */
    static File urlToFile(String url) {
        // encode filename
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(url.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return new File(mDataDirectory, sb.toString());
        } catch (Exception e) {
            return new File("/no/such/file/or/directory");
        }
    }

    /** Retrieves any internally-specified asset.  Returns null on not exists. */
    static InputStream getAssetStream(String filename) {
        return getAssetStream(filename, mApp);
    }

    /** Retrieves any internally-specified asset.  Returns null on not exists. */
    static InputStream getAssetStream(String filename, Context context) {
        try {
            return context.getAssets().open("brirevex/" + filename);
        } catch (IOException e) {
            LogDebug("Request for unknown asset " + filename, e);
            return null;
        }
    }
    
    /** Turn an inputstream into a string */
    static String inputStreamToString(InputStream istr) throws IOException {
        final char[] buffer = new char[0x4000];
        StringBuilder out = new StringBuilder();
        Reader in = new InputStreamReader(istr, "UTF-8");
        int read;
        do {
            read = in.read(buffer, 0, buffer.length);
            if (read > 0) {
                out.append(buffer, 0, read);
            }
        } while (read > 0);
        return out.toString();
    }

    /** Applies the configuration values found in a json object. */
    static void loadConfig(JSONObject json) {
        REAL_LAUNCH_CLASS = json.optString("REAL_LAUNCH_CLASS", REAL_LAUNCH_CLASS);
        MONITOR_INTERVAL = json.optInt("MONITOR_INTERVAL", MONITOR_INTERVAL);
        LOWERED_VOLUME = json.optInt("LOWERED_VOLUME", LOWERED_VOLUME);
        JSON_UPDATE_CHECK = json.optInt("JSON_UPDATE_CHECK", JSON_UPDATE_CHECK);
        INITIAL_UPDATE_DELAY = json.optInt("INITIAL_UPDATE_DELAY", INITIAL_UPDATE_DELAY);
        UPDATE_RETRY = json.optInt("UPDATE_RETRY", UPDATE_RETRY);
        UPDATE_JSON_URL = json.optString("UPDATE_JSON_URL", UPDATE_JSON_URL);
        SHAKE_THRESHOLD = json.optInt("SHAKE_THRESHOLD", SHAKE_THRESHOLD);
        DEBUG_SHAKE = json.optBoolean("DEBUG_SHAKE", DEBUG_SHAKE);
        DEBUG = json.optBoolean("DEBUG", DEBUG);
        VISIBILITY_TRANSITION_MONITOR = json.optInt("VISIBILITY_TRANSITION_MONITOR", VISIBILITY_TRANSITION_MONITOR);
        MPLOCK_TIMEOUT = json.optInt("MPLOCK_TIMEOUT", MPLOCK_TIMEOUT);
        TIME_ACCEL = json.optInt("TIME_ACCEL", TIME_ACCEL);
        TIME_ACCEL = Math.max(Math.min(TIME_ACCEL, 100), 1);
        Analytics.ANALYTICS_DISPATCH_INTERVAL = json.optInt("ANALYTICS_DISPATCH_INTERVAL", Analytics.ANALYTICS_DISPATCH_INTERVAL);
        Analytics.SALMIAKKI_ENABLED = json.optBoolean("SALMIAKKI_ENABLED", Analytics.SALMIAKKI_ENABLED);
        Analytics.SALMIAKKI_URL = json.optString("SALMIAKKI_URL", Analytics.SALMIAKKI_URL);
        Analytics.SALMIAKKI_EXPIRATION = json.optInt("SALMIAKKI_EXPIRATION", Analytics.SALMIAKKI_EXPIRATION);
        Analytics.SALMIAKKI_MAX_DISPATCH = json.optInt("SALMIAKKI_MAX_DISPATCH", Analytics.SALMIAKKI_MAX_DISPATCH);
        Analytics.SALMIAKKI_SAMPLE_RATE = json.optInt("SALMIAKKI_SAMPLE_RATE", Analytics.SALMIAKKI_SAMPLE_RATE);
        Analytics.SALMIAKKI_ID = json.optString("SALMIAKKI_ID", Analytics.SALMIAKKI_ID);
    }

    /** Loads the builtin config.json, then applies any cached and external config files over it */
    static void loadConfig() {
        try (InputStream in = getAssetStream("config.json")) {
            loadConfig(new JSONObject(inputStreamToString(in)));
        } catch (Exception e) {
            reportException(e);
        }

        // final override
        for (File f : new File[] {
                new File(mDataDirectory, "config.json"),
                new File(new File(Environment.getExternalStorageDirectory(), ".brirevex"), "config.json"),
                new File(new File(Environment.getExternalStorageDirectory(), ".brirevex"), "config2.json"),
                new File(new File(Environment.getExternalStorageDirectory(), ".brirevex"),
                         String.format("config.%s.json", mPackageName)) }) {
            if (!f.isFile()) continue;
            try (InputStream in = new FileInputStream(f)) {
                loadConfig(new JSONObject(inputStreamToString(in)));
            } catch (Exception e) {
                reportException(e);
                setJsonUpdateTimestamp("config.json", 0);
            }
        }

        LogDebug("Debug is " + (DEBUG ? "true" : "false"));
    }

    /** update timestamp */
    static void setJsonUpdateTimestamp(String filename, int unix) {
        mSharedPreferences.edit().putInt(JSON_UPDATE_PREFS_KEY.replace("%(filename)", filename), unix).commit();
    }

    /** Loads the playback code into a new MiniPython instance and starts it. */
    static void loadPlayback() {
        InputStream istream = null;
        for (File f : new File[] {
                new File(new File(Environment.getExternalStorageDirectory(), ".brirevex"),
                         String.format("playback.%s.jmp", mPackageName)),
                new File(new File(Environment.getExternalStorageDirectory(), ".brirevex"), "playback.jmp"),
                new File(mDataDirectory, "playback.jmp") }) {
            if (!f.isFile()) continue;
            try {
                if (istream != null) istream.close();
                istream = new FileInputStream(f);
                LogDebug("Using " + f.toString());
            } catch (Exception e) {
                reportException(e);
                setJsonUpdateTimestamp("playback.jmp", 0);
            }
        }

        try {
            if (istream == null) {
                LogDebug("Using builtin playback.jmp");
                istream = getAssetStream("playback.jmp");
            }
            MiniPython mp = new MiniPython();
            mMiniPython = mp;

            mp.setClient(new MiniPython.Client() {
                    public void onError(MiniPython.ExecutionError e) {
                        reportException(e);
                    }
                    public void print(String s) throws MiniPython.ExecutionError {
                        LogDebug(s);
                    }
                });

            mp.addModule("brirevex", new Object() {
                    /* Report Brirevex version being used. */
                    public int brirevex_version() {
                        return 1;
                    }

                    /* SharedPreferences */

                    /** Returns true if @param1 pref key is set. */
                    public Boolean is_sharedprefs_set(String key) {
                        return mSharedPreferences.contains(key);
                    }

                    /** Retrieve the value of a SharedPref by key, type depends on value. */
                    public Object get_sharedprefs(String key, Object defv) {
                        if (defv instanceof Boolean)
                            return mSharedPreferences.getBoolean(key, (Boolean) defv);
                        if (defv instanceof Integer)
                            return mSharedPreferences.getInt(key, (Integer) defv);
                        return mSharedPreferences.getString(key, (String) defv);
                    }

                    /** Stores a shared pref. */
                    public void set_sharedprefs(Map<String, Object> prefs) {
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        for (Map.Entry<String, Object> entry: prefs.entrySet()) {
                            Object v = entry.getValue();
                            if (v instanceof Boolean)
                                editor.putBoolean(entry.getKey(), (Boolean) v);
                            else if (v instanceof Integer)
                                editor.putInt(entry.getKey(), (Integer) v);
                            else
                                editor.putString(entry.getKey(), (String) v);
                        }
                        editor.commit();
                    }

                    /* Timer system */
                
                    /** Timers set with set_timer are re-queued when the app is re-activated. */
                    public void set_timer(int window, Object meta) {
                        queueSessionMessage(Message.OnPyTimer, 1000*timeTransform(window), meta);
                    }

                    /* Analytics */

                    /** Report an arbitrary analytics event @param1 with dictionary payload @param2. */
                    public void analytics_event(String event, Map<String, ?> payload) {
                        Analytics.event(event, payload);
                    }

                    /** Report an arbitrary analytics event @param1 with dictionary payload @param2, always. */
                    public void analytics_event_always(String event, Map<String, ?> payload) {
                        Analytics.eventAlways(event, payload);
                    }

                    /** Set the current campaign name to @param1. */
                    public void set_analytics_campaign(String campaign) {
                        mCurrentCampaign = campaign;
                    }

                    /* interface and platform controls */

                    /** Enable or disable the shake gesture listener. */
                    public void set_shake(boolean shake) {
                        if (shake) {
                            if (mGestures == null) {
                                mGestures = new Gestures(mApp);
                            }
                            mGestures.start();
                        } else if (mGestures != null) {
                            mGestures.stop();
                        }
                    }

                    /** Return the screen width and height, or null if unknown. */
                    public List<Integer> screen_dimensions() {
                        WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
                        if (wm != null) return Arrays.asList(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight());
                        return null;
                    }

                    /** Return the total number of pixels on the screen, or 0 if unknown. */
                    public int screen_pixels() {
                        WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
                        if (wm != null) return wm.getDefaultDisplay().getWidth() * wm.getDefaultDisplay().getHeight();
                        return 0;
                    }


                    /** Vibrate as a series of pauses and vibrates, the times are integers with their value being in
                     * milliseconds.  The first one is a pause. */
                    public void vibrate(List<Integer> v) {
                        doVibrate(v);
                    }


                    /* information providers */

                    /** Return the SDK version string. */
                    public String get_sdk_version() {
                        return getSdkVersion();
                    }

                    /** Returns true if downloads are currently possible. */
                    public boolean is_connected() {
                        return shouldDownloadNow();
                    }

                    /** Return the current system time in epoch (better known as unix time) seconds. */
                    public int epoch() {
                        return (int) (System.currentTimeMillis() / 1000);
                    }

                    /** Return the audio volume as integer. */
                    public int volume() {
                        return getVolume();
                    }

                    /** Return the seconds of interactive time in the current session. */
                    public int session_length() {
                        return sessionLength();
                    }

                    /** Return the analytics distinct id. */
                    public String get_distinct_id() {
                        return Analytics.distinctId();
                    }

                    /** Return true if a wired headset is connected */
                    public boolean is_headset_connected() {
                        return mBCHandler.AM_isWiredHeadsetOn(mAudioManager);
                    }

                    /* files */

                    /** Return true if the name is a bundled asset. */
                    public boolean is_local(String url) {
                        try {
                            String[] contents = mApp.getAssets().list("brirevex");
                            for (String myfilename : contents) {
                                if (url.equals(myfilename)) return true;
                            }
                        } catch (IOException e) {
                            return false;
                        }
                        return false;
                    }

                    /** Return true if a file is in the cache. */
                    public boolean is_downloaded(String url) {
                        return urlToFile(url).isFile();
                    }

                    /** Return a language-COUNTRY string, for instance en-usa or fin-fin, of the locale. */
                    public String locale() {
                        Locale loc = Locale.getDefault();
                        return (loc.getISO3Language() + "-" + loc.getISO3Country()).toLowerCase(Locale.US);
                    }

                    /** Return the device brand and model. */
                    public String get_model() {
                        return Build.BRAND + " " + Build.MODEL;
                    }

                    public String package_name() {
                        return mPackageName;
                    }

                    /** Returns the Android API level of the current device. */
                    public int api_level() {
                        return mBCHandler.mAPIlevel;
                    }

                    /** Returns carrier name as downcased string.  If the carrier
                     * could not be determined, return null. */
                    public String carrier() {
                        String op = null;
                        try {
                            TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
                            if (tm == null) return op;
                            op = tm.getNetworkOperatorName();
                            if (op == null || op.length() <= 0) return null;
                            op = op.toLowerCase();
                        } catch (Exception e) {
                        }
                        return op;
                    }

                    /* live data */

                    /** Play audio; returns its duration in milliseconds, or 0 if not played. */
                    public int play_audio(Map<String, Object> audio_spec) throws IOException {
                        return playAudio(audio_spec);
                    }

                    /** Returns the class name of the current activity, or null. */
                    public String current_activity() {
                        if (mCurrentActivity == null) return null;
                        return mCurrentActivity.getClass().getName();
                    }

                    /** Starts an activity in a new task.  Returns false on failure. */
                    public boolean start_activity(Intent m) {
                        m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            mApp.startActivity(m);
                            return true;
                        } catch (Exception e) {
                            reportException(e);
                            return false;
                        }
                    }

                    /** Return information about the current connectivity state.  Fields:
                     *
                     *  - background_data
                     *  - active_network_info
                     *  and if there is an active network:
                     *  - available
                     *  - roaming
                     *  - connected
                     *  - type
                     *  - subtype
                     */
                    public Map get_connectivity_info() {
                        return getConnectivityInfo();
                    }

                    /** Generates a standard intent and returns it. */
                    public Intent make_intent(Map<String, ?> d) throws MiniPython.ExecutionError {
                        return makeIntent(d);
                    }

                    /** Return version and install times (unix seconds) of this package. */
                    public Map package_info() {
                        Map rv = new HashMap();
                        try {
                            PackageInfo pi = mPackageManager.getPackageInfo(mPackageName, 0);
                            rv.put("versionCode", pi.versionCode);
                            rv.put("versionName", pi.versionName);
                            try {
                                Class<?> pic = pi.getClass();
                                Field ft = pic.getField("firstInstallTime");
                                rv.put("firstInstallTime", (int) (ft.getLong(pi) / 1000));


                                ft = pic.getField("lastUpdateTime");
                                rv.put("lastUpdateTime", (int) (ft.getLong(pi) / 1000));
                            } catch (NoSuchFieldException e) {
                            }
                        } catch (Exception e) {
                            LogDebug("getPackageInfo", e);
                        }
                        return rv;
                    }

                    /** Return true if @param1 is on the system */
                    public boolean is_package_installed(String pkgname) {
                        try {
                            mPackageManager.getPackageInfo(pkgname, 0);
                            return true;
                        } catch (PackageManager.NameNotFoundException e) {
                            return false;
                        }
                    }


                    /* support functions */

                    /** Return a random integer in the range 0...@param1 */
                    public int random_int(int maxv) {
                        return mRandom.nextInt(maxv);
                    }

                    /** Shuffle a list, same as python's random.shuffle */
                    public void random_shuffle(List l) {
                        Collections.shuffle(l);
                    }

                    /** Return a random element of a list, same as python's random.choice */
                    public Object random_choice(List l) {
                        return l.get(mRandom.nextInt(l.size()));
                    }

                    /** Call an event listener. */
                    public Object java_event(String name, Map<?, ?> eventdata) {
                        if (mEventListener != null) try {
                                return mEventListener.onEvent(name, eventdata);
                            } catch (Exception e) {
                                reportException(e);
                            }
                        return null;
                    }

                    /** Returns how many times the playback has been reloaded. */
                    public int load_count() {
                        return mMiniPythonEpoch;
                    }

                    /** Returns a timezone localtime as [year, 1 to 12 month, day of month, 0-23 hour of day,
                     * minute, second, weekday from 1 (Sunday) to 7] */
                    public List<Integer> localtime() {
                        Calendar cal = Calendar.getInstance();
                        return Arrays.asList(
                                             cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH),
                                             cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                                             cal.get(Calendar.DAY_OF_WEEK));
                    }

                });

            try (InputStream in = istream) {
                mp.setCode(new BufferedInputStream(in));
            }

            mSharedPreferences.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
            mp.callMethod("on_start");
        } catch (Exception e) {
            reportException(e);
            mMiniPython = null;
        }
    }

    /** Return combined connectivity data from the ConnectivityManager. */
    static Map<String, ?> getConnectivityInfo() {
        ConnectivityManager cm = (ConnectivityManager)mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        Map<String, Object> rv = new HashMap<String, Object>();
        rv.put("background_data", cm.getBackgroundDataSetting());
        rv.put("active_network_info", ni != null);
        if (ni != null) {
            rv.put("available", ni.isAvailable());
            rv.put("roaming", ni.isRoaming());
            rv.put("connected", ni.isConnected());
            rv.put("type", ni.getTypeName());
            rv.put("subtype", ni.getSubtypeName());
        }
        return rv;
    }

    /** Looks for updates and schedules the next check */
    static void checkUpdates() {
        findUpdates();
        queueMessage(Message.CheckUpdates, timeTransform(UPDATE_RETRY)*1000);
    }

    /** Returns true if the app is visible and a non-roaming network is available. */
    static boolean shouldDownloadNow() {
        Map<String, ?> info = getConnectivityInfo();
        return isAppVisible() && (Boolean) info.get("active_network_info")
            && (Boolean) info.get("available")
            && !(Boolean) info.get("roaming");
    }

    /** Downloads updated config and playback files when due, and any files the playback asks for. */
    static void findUpdates() {
        if (!shouldDownloadNow()) {
            return;
        }
        for (String filename : new String[] { "config.json", "playback.jmp" }) {
            String key = JSON_UPDATE_PREFS_KEY.replace("%(filename)", filename);
            int last = mSharedPreferences.getInt(key, 0);

            if (last + timeTransform(JSON_UPDATE_CHECK) < System.currentTimeMillis()/1000) {
                final String url = UPDATE_JSON_URL.replace("%(package)", mPackageName).replace("%(filename)", filename);
                String etag = mSharedPreferences.getString("brirevex.etag." + url, null);
                // never checked before: ignore any stored etag
                if (last == 0) etag = null;
                final String lastEtag = etag;
                Downloader.download(url, new File(mDataDirectory, filename), JSON_UPDATE_MAX_SIZE,
                                    new Downloader.Finished() {
                                        public void complete(String etag) {
                                            // call change hooks
                                            if (filename.equals("playback.jmp")
                                                && (lastEtag == null || etag == null || !lastEtag.equals(etag))) {
                                                LogDebug("Loading new playback");
                                                queueMessage(Message.UpdatePlayback, 0);
                                            }
                                            mSharedPreferences.edit().putString("brirevex.etag." + url,
                                                                                etag != null ? etag : "No etag for you!")
                                                .commit();
                                            updateTimestamp();
                                            findUpdates();
                                        }
                                        public void error(Exception e) {
                                            if (e instanceof FileNotFoundException) {
                                                updateTimestamp();
                                            } else {
                                                setJsonUpdateTimestamp(filename, 0);
                                                Analytics.logDownloadError(url, e);
                                            }
                                        }

                                        /** Update last timestamp */
                                        private void updateTimestamp() {
                                            setJsonUpdateTimestamp(filename, (int) (System.currentTimeMillis()/1000));
                                        }
                                    },
                                    lastEtag);
            }
        }

        if (mMiniPython != null) {
            try {
                for (Object o : (List) mMiniPython.callMethod("on_get_downloads")) {
                    String url = (String) o;
                    File file = urlToFile(url);
                    if (file.isFile()) continue;

                    Downloader.download(url, file, MEDIA_UPDATE_MAX_SIZE,
                                        new Downloader.Finished() {
                                            public void complete(String etag) {
                                            }
                                            public void error(Exception e) {
                                                Analytics.logDownloadError(url, e);
                                            }
                                        },
                                        null);
                }
            } catch (MiniPython.ExecutionError ee) {
            } catch (Exception e) {
                reportException(e);
            }
        }
    }

    /** System volume of STREAM_MUSIC */
    static final int getVolume() {
        return 100*mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /** Vibrate based off of a python-side supplied list of ms of pauses and vibrates, starting with a pause. */
    static void doVibrate(List<Integer> ms) {
        if (mVibrator == null) return;

        long[] rv = new long[ms.size()];
        int millis = 0;
        for (int i = 0; i < ms.size(); ++ i) {
            rv[i] = ms.get(i);
            millis += rv[i];
        }
        mVibrator.cancel();
        mVibrator.vibrate(rv, -1);
        mVibratingUntil = System.currentTimeMillis() + millis;
    }

    /** Log something at DEBUG level if DEBUG is enabled */
    static void LogDebug(String message) {
        if (DEBUG) Log.d(LOGTAG, message);
    }

    /** Log something at DEBUG level if DEBUG is enabled */
    static void LogDebug(String message, Exception e) {
        if (DEBUG) Log.d(LOGTAG, message, e);
    }

    /** Log something at DEBUG level if DEBUG is enabled */
    static void LogDebug(String message, Object... rest) {
        if (DEBUG) Log.d(LOGTAG, String.format(message, rest));
    }
}
