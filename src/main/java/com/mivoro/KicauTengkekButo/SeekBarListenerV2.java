/*
 * Reacts only to user drags while the player service is bound, seeking when isPlayingPlaylist is
 * true and always showing the dragged position through formatTime; touch start and stop are
 * ignored.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.SeekBar;

final class SeekBarListenerV2
	implements android.widget.SeekBar.OnSeekBarChangeListener
{

	final Audio113339 audio;

	SeekBarListenerV2(Audio113339 boombox)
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
			audio.setCurrentTime(Audio113339.formatTime(i));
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
