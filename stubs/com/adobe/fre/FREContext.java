package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/**
 * Stand-in for the AIR runtime's FREContext: the runtime hands each context the activity it runs
 * in and calls its functions by name.
 */
public abstract class FREContext {
	private Activity activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	/** Called by the runtime, not by the extension. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
