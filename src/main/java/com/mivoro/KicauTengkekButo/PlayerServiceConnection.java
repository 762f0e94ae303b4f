/*
 * Wires the host to the audio service once bound: it stores the service, refreshes the seek bar,
 * starts the progress indicator if the player is paused, then reconciles playlists so host and
 * service share one. The shuffle and repeat icons are refreshed last, on every connect.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handle service bind and unbind.
 *
 */
final class PlayerServiceConnection implements ServiceConnection
{
	final Audio113344 host;
	
	PlayerServiceConnection(Audio113344 host)
	{
		this.host = host;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		host.audioService = (AudioService) ( (ServiceBinder) service ).getService();
		host.serviceBound = true;
		
		host.refreshSeekBar();
		
		// Update view according to player state.
		PlayerState playerState = host.audioService.getState();
		// Only the Paused state starts the indicator; other states leave it as it is.
		if ( playerState == PlayerState.Paused )
		{
			host.progressIndicator.start();
		}

		if ( ( host.playlist != null ) && ( host.audioService != null ) )
		{
			Playlist playerPlaylist = host.audioService.getPlaylist();
			
			if ( ( playerPlaylist != null ) && ( playerPlaylist.size() != 0 ) )
			{
				// A service playlist that matches the host's replaces the host's own, and the
				// adapter is pointed at it; a non-matching one is left alone, with no sync or
				// auto-play change.
				if ( host.playlist.matches( playerPlaylist ) )
				{
					host.playlist = playerPlaylist;
					host.audioService.syncPlaylist();
					host.audioService.setAutoPlay( Audio113344.isAutoPlayEnabled() );
					
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) host.getListAdapter();
					
					if ( playlistAdapter != null )
					{
						playlistAdapter.setPlaylist( playerPlaylist );
					}
				}
			}
			else
			{
				// An absent or empty service playlist is given the host's playlist instead.
				host.audioService.setPlaylist( host.playlist );
				host.audioService.syncPlaylist();
				host.audioService.setAutoPlay( Audio113344.isAutoPlayEnabled() );
			}
			
			
			// A pending sync plays the first track once.
			if ( host.needsSync )
			{
				// needsSync is cleared after track 0 starts, so a later reconnect does not restart
				// playback.
				host.playTrack( 0 );
				host.needsSync = false;
			}
		}
		
		// The mode indicators are updated on every connect, after any playlist sync.
		host.updateShuffleIcon( host.getPlaylistMode() );
		host.updateRepeatIcon( host.getRepeatMode() );
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		host.serviceBound = false;
	}
}
