package com.mivoro.KicauTengkekButo;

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
		if (audio.timeCurrentView != null)
		{
			// The flag toggles each run, so repeated posting makes the label blink.
			if (audio.pendingTrackInfo)
			{
				audio.timeCurrentView.setVisibility(0);
			} else
			{
				audio.timeCurrentView.setVisibility(4);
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
