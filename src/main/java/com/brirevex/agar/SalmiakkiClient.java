/*
 * Stores analytics events in a local SQLite database and posts them to a server in batches.
 * addEntry hands each event to the SlowOperations thread, which saves it as JSON under the current
 * session and schedules dispatch. Dispatch posts the oldest events together with the super
 * properties and deletes them only after an HTTP 200. The static db handle is opened and closed
 * around each step, and init purges expired sessions.
 */
package com.brirevex.agar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class SalmiakkiClient {
    /**
     * It goes into the file name, for example brirevex.1.db, so a bump opens a new file instead of
     * migrating the old one.
     */
    static final int version = 1;    // Bump this every time the database schema changes
    static final String[] schema = new String[] { // Always append here!
            "CREATE TABLE session (id INTEGER PRIMARY KEY AUTOINCREMENT, first_time_stamp INTEGER DEFAULT (strftime('%s', 'now')), last_time_stamp INTEGER DEFAULT (strftime('%s', 'now')), dummy)",
            "CREATE TABLE event(id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER, json_text STRING)",
            "CREATE TRIGGER session_update_timestamp AFTER INSERT ON event BEGIN UPDATE session SET last_time_stamp=strftime('%s', 'now') WHERE session.id=NEW.session_id ; END",
            "PRAGMA user_version=77" // Always last so a partially created db is detected
    };
    private static SQLiteDatabase db;
    /**
     * Row id of the session row made by the first openDatabase; it is -1 until then and is kept
     * even after the database closes.
     */
    private static long session = -1;
    private static JSONObject superproperties;

    /**
     * On any failure it logs, reschedules itself at three times the usual dispatch interval and
     * leaves the events queued.
     */
    private static Runnable dispatch = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection connection = null;

            URL url;
            try {
                url = new URL(Analytics.SALMIAKKI_URL);
            } catch(Exception e) {
                Agar.LogDebug("url isn't valid", e);
                return;
            }

            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/json; charset=utf-8");

                openDatabase();
                Cursor cursor = db.query("event", new String[] {
                    "id", "json_text"
                }, null, null, null, null, "id ASC",
                        Integer.toString(Analytics.SALMIAKKI_MAX_DISPATCH));
                JSONObject post = new JSONObject();
                JSONArray events = new JSONArray();

                // Highest id read; the delete below removes only ids up to it, so events saved
                // during the post stay queued. With no rows it stays -1 and nothing is deleted.
                long max_seen = -1;
                JSONObject s = null;

                while(cursor.moveToNext()) {
                    max_seen = cursor.getLong(0);
                    s = new JSONObject(cursor.getString(1));
                    events.put(s);
                }
                cursor.close();

                post.put("events", events);
                s = null;
                if(superproperties != null) {
                    for(Iterator<String> i = superproperties.keys(); i
                            .hasNext(); ) {
                        String k = i.next();
                        post.put(k, superproperties.get(k));
                    }
                }
                byte[] data = post.toString().getBytes("UTF-8");
                post = null;
                connection.setFixedLengthStreamingMode(data.length);
                connection.getOutputStream().write(data);

                int rc = connection.getResponseCode();
                if(rc != HttpURLConnection.HTTP_OK) {
                    throw new IOException(String.format(
                            "Salmiakki got http code %s, expected 200",
                            Integer.toString(rc)));
                }
                db.delete("event", "id<=" + Long.toString(max_seen), null);
            } catch(Exception e) {
                if(e instanceof IOException) {
                    Agar.LogDebug("Salmiakki dispatcher %s", e.toString());
                } else {
                    Agar.LogDebug("Salmiakki dispatcher", e);
                }
                // The true flag skips this if dispatch is already waiting, so repeated failures
                // and inserts queue it only once.
                SlowOperations.call(dispatch, Agar
                        .timeTransform(Analytics.ANALYTICS_DISPATCH_INTERVAL * 3), true);
                return;
            } finally {
                if(null != connection) {
                    connection.disconnect();
                }
                closeDatabase();
            }
        }
    };

    private static void openDatabase() {
        try {
            db = Agar.mApp.openOrCreateDatabase(String.format(
                    "brirevex.%s.db", Integer.toString(version)), Context.MODE_PRIVATE, null);
        } catch(SQLiteException e) {
            Agar.LogDebug("cant open db", e);
            throw e;
        }
        // The last schema statement sets user_version to 77, so a new file gets the whole schema
        // in one transaction and is either fully built or left unmarked.
        if(77 != db.getVersion()) {
            db.beginTransaction();
            try {
                for(String s : schema) {
                    db.execSQL(s);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // The insert gives only the nullable dummy column, so every other column takes its
        // default, and both timestamps are set to now.
        if(session < 0) {
            session = db.insert("session", "dummy", null);
        }
    }

    private static void closeDatabase() {
        if(null != db) {
            db.close();
            db = null;
        }
    }

    static void setSuperProperties(JSONObject props) {
        superproperties = props;
    }

    /**
     * In one transaction, deletes each session whose last_time_stamp in Unix seconds is older than
     * now minus the transformed expiry, along with its events. For example, an expiry of 86400 at
     * now 1000000 purges sessions last touched before 913600.
     */
    static void init() {
        try {
            openDatabase();
            db.beginTransaction();
            try {
                Cursor cursor = db.query("session", new String[] {
                    "id"
                }, "last_time_stamp<" + Long.toString(System.currentTimeMillis() / 1000 - Agar.timeTransform(Analytics.SALMIAKKI_EXPIRATION)), null, null, null,
                        null);
                while(cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    Agar.LogDebug("Purging session id %s", id);
                    int c = db.delete("event", "session_id=" + Long.toString(id),
                            null);
                    Agar.LogDebug("Deleted %s rows", c);
                    db.delete("session", "id=" + Long.toString(id), null);
                }
                cursor.close();

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            closeDatabase();
        }
    }

    /**
     * Copies props, adds the name under "event" (replacing any such key in props), saves the
     * result for the current session and schedules dispatch; any error is logged and the event is
     * dropped.
     */
    private static void addEntryToDb(String eventName, JSONObject props) {
        JSONObject s = new JSONObject();

        try {
            for(Iterator<String> i = props.keys(); i.hasNext(); ) {
                String k = i.next();
                s.put(k, props.get(k));
            }
            s.put("event", eventName);

            try {
                openDatabase();
                ContentValues values = new ContentValues();

                // This insert fires the session_update_timestamp trigger, moving the session's
                // last_time_stamp to now so init keeps it.
                values.put("session_id", Long.valueOf(session));
                values.put("json_text", s.toString());
                db.insert("event", null, values);
                SlowOperations.call(dispatch,
                        Agar.timeTransform(Analytics.ANALYTICS_DISPATCH_INTERVAL), true);
            } finally {
                closeDatabase();
            }
        } catch(Exception e) {
            Agar.LogDebug("salmiakki.addEntry", e);
            return;
        }
    }

    /**
     * Returns at once; the copy and write run later on the SlowOperations thread, which holds
     * props by reference, so later changes to it may be stored.
     */
    static void addEntry(String eventName, JSONObject props) {
        SlowOperations.call(new AddEntryTask(eventName, props));
    }

    private static class AddEntryTask implements Runnable {
        String name;
        JSONObject properties;

        AddEntryTask(String n, JSONObject props) {
            name = n;
            properties = props;
        }

        public void run() {
            addEntryToDb(name, properties);
        }
    }
}
