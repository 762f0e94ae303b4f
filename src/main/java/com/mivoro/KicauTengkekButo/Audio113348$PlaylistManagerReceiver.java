/*
 * Handles the playlist manager's broadcasts on the activity's behalf. When a playlist finishes
 * loading or expanding, it takes the manager's current playlist and reapplies the activity's
 * stored repeat and shuffle modes. It then hands that playlist to the audio service and redraws
 * the list and mode indicators; a loaded playlist is also saved back. A not-loaded notice starts
 * an expansion. An expansion result, or an ERROR broadcast with status ERROR_EXPANDING, hides the
 * refresh spinner.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for the playlist manager's notifications about
 * loading, expanding and saving the playlist.
 */
public class Audio113348$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio113348 activity;
	
	public Audio113348$PlaylistManagerReceiver(Audio113348 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			AudioService service = activity.audioService;
			RepeatMode repeatMode;
			PlaylistMode shuffleMode;

			// This is computed before activity.playlist is replaced. It is true when the bound
			// service has no playlist yet, or holds one that isSamePlaylist matches against the
			// old one, so the service should follow the swap.
			boolean serviceUpdated = service != null
					&& (service.getPlaylist() == null
						|| service.getPlaylist().isSamePlaylist(activity.playlist));
			
			// The modes come from the activity's preferences, and they override whatever the
			// loaded playlist carries, so the user's current choices survive a reload.
			repeatMode = activity.getRepeatMode();
			shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio113348_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				// This copies the service's current track and player state onto the new playlist
				// when the two match, and then installs it in the service.
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateModeIndicators();
				activity.savePlaylist();
				
				if (serviceUpdated) {
					/*
					 * The service was using this playlist, so set it up
					 * to use the newly loaded one.
					 */
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
				// The seek bar is refreshed after the swap. If the service is paused on this
				// playlist, the progress indicator is restarted, the same way the Paused state is
				// shown by the audio service receiver.
				activity.updateSeekBar();
				if (activity.audioService != null
						&& activity.isPlayingThisPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					activity.startProgressIndicator();
				}
			}
		} else if ("com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist was usable, so the manager is asked to build one from the resource
			// arrays; a later expansion broadcast brings the result.
			activity.expandPlaylist();
		} else if ("com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			AudioService service = activity.audioService;
			RepeatMode repeatMode;
			PlaylistMode shuffleMode;

			// This is the same check as for a loaded playlist, taken before the activity's field
			// is replaced.
			boolean serviceUpdated = service != null
					&& (service.getPlaylist() == null
						|| service.getPlaylist().isSamePlaylist(activity.playlist));

			repeatMode = activity.getRepeatMode();
			shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio113348_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateModeIndicators();
				
				if (serviceUpdated) {
					/*
					 * The service was using this playlist, so set it up
					 * to use the newly expanded one.
					 */
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}
			// This runs even when the manager had no playlist, so an expansion broadcast always
			// clears the spinner that expandPlaylist showed.
			activity.hideRefreshProgress();

		} else if (!"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a name PlaylistStatus doesn't
				// define. Only ERROR_EXPANDING changes the UI, by stopping the refresh spinner.
				PlaylistStatus sCode = PlaylistStatus.valueOf(status);
				
				switch (sCode) {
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
