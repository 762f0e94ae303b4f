package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when any dialog button is pressed, whatever its index.
 */
final class ResetFlagOnClick implements DialogInterface.OnClickListener {

	private final Audio113339 player;

	ResetFlagOnClick(Audio113339 player) {
		this.player = player;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		player.showingTrackInfo = false;
	}

}
