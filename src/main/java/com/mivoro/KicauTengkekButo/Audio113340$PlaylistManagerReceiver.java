/*
 * Installs the playlists that the playlist manager service broadcasts into the Audio113340 screen.
 * A loaded or expanded playlist replaces the activity's, takes the modes stored in preferences and
 * is attached to the player. The service gets it outright when it has no playlist or holds the one
 * being replaced. A not-loaded result starts an expand from resources, and a finished or failed
 * expand hides the refresh spinner.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113340$PlaylistManagerReceiver
extends BroadcastReceiver
{
	/**
	 * The screen this receiver updates; it is registered in onStart and unregistered in onStop.
	 */
	final Audio113340 activity;
	
	public Audio113340$PlaylistManagerReceiver(Audio113340 activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		RepeatMode repeatMode;
		PlaylistMode shuffleMode;
		boolean playlistOwnsPlayer;
		String action = intent.getAction();
		if ("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Worked out before activity.playlist is replaced, so it compares the service's
			// playlist with the old one; it stays false without a service.
			playlistOwnsPlayer = false;
			if (activity.audioService != null)
			{
				if (activity.audioService.getPlaylist() != null)
				{
					playlistOwnsPlayer = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
				}
				else
				{
					// A service with no playlist is taken over by this screen.
					playlistOwnsPlayer = true;
				}
			}
			// Modes from preferences override those stored with the loaded playlist, so the mode
			// last chosen on the screen wins.
			repeatMode = activity.getRepeatMode();
			shuffleMode = activity.getShuffleMode();
			Playlist loadedPlaylist = Audio113340_PlaylistManager.getPlaylist();
			if (loadedPlaylist != null)
			{
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.attachPlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());
				Audio113340.updateMenus(activity);

				// The loaded playlist is written back through a SAVE request.
				activity.savePlaylist();
				if (playlistOwnsPlayer)
				{
					// playlistOwnsPlayer can only be true when audioService is non-null, so this
					// dereference is covered.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
				
				activity.refreshSeekBar();
				if ((activity.audioService != null) && activity.isPlayingPlaylist() && (activity.audioService.getState() == PlayerState.Paused))
				{
					Audio113340.showPausedState(activity);
				}
			}
		} else if ("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// A missing, stale or unreadable file leads to rebuilding the playlist from resources.
			activity.expandPlaylist();
		} else if ("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			playlistOwnsPlayer = false;
			if (activity.audioService != null)
			{
				if (activity.audioService.getPlaylist() != null)
				{
					playlistOwnsPlayer = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
				}
				else
				{
					playlistOwnsPlayer = true;
				}
			}
			repeatMode = activity.getRepeatMode();
			shuffleMode = activity.getShuffleMode();
			Playlist loadedPlaylist = Audio113340_PlaylistManager.getPlaylist();
			if (loadedPlaylist != null)
			{
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.attachPlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());
				Audio113340.updateMenus(activity);
				if (playlistOwnsPlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}
			// The spinner goes away even when no playlist came back.
			activity.hideRefreshProgress();
		}
		else
		if (!"com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// Only ERROR_EXPANDING changes the screen, by hiding the spinner that expandPlaylist
			// showed; valueOf throws on a status name it does not know.
			String code = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS");
			if (code != null) {
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(code);
				switch (playlistStatus) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
