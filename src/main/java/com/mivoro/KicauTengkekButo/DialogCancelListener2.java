/*
 * Cancelling the info dialog sets showingTrackInfo back to false, so the activity no longer counts
 * the track info as shown.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

/** Cancel listener for the info window */
final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
final Audio113345 audio ;
	
	DialogCancelListener2(Audio113345 audio) {
	this.audio = audio;
	}
	@Override
	public final void onCancel(DialogInterface dialog) {
audio.showingTrackInfo = false;
	}
}
