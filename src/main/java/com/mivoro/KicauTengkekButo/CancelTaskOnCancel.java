/*
 * When the dialog is cancelled, a pending info task is cancelled, the pending item and task are
 * cleared and dialog 3 is removed; with no pending task, nothing happens.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class CancelTaskOnCancel implements DialogInterface.OnCancelListener {

	private final Audio113339 player;

	CancelTaskOnCancel(Audio113339 player) {
		this.player = player;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancel the request
		if (player.pendingInfoTask != null) {
			player.pendingInfoTask.cancel(true);

			Audio113339.clearPendingTrackItem(player);

			// Clear the track info
			Audio113339.clearPendingInfoTask(player);
			player.removeDialog(3);
		}
	}

}
