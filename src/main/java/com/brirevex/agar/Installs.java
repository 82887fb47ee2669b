/*
 * Keeps the referrer extra of a received broadcast so it can be read later from shared
 * preferences.
 */
package com.brirevex.agar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

/**
 * Saves each install referrer string in the next free slot of the "brirevex.installs"
 * preferences.
 */
public class Installs extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (null == extras) {
            return;
        }

        String referrer = extras.getString("referrer");
        // Logged before the null check below, so a missing referrer still shows in the log.
        Log.i(Agar.LOGTAG, String.format("Install referrer %s", referrer));
        if (null == referrer) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("brirevex.installs", Context.MODE_PRIVATE);
        // Keys are the strings "0" to "99" and the first absent one is used: with "0" and "1"
        // taken the referrer goes under "2", and once all 100 are used it is dropped.
        for (int i = 0; i < 100; i++) {
            if (!prefs.contains(Integer.toString(i))) {
                prefs.edit().putString(Integer.toString(i), referrer).commit();
                break;
            }
        }
    }
}
