/*
 * Handles only user-driven seek bar moves: it seeks the player when isPlayingPlaylist holds and
 * always updates the time label, so dragging shows the target time even when no seek happens.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.SeekBar;

final class SeekBarListener
	implements android.widget.SeekBar.OnSeekBarChangeListener
{

	final Audio113338 audio;

	SeekBarListener(Audio113338 boombox)
	{
		audio = boombox;
	}

	@Override
	public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
	{
		if (fromUser && audio.audioService != null)
		{
			if (audio.isPlayingPlaylist())
			{
				audio.audioService.seekTo(i);
			}
			audio.setCurrentTime(TimeFormatter.format(i));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar)
	{
	}
}
