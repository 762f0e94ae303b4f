/*
 * Connects Audio113339 to the player service: stores it, refreshes the seek bar, calls
 * pauseProgress when the service is Paused, reconciles playlists and updates mode indicators;
 * disconnecting only clears serviceBound.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerConnectionV2
	implements ServiceConnection
{

	final Audio113339 audio;

	PlayerConnectionV2(Audio113339 boombox)
	{
		audio = boombox;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	{
		audio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
		audio.serviceBound = true;
		audio.refreshSeekBar();
		if (audio.audioService.getState() == PlayerState.Paused)
		{
			Audio113339.pauseProgress(audio);
		}
		if (audio.playlist != null && audio.audioService != null)
		{
			Playlist playlist = audio.audioService.getPlaylist();
			if (playlist != null && playlist.size() != 0)
			{
				// A non-empty service playlist is adopted, and the adapter pointed at it, only
				// when it matches the activity's; otherwise nothing changes.
				if (audio.playlist.matches(playlist))
				{
					audio.playlist = playlist;
					audio.audioService.syncPlaylist();
					audio.audioService.setAutoPlay(Audio113339.isAutoPlayEnabled());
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
				audio.audioService.setAutoPlay(Audio113339.isAutoPlayEnabled());
			}
			// pendingUpdate triggers playFirstTrack and is then cleared, so it fires once; it is
			// only checked when the activity has a playlist.
			if (audio.pendingUpdate)
			{
				Audio113339.playFirstTrack(audio);
				Audio113339.clearPendingUpdate(audio);
			}
		}
		Audio113339.updateModeIndicators(audio);
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		audio.serviceBound = false;
	}
}
