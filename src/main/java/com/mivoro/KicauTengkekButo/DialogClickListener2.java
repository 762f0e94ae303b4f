/*
 * Clicking any button of the info dialog sets showingTrackInfo back to false, so the activity no
 * longer counts it as shown.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

/** Click listener for the info window */
final class DialogClickListener2 implements DialogInterface.OnClickListener {
final Audio113345 audio ;
	
	DialogClickListener2(Audio113345 audio) {
	this.audio = audio;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
audio.showingTrackInfo = false;
	}
}
