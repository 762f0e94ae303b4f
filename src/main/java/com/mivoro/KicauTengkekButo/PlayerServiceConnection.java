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
		host.isServiceConnected = true;
		
		host.updateSeekBar();
		Audio113344.refreshProgress();
		
		// Update view according to player state.
		PlayerState playerState = host.audioService.getState();
		if ( playerState == PlayerState.Paused )
		{
			host.onPlayerPaused();
		}

		if ( ( host.playlist != null ) && ( host.audioService != null ) )
		{
			Playlist playerPlaylist = host.audioService.getPlaylist();
			
			// A non-empty player playlist that matches replaces the local one so both share an
			// instance; an empty or null one is replaced by the local playlist.
			if ( ( playerPlaylist != null ) && ( playerPlaylist.size() != 0 ) )
			{
				if ( host.playlist.matchesPlaylist( playerPlaylist ) )
				{
					host.playlist = playerPlaylist;
					host.audioService.reload();
					host.audioService.setPlaybackMode( Audio113344.getCurrentPlaybackMode() );
					Audio113344.getCurrentPlaybackMode();
					
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) host.getListAdapter();
					
					if ( playlistAdapter != null )
					{
						playlistAdapter.setPlaylist( playerPlaylist );
					}
				}
			}
			else
			{
				host.audioService.setPlaylist( host.playlist );
				host.audioService.reload();
				host.audioService.setPlaybackMode( Audio113344.getCurrentPlaybackMode() );
			}
			
			Audio113344.getCurrentPlaybackMode();
			
			// Auto-play advances to the next task before starting playback.
			if ( host.shouldAutoPlay )
			{
				host.nextTask();
				host.playAudio();
			}
		}
		
		// Registered on every connect, after any playlist sync.
		host.registerSleepTimerReceiver();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName arg0)
	{
		host.isServiceConnected = false;
	}
}
