package com.brirevex.agar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Start activity: starts the SDK, then the host's own activity named by REAL_LAUNCH_CLASS.
 */
public class Launcher extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Agar.init(this);
		startActivity(new Intent().setClassName(this, Agar.REAL_LAUNCH_CLASS));
		finish();
	}
}
