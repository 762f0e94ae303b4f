/*
 * On dialog cancel, stops the running load task with interruption, forgets it and its track item,
 * and removes dialog 3; with no task, nothing happens.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class CancelTaskListener
	implements android.content.DialogInterface.OnCancelListener
{

	final Audio113338 audio;

	CancelTaskListener(Audio113338 boombox)
	{
		audio = boombox;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface)
	{
		if (audio.loadTask != null)
		{
			audio.loadTask.cancel(true);
			audio.loadTask = null;
			audio.trackInfoItem = null;
			audio.removeDialog(3);
		}
	}
}
