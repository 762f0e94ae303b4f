/*
 * Cancelling the dialog it is attached to clears the activity's showingTrackInfo flag.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class CancelListener
	implements android.content.DialogInterface.OnCancelListener
{

	final Audio113338 audio;

	CancelListener(Audio113338 boombox)
	{
		audio = boombox;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface)
	{
		audio.showingTrackInfo = false;
	}
}
