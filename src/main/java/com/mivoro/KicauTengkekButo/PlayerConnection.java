/*
 * Binds Audio113338 to the player service: connecting stores the service, refreshes the seek bar
 * and pause state, reconciles playlists, may start the first track and updates mode indicators;
 * disconnecting only clears serviceBound.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerConnection
	implements ServiceConnection
{

	final Audio113338 audio;

	PlayerConnection(Audio113338 boombox)
	{
		audio = boombox;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	{
		audio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();
		// When the service reports Paused, the current time starts blinking as soon as it connects.
		if (audio.audioService.getState() == PlayerState.Paused)
		{
			audio.pauseProgress();
		}
		// The playlist and first-play steps are skipped entirely when the activity has no
		// playlist.
		if (audio.playlist != null && audio.audioService != null)
		{
			Playlist playlist = audio.audioService.getPlaylist();
			// When the service already has tracks, its playlist object is adopted only if it
			// matches the activity's; a mismatch leaves both untouched.
			if (playlist != null && playlist.size() != 0)
			{
				if (audio.playlist.matches(playlist))
				{
					audio.playlist = playlist;
					audio.audioService.syncPlaylist();
					audio.audioService.setAutoPlay(Audio113338.isAutoPlayEnabled());
					PlaylistAdapter playlistadapter = (PlaylistAdapter)audio.getListAdapter();
					if (playlistadapter != null)
					{
						playlistadapter.setPlaylist(playlist);
					}
				}
			} else
			{
				// A null or empty service playlist is replaced by the activity's.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.syncPlaylist();
				audio.audioService.setAutoPlay(Audio113338.isAutoPlayEnabled());
			}
			// A pending first play starts the first track, once.
			if (audio.initialScrollPending)
			{
				audio.playTrack(0);
				audio.initialScrollPending = false;
			}
		}
		audio.updateModeIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		audio.serviceBound = false;
	}
}
