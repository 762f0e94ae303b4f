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
		if (audio.currentTimeView != null)
		{
			// Each run flips the flag, so repeated posting makes the time label blink between
			// shown and hidden.
			if (audio.dirty)
			{
				audio.currentTimeView.setVisibility(0);
			} else
			{
				audio.currentTimeView.setVisibility(4);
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
