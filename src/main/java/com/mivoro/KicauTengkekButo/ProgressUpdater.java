/*
 * Copies the player position into the seek bar and the current-time label, then reposts
 * progressRunnable one second later while the service is playing, so the loop ends once playback
 * stops.
 */
package com.mivoro.KicauTengkekButo;

final class ProgressUpdater
	implements Runnable
{

	final Audio113338 audio;

	ProgressUpdater(Audio113338 boombox)
	{
		audio = boombox;
	}

	@Override
	public final void run()
	{
		if (audio.audioService != null)
		{
			if (audio.seekBar != null)
			{
				int i = audio.audioService.getPosition();
				// A position of -1 is still passed to the seek bar, but the label reads 0:00.
				if (i != -1)
				{
					audio.seekBar.setProgress(i);
					audio.setCurrentTime(TimeFormatter.format(i));
				} else
				{
					audio.seekBar.setProgress(i);
					audio.setCurrentTime("0:00");
				}
				if (audio.audioService.isPlaying())
				{
					audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
				}
			} else
			{
			}
		}
	}
}
