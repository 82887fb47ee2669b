/*
 * Builds analytics events and hands them to SalmiakkiClient. Each event starts from
 * getCommonEventProperties, which holds time, session length, volume, headset state and campaign,
 * plus caller key/value pairs. Nested Maps and Lists are then normalised into JSON types by
 * jsonFixup. There are two send gates: trackAlways sends whenever SALMIAKKI_ENABLED is set, while
 * trackOptional sends only when SALMIAKKI_ALL is set. prepareAnalytics must run before events are
 * expected to send, because it sets the super properties, initialises the client, decides
 * sampling, logs the session event and flushes stored install referrers.
 */
package com.brirevex.agar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Analytics {
    static boolean SALMIAKKI_ENABLED = true;
    static int SALMIAKKI_EXPIRATION = 3 * 24 * 3600;
    /**
     * Percentage of sessions that send optional events, compared against nextInt(100) in
     * prepareAnalytics. Because nextInt(100) yields 0..99, the value 100 samples every session and
     * 0 samples none.
     */
    static int SALMIAKKI_SAMPLE_RATE = 100;
    static String SALMIAKKI_URL = "http://api.analytics.example/api/v1/events";
    static int SALMIAKKI_MAX_DISPATCH = 40;
    static String SALMIAKKI_ID = "YOUR_PROJECT_ID";
    static int ANALYTICS_DISPATCH_INTERVAL = 100;
    /**
     * Only prepareAnalytics sets this, after the sampling draw; until then trackOptional drops
     * everything.
     */
    static boolean SALMIAKKI_ALL = false;

    // ensure JSON-ness by recursively converting Maps and Lists to JSONObject and Array
    private static Object jsonFixup(Object obj) {
        // Lists and Maps become new JSON containers, while existing JSONArray and JSONObject
        // values are rewritten in place and returned as the same object. Any other value passes
        // through unchanged, so a Map {"a": List[1,2]} becomes {"a":[1,2]}.
        if (obj instanceof List) {
            JSONArray array = new JSONArray();
            for (Object o : ((List<?>) obj))
                array.put(jsonFixup(o));
            return array;
        } else if (obj instanceof Map) {
            JSONObject jobj = new JSONObject();
            for (Map.Entry<?, ?> x : ((Map<?, ?>) obj).entrySet()) {
                try {
                    // Map keys are cast to String, so a Map with non-String keys cannot be
                    // converted; a failing put drops that entry and keeps the rest.
                    jobj.put((String) x.getKey(), jsonFixup(x.getValue()));
                } catch (JSONException e) {
                    // ignored
                }
            }
            return jobj;
        } else if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray) obj;
            for (int i = 0; i < array.length(); ++i) {
                try {
                    array.put(i, jsonFixup(array.get(i)));
                } catch (JSONException e) {
                    // ignored
                }
            }
            return obj;
        } else if (obj instanceof JSONObject) {
            JSONObject jobj = (JSONObject) obj;
            // names() returns null for an empty object, so an empty JSONObject is returned before
            // the loop.
            JSONArray kk = jobj.names();
            if (kk == null) {
                return jobj;
            }
            for (int i = 0; i < kk.length(); ++i) {
                try {
                    String key = kk.getString(i);
                    jobj.put(key, jsonFixup(jobj.get(key)));
                } catch (JSONException e) {
                    // ignored
                }
            }
            return jobj;
        }
        return obj;
    }

    private static void trackOptional(String event, JSONObject properties) {
        // A JSONObject is fixed up in place and returned as itself, so this cast always holds.
        properties = (JSONObject)jsonFixup(properties);

        if (SALMIAKKI_ALL) {
            SalmiakkiClient.addEntry(event, properties);
        }
    }

    private static void trackAlways(String event, JSONObject properties) {
        properties = (JSONObject)jsonFixup(properties);

        if (SALMIAKKI_ENABLED) {
            SalmiakkiClient.addEntry(event, properties);
        }
    }

    static void reportAudioStart(int duration, String name) {
        trackOptional("play", getCommonEventProperties("duration", duration, "name", name));
    }

    static void reportAudioAbort(String reason) {
        trackOptional("audioabort", getCommonEventProperties("reason", reason));
    }

    static void reportVolumeChange(int percentage) {
        trackOptional("volumechange", getCommonEventProperties("change", percentage));
    }

    static void reportLargestShake(int delta){
        trackOptional("largestshake", getCommonEventProperties("force", delta));
    }

    static void logDownloadError(String url, Exception e) {
        trackOptional("downloaderror", getCommonEventProperties("url", url, "class", e.getClass().toString()));
    }

    static void reportException(Throwable e) {
        String s;
        // ExecutionError supplies its own detailed text in place of the plain toString.
        if (e instanceof MiniPython.ExecutionError) {
            s = ((MiniPython.ExecutionError)e).toDetailedString();
        } else
            s = e.toString();
        // the annoying case where the exact exception is wrapped
        if (e.getCause() != null) {
            // Only one level of cause is unwrapped, and the stack trace sent below is the cause's
            // rather than the wrapper's. The cause text is appended only when it is absent: a
            // wrapper whose toString already reads "RuntimeException: java.io.IOException: x" gets
            // nothing added.
            e = e.getCause();
            if (s.contains(e.toString()) == false) {
                s += " caused by " + e.toString();
            }
        }

        List<String> stackList = new ArrayList<String>();
        for (StackTraceElement st : e.getStackTrace()) {
            // Each frame becomes "Class:method(line)".
            stackList.add(String.format("%s:%s(%s)", st.getClassName(), st.getMethodName(), Integer.toString(st.getLineNumber())));
        }
        // Exceptions use trackAlways, so they are sent even in sessions not chosen by sampling.
        trackAlways("exception", getCommonEventProperties("exception", s, "stack", stackList));
    }

    // these appear on all reported events
    static JSONObject getCommonEventProperties(Object... kvPairs) {
        // automatically-added properties
        JSONObject properties = new JSONObject();
        try {
            // Seconds since the epoch, kept as a fraction so sub-second ordering survives.
            properties.put("time", System.currentTimeMillis() / 1000.0);
            properties.put("sessiontime", Agar.sessionLength());
            // Volume and headset keys exist only once the audio manager is set, so early events
            // lack them.
            if (Agar.mAudioManager != null) {
                properties.put("volume", Agar.getVolume());
                properties.put("headset", Agar.mBCHandler.AM_isWiredHeadsetOn(Agar.mAudioManager));
            }
            properties.put("campaign", Agar.mCurrentCampaign);
            // kvPairs must alternate a String key and its value and have even length. A later pair
            // with the same key overwrites the earlier one and can also replace an automatic key
            // such as "time".
            for (int i = 0; i < kvPairs.length; i += 2) {
                try {
                    properties.put((String) kvPairs[i], kvPairs[i + 1]);
                } catch (JSONException e) {
                    // When the value is not accepted as JSON, its toString() is stored in its
                    // place.
                    properties.put((String) kvPairs[i], kvPairs[i + 1].toString());
                }
            }
        } catch (JSONException e) {
            Agar.LogDebug("bad analytics json", e);
        }
        return properties;
    }

    private static void event(String event, Map<String, ?> properties, boolean bypass) {
        // Map entries are laid over the common properties, replacing any with the same key; a null
        // map sends only the common ones.
        JSONObject json = getCommonEventProperties();
        if (properties != null) {
            for (Map.Entry<String, ?> s : properties.entrySet()) {
                try {
                    json.put(s.getKey(), s.getValue());
                } catch (JSONException e) {
                    Agar.reportException(e);
                }
            }
        }
        if (bypass)
            trackAlways(event, json);
        else
            trackOptional(event, json);
    }

    static void event(String event, Map<String, ?> properties) {
        event(event, properties, false);
    }

    static void eventAlways(String event, Map<String, ?> properties) {
        event(event, properties, true);
    }

    static String distinctId() {
        // The id is created once: 16 characters drawn from a 36-symbol alphabet, committed
        // synchronously, so later calls and later sessions return the same stored value.
        if (Agar.mSharedPreferences.contains("brirevex.distinct_id") == false) {
            String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
            char[] id = new char[16];
            for (int i = 0; i < id.length; ++i)
                id[i] = alphabet.charAt(Agar.mRandom.nextInt(alphabet.length()));
            Agar.mSharedPreferences.edit().putString("brirevex.distinct_id", new String(id)).commit();
        }
        return Agar.mSharedPreferences.getString("brirevex.distinct_id", "strange");
    }

    static void prepareAnalytics() {
        if (SALMIAKKI_ENABLED) {
            // initialize the Salmiakki client
            JSONObject superProperties = new JSONObject();
            try {
                superProperties.put("distinct_id", distinctId());
                superProperties.put("project_id", SALMIAKKI_ID);
                superProperties.put("package", Agar.mPackageName);
            } catch (JSONException e) {

            }
            SalmiakkiClient.setSuperProperties(superProperties);
            // Super properties are set before init.
            SalmiakkiClient.init();

            if (Agar.mRandom.nextInt(100) < SALMIAKKI_SAMPLE_RATE)
                SALMIAKKI_ALL = true;
        }

        // This optional event only goes out if the sampling draw above chose this session.
        event("session", null);

        // report install referrers stored earlier
        SharedPreferences installs = Agar.mApp.getSharedPreferences("brirevex.installs", Context.MODE_PRIVATE);
        // Referrers are stored earlier under arbitrary keys; only their values are read.
        Map<String, ?> all = installs.getAll();
        if (all != null && all.size() > 0) {
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String referrer = entry.getValue().toString();
                Agar.LogDebug("install referrer is %s", referrer);
                boolean important = referrer.toLowerCase().contains("brirevex");
                // Referrers containing "brirevex" in any case are always sent; others are sent
                // only in sampled sessions.
                if (important || SALMIAKKI_ALL) {
                    JSONObject properties = getCommonEventProperties("referrer", referrer);
                    if (important)
                        trackAlways("install", properties);
                    else
                        trackOptional("install", properties);
                }
            }
            // clear out installs for next install!
            installs.edit().clear().commit();
        }
    }
}
