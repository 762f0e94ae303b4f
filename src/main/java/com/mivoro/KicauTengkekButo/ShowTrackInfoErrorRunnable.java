/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * player as the context.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	private final Audio113340 player;

	ShowTrackInfoErrorRunnable(Audio113340 player) {
		this.player = player;
	}

	@Override
	public void run() {
		player.removeDialog(3);

		Toast.makeText(player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
