/*
 * Activity base class that reports each resume and pause to Agar after the superclass has handled
 * it.
 */
package com.brirevex.agar;

import android.app.Activity;

public class MonitoredActivity extends Activity {
	protected void onResume() {
		super.onResume();
		Agar.onResumeActivity(this);
	}

	protected void onPause() {
		super.onPause();
		Agar.onPauseActivity(this);
	}
}
