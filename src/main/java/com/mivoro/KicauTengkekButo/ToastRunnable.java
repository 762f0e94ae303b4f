/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.Toast;

final class ToastRunnable
	implements Runnable
{

	final Audio113338 audio;

	ToastRunnable(Audio113338 boombox)
	{
		audio = boombox;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
