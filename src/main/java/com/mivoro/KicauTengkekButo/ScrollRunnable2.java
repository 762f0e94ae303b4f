/*
 * Restores the given scroll view to the vertical offset in activity.trackInfoScrollY, always at
 * horizontal position 0, reading that offset at the moment it runs.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
	final Audio113346 activity;
	final ScrollView scrollView;

	ScrollRunnable2(final Audio113346 activity, final ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
