package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the info dialog is cancelled.
 */
final class DismissFlagOnCancel implements DialogInterface.OnCancelListener {

	private final Audio113339 player;

	DismissFlagOnCancel(Audio113339 player) {
		this.player = player;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		player.showingTrackInfo = false;
	}

}
