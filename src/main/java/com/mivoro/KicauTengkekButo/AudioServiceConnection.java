package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the activity's playlist, repeat mode and UI in step with the audio service whenever it
 * binds.
 */
final class AudioServiceConnection implements ServiceConnection {

	private final Audio113340 player;

	AudioServiceConnection(Audio113340 player) {
		this.player = player;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Retrieve the service instance
		player.audioService = (AudioService) ((ServiceBinder<?>) service).getService();
		player.serviceBound = true;

		player.refreshSeekBar();

		player.refreshPlaybackUi();

		// A paused service gets its paused display restored on rebind.
		if (player.audioService.getState() == PlayerState.Paused) {
			Audio113340.showPausedState(player);
		}

		if (player.playlist != null && (player.audioService != null)) {
			Playlist servicePlaylist = player.audioService.getPlaylist();

			// Create or restore the service playlist
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				// Create a new service playlist
				player.audioService.setPlaylist(player.playlist);

				// After taking the playlist, the service syncs it and gets the screen's auto play
				// setting.
				player.audioService.syncPlaylist();

				// Set auto play
				player.audioService.setAutoPlay(Audio113340.isAutoPlayEnabled());
			} else {
				// Check if the service holds another copy of this playlist
				if (player.playlist.matches(servicePlaylist)) {
					// Use the service playlist
					player.playlist = servicePlaylist;

					// Load the current service playlist
					player.audioService.syncPlaylist();

					// Set auto play
					player.audioService.setAutoPlay(Audio113340.isAutoPlayEnabled());


					// Replace the playlist in the adapter
					PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}


			// A start asked to play once the service is bound
			if (player.pendingResume) {
				// The first track is played before the request is cleared.
				Audio113340.restoreSavedPosition(player);

				// Clear the request
				Audio113340.playPendingTrack(player);
			}
		}

		// Runs even when no playlist is set, so the menus always match the bound state.
		Audio113340.updateMenus(player);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its reference.
		player.serviceBound = false;
	}

}
