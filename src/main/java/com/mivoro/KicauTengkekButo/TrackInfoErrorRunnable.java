/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio113345 audio;
	
	TrackInfoErrorRunnable(Audio113345 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
	}
}
