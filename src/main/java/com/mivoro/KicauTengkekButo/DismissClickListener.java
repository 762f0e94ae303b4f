/*
 * Any button click on the dialog, whatever index i names, clears the activity's showingTrackInfo
 * flag.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class DismissClickListener
	implements android.content.DialogInterface.OnClickListener
{

	final Audio113338 audio;

	DismissClickListener(Audio113338 boombox)
	{
		audio = boombox;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		audio.showingTrackInfo = false;
	}
}
