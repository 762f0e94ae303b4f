/*
 * Any click on the dialog clears showingTrackInfo on the activity; whichButton is not checked, so
 * every button acts alike.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class DialogClickListener3 implements DialogInterface.OnClickListener {
	final Audio113346 activity;

	DialogClickListener3(final Audio113346 value) {
		activity = value;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		activity.showingTrackInfo = false;
	}
}
