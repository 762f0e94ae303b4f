/*
 * Reacts only to changes made by the user; setProgress calls arrive with fromUser false and are
 * ignored.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.SeekBar;

/**
 * Track seek change handler.
 *
 */
final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener
{
	final Audio113344 host;
	
	SeekBarListener4(Audio113344 host)
	{
		this.host = host;
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if ( fromUser )
		{
			if ( host.audioService != null )
			{
				// Seeking needs active playback, but the time text follows the drag either way;
				// nothing happens without a bound service.
				if ( host.isPlaybackActive() )
				{
					host.audioService.seekTo( progress );
				}
	
				host.setCurrentTime( TimeFormatter.format( progress ) );
			}
		}
	}
}
