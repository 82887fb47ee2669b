/*
 * Fans one incoming broadcast out to the app's other receivers. It asks the package manager which
 * receivers match the intent, keeps those that are enabled, exported and in this app's own
 * package, and skips itself. It then creates each remaining receiver by reflection and calls its
 * onReceive directly, passing the same context and intent.
 */
package com.brirevex.agar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class InstallMultiplex extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Clearing the component makes the query match by action and data rather than only this
        // receiver, so the other declared receivers are found.
        intent.setComponent(null);
        List<ResolveInfo> recs = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for(ResolveInfo i : recs) {
            ActivityInfo activity = i.activityInfo;
            if(activity.enabled && activity.exported && activity.packageName.equals(context.getPackageName())) {
                String name = activity.name;
                if(activity.name.equals(getClass().getName())) {
                    continue;
                }
                try {
                    Log.d("Brirevex", String.format("Multiplexing install broadcast receiver %s", name));
                    BroadcastReceiver receiver = (BroadcastReceiver)Class.forName(name).newInstance();
                    intent.setClassName(context, name);
                    receiver.onReceive(context, intent);
                } catch(Throwable t) {
                    Log.e("Brirevex", String.format("Error multiplexing install broadcast receiver %s", name), t);
                    t.printStackTrace();
                }
            }
        }
    }
}
