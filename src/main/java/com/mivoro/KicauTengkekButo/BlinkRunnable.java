package com.mivoro.KicauTengkekButo;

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
		if (audio.timeCurrentView != null)
		{
			// Each run flips the flag, so repeated posting makes the time label blink between
			// shown and hidden.
			if (audio.dirty)
			{
				audio.timeCurrentView.setVisibility(0);
			} else
			{
				audio.timeCurrentView.setVisibility(4);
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
