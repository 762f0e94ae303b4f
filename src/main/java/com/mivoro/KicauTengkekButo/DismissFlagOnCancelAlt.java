/*
 * Clears the player's trackInfoShowing flag when the dialog is cancelled, such as by the back key.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class DismissFlagOnCancelAlt implements DialogInterface.OnCancelListener {

	private final Audio113340 player;

	DismissFlagOnCancelAlt(Audio113340 player) {
		this.player = player;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		player.trackInfoShowing = false;
	}

}
