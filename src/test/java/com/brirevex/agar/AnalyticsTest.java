/*
 * Tests the analytics path end to end: Host starts Agar with extra config keys and a playback, the
 * fake clock is advanced, and the tests check what the stub server printed and which rows remain
 * in the `event` and `session` tables of `brirevex.1.db`. The install-referrer tests instead drive
 * the broadcast receivers directly and inspect the `brirevex.installs` preferences. Every test
 * calls `Host.reset` first, because Agar keeps its state in statics that would otherwise leak from
 * one test into the next.
 */
package com.brirevex.agar;

import static com.brirevex.agar.Host.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Opens the same database file Agar writes and runs a query that yields one number. The handle
     * is closed in `finally`, so repeated counts never leave connections open.
     */
    static long count(String sql) {
        SQLiteDatabase db = app().openOrCreateDatabase("brirevex.1.db", 0, null);
        try {
            return DatabaseUtils.longForQuery(db, sql, null);
        } finally {
            db.close();
        }
    }

    /**
     * Imitates the store's install broadcast, addressed explicitly to `InstallMultiplex` and
     * carrying the `referrer` extra.
     */
    static void referrer(String referrer) {
        new InstallMultiplex().onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER")
                                         .setClassName(app(), InstallMultiplex.class.getName()).putExtra("referrer", referrer));
    }

    @Test
    public void eventsArePostedInBatchesWithSuperPropertiesThenDeleted() throws Exception {
        // There are three queued events: the automatic session event, `a` and `b`. With
        // `SALMIAKKI_MAX_DISPATCH` 2, the first post carries only the first two, so `b` is
        // expected only after the second dispatch. `on_control` reads a missing key, which should
        // become an exception event.
        start(", 'SALMIAKKI_MAX_DISPATCH': 2, 'ANALYTICS_DISPATCH_INTERVAL': 1, 'SALMIAKKI_ID': 'p1'",
              def("on_start", "", bx("set_analytics_campaign", "'spring'"),
                  bx("analytics_event", "'a'", "['dict','k',['list',1,['dict','n',2]]]"), bx("analytics_event_always", "'b'", "['dict']")),
              def("on_control", "'id','d'", "['sub',['name','d'],'missing']"));
        advance(1000);
        String out = stubOut.toString();
        assertTrue(out, out.contains("batch of 2 from {distinct_id=" + Analytics.distinctId() + ", project_id=p1, package=com.brirevex.agar}"));
        // The nested list in the event data comes back with its numbers as doubles (1.0, 2.0) in
        // the stub's printout.
        assertTrue(out.contains("event session {") && out.contains("event a {") && out.contains("k=[1.0, {n=2.0}]"));
        assertTrue(out.contains("campaign=spring") && !out.contains("event b"));
        // Running `on_control` raises the KeyError. `idle` lets the worker record it before the
        // clock moves on to the next dispatch.
        Agar.control("c", new java.util.HashMap<String, Object>());
        idle();
        advance(1000);
        out = stubOut.toString();
        assertTrue(out, out.contains("event b {") && out.contains("event exception {"));
        assertTrue(out.contains("exception=KeyError: 'missing' (in on_control)"));
        assertEquals(0, count("SELECT COUNT(*) FROM event"));
        // A close-guard error whose stack passes through `SalmiakkiClient` would mean something
        // that client opened was never closed.
        for (Throwable open : ShadowCloseGuard.getErrors())
            assertFalse(Log.getStackTraceString(open), Log.getStackTraceString(open).contains("SalmiakkiClient"));
    }

    @Test
    public void failedPostKeepsEventsForTheRetry() throws Exception {
        // The URL points at a path the stub does not serve, so the first post fails and the
        // session event must stay stored.
        start(", 'ANALYTICS_DISPATCH_INTERVAL': 1, 'SALMIAKKI_URL': '" + stub + "/elsewhere'");
        advance(1000);
        assertEquals(1, count("SELECT COUNT(*) FROM event"));
        Analytics.SALMIAKKI_URL = stub + StubServer.EVENTS;
        // One second after the URL is repointed, the event is still there, so the retry is not yet
        // due. Within three seconds it is sent and deleted.
        advance(1000);
        assertEquals(1, count("SELECT COUNT(*) FROM event"));
        advance(2000);
        assertEquals(0, count("SELECT COUNT(*) FROM event"));
        assertTrue(stubOut.toString().contains("event session {"));
    }

    @Test
    public void unsampledSessionSendsOnlyAlwaysEvents() throws Exception {
        // With a sample rate of 0, even the automatic session event is dropped. Only the
        // `analytics_event_always` call leaves a row.
        start(", 'SALMIAKKI_SAMPLE_RATE': 0", def("on_start", "", bx("analytics_event", "'a'", "['dict']"), bx("analytics_event_always", "'b'", "['dict']")));
        assertEquals(1, count("SELECT COUNT(*) FROM event"));
        assertEquals(1, count("SELECT COUNT(*) FROM event WHERE json_text LIKE '%\"event\":\"b\"%'"));
    }

    @Test
    public void expiredSessionsArePurgedWithTheirEvents() throws Exception {
        start("");
        // Plants a session with a very old `last_time_stamp` and one event of its own. Re-running
        // `SalmiakkiClient.init` must delete both, while the session of the current start stays.
        SQLiteDatabase db = app().openOrCreateDatabase("brirevex.1.db", 0, null);
        db.execSQL("INSERT INTO event (session_id, json_text) VALUES (99, '{}')");
        db.execSQL("INSERT INTO session (id, last_time_stamp) VALUES (99, 5)");
        db.close();
        SlowOperations.call(SalmiakkiClient::init);
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM event WHERE session_id = 99") + count("SELECT COUNT(*) FROM session WHERE id = 99"));
        assertEquals(1, count("SELECT COUNT(*) FROM session"));
    }

    @Test
    public void installReferrerIsStoredThenSentAtTheNextStart() throws Exception {
        // The second broadcast does not replace the first; it is stored under its own key `1`. At
        // start the stored referrers become one install event that is kept despite sampling at 0,
        // and the preferences are emptied afterwards.
        referrer("utm_source=brirevex");
        referrer("utm_source=other");
        assertEquals("utm_source=other", app().getSharedPreferences("brirevex.installs", 0).getString("1", null));
        start(", 'SALMIAKKI_SAMPLE_RATE': 0");
        assertEquals(1, count("SELECT COUNT(*) FROM event WHERE json_text LIKE '%referrer%brirevex%\"event\":\"install\"%'"));
        assertEquals(1, count("SELECT COUNT(*) FROM event"));
        assertTrue(app().getSharedPreferences("brirevex.installs", 0).getAll().isEmpty());
    }

    /** Another receiver of the host's, one that fails */
    public static class Failing extends BroadcastReceiver {
        /**
         * Registered below as an exported `INSTALL_REFERRER` receiver so that `InstallMultiplex`
         * finds it and has to survive its exception.
         */
        public void onReceive(Context context, Intent intent) {
            throw new IllegalStateException("host receiver fault");
        }
    }

    @Test
    public void receiversSkipBroadcastsWithoutReferrerAndAFailingReceiver() throws Exception {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ActivityInfo failing = pm.addReceiverIfNotPresent(new ComponentName(app(), Failing.class));
        failing.exported = true;
        pm.addOrUpdateReceiver(failing);
        pm.addIntentFilterForReceiver(new ComponentName(app(), Failing.class), new IntentFilter("com.android.vending.INSTALL_REFERRER"));
        // Neither of these intents carries a `referrer` extra, so neither may store anything. The
        // only entry expected is `r1` under key `0`.
        new InstallMultiplex().onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER"));
        new Installs().onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("other", 1));
        referrer("r1");
        assertEquals(Collections.singletonMap("0", "r1"), app().getSharedPreferences("brirevex.installs", 0).getAll());
        assertTrue(log().contains("Error multiplexing install broadcast receiver " + Failing.class.getName()));
    }
}
