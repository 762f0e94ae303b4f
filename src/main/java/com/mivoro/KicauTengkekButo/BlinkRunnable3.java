/*
 * Each run shows or hides activity.timeCurrentView according to hasNewTrackInfo and then inverts
 * that flag, so repeated runs make the time blink; a null view makes the run do nothing.
 */
package com.mivoro.KicauTengkekButo;

import android.view.View;

// Toggles the visibility of the current time view on each run.
final class BlinkRunnable3 implements Runnable {
	final Audio113346 activity;

	BlinkRunnable3(final Audio113346 value) {
		activity = value;
	}

	@Override
	public final void run() {
		if (activity.timeCurrentView != null) {
			if (activity.hasNewTrackInfo) {
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else {
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			boolean flag;
			if (!activity.hasNewTrackInfo) {
				flag = true;
			}
			else {
				flag = false;
			}
			activity.hasNewTrackInfo = flag;
		}
	}
}
