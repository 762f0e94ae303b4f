/*
 * Copies the player position to the seek bar and time text, then reposts host.seekUpdater after
 * 1000 ms while playing; once playback stops, this task posts nothing more.
 */
package com.mivoro.KicauTengkekButo;

/**
 * Update SeekBar progress whilst track plays.
 *
 */
final class ProgressUpdateTask implements Runnable
{
	final Audio113343 host;
	
	ProgressUpdateTask(Audio113343 host)
	{
		this.host = host;
	}
	
	@Override
	public final void run()
	{
		if ( host.audioService != null )
		{
			if ( host.seekBar != null )
			{
				int nProgress = host.audioService.getPosition();
				
				// A position of -1 still goes to the seek bar, but the time text reads 0:00.
				if ( nProgress != -1 )
				{
					host.seekBar.setProgress( nProgress );
					host.setTimeCurrent( TimeFormatter.format( nProgress ) );
				}
				else
				{
					host.seekBar.setProgress( nProgress );
					host.setTimeCurrent( "0:00" );
				}
				
				if ( host.audioService.isPlaying() )
				{
					host.seekBar.postDelayed( host.seekUpdater, 1000 );
				}
			}
			else
			{
			}
		}
	}
}
