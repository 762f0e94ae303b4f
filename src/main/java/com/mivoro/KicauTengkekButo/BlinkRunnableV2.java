/*
 * Each run shows the activity's current-time view when pendingTrackInfo is true and hides it
 * otherwise, then inverts pendingTrackInfo so successive runs alternate.
 */
package com.mivoro.KicauTengkekButo;


import android.view.View;
final class BlinkRunnableV2
	implements Runnable
{

	final Audio113339 audio;

	BlinkRunnableV2(Audio113339 boombox)
	{
		audio = boombox;
	}

	@Override
	public final void run()
	{
		// With no view, pendingTrackInfo is left unchanged.
		if (audio.timeCurrentView != null)
		{
			if (audio.pendingTrackInfo)
			{
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			} else
			{
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			boolean visible;
			if (!audio.pendingTrackInfo)
			{
				visible = true;
			} else
			{
				visible = false;
			}
			audio.pendingTrackInfo = visible;
		}
	}
}
