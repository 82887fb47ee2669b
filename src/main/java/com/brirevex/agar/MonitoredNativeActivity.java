/*
 * NativeActivity base class that reports each resume and pause to Agar after the superclass has
 * handled it.
 */
package com.brirevex.agar;

import android.annotation.TargetApi;
import android.app.NativeActivity;

@TargetApi(9)
public class MonitoredNativeActivity extends NativeActivity {
	protected void onResume() {
		super.onResume();
		Agar.onResumeActivity(this);
	}

	protected void onPause() {
		super.onPause();
		Agar.onPauseActivity(this);
	}
}
