/*
 * Cancelling the dialog clears showingTrackInfo on the activity, the same effect
 * DialogClickListener3 has for a click.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener {
	final Audio113346 activity;

	DialogCancelListener3(final Audio113346 value) {
		activity = value;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
