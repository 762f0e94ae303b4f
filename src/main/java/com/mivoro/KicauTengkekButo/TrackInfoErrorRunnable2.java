/*
 * Run when track info cannot be fetched: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
	final Audio113346 activity;

	TrackInfoErrorRunnable2(final Audio113346 value) {
		activity = value;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
