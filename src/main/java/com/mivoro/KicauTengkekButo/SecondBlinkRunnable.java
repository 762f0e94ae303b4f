package com.mivoro.KicauTengkekButo;

import android.view.View;

// Toggles the visibility of the current time view on each run.
final class SecondBlinkRunnable implements Runnable {
	final Audio113347 activity;

	SecondBlinkRunnable(final Audio113347 value) {
		activity = value;
	}

	@Override
	public final void run() {
		// Each run inverts pausedForCall, so repeated runs make the time view blink on and off.
		if (activity.timeCurrentView != null) {
			if (activity.pausedForCall) {
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else {
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			boolean flag;
			if (!activity.pausedForCall) {
				flag = true;
			}
			else {
				flag = false;
			}
			activity.pausedForCall = flag;
		}
	}
}
