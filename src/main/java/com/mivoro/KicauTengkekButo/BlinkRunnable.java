/*
 * Each run shows or hides the activity's current-time view according to its dirty flag, then
 * inverts that flag so successive runs alternate.
 */
package com.mivoro.KicauTengkekButo;


import android.view.View;
final class BlinkRunnable
	implements Runnable
{

	final Audio113338 audio;

	BlinkRunnable(Audio113338 boombox)
	{
		audio = boombox;
	}

	@Override
	public final void run()
	{
		// With no view, the flag is left unchanged.
		if (audio.currentTimeView != null)
		{
			if (audio.dirty)
			{
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else
			{
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			boolean visible;
			if (!audio.dirty)
			{
				visible = true;
			} else
			{
				visible = false;
			}
			audio.dirty = visible;
		}
	}
}
