/*
 * Ties the activity to the playback service on connect: it stores the service, refreshes controls,
 * starts the time blink when paused, then reconciles playlists. A non-empty service playlist that
 * matches is adopted by the activity; a null or empty one is replaced by the activity's. A pending
 * needsRefresh then plays the first track, and mode indicators are updated last.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
	final Audio113346 activity;

	PlaybackServiceConnection(final Audio113346 value) {
		activity = value;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
		activity.serviceBound = true;
		activity.refreshControls();
		if (activity.audioService.getState() == PlayerState.Paused) {
			Audio113346.startBlinkingTime(activity);
		}
		// audioService was just assigned, so that half of the check fails only if getService()
		// returned null.
		if (activity.playlist != null && activity.audioService != null) {
			Playlist playlist = activity.audioService.getPlaylist();
			// A non-empty playlist that does not match is left alone on both sides, with no sync
			// or auto-play setting.
			if (playlist != null && playlist.size() != 0) {
				// The service's playlist replaces the activity's only when matches() accepts it, and the
				// adapter then shows the new list.
				if (activity.playlist.matches(playlist)) {
					activity.playlist = playlist;
					activity.audioService.syncPlaylist();
					activity.audioService.setAutoPlay(Audio113346.isAutoPlayEnabled());
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(playlist);
					}
				}
			}
			else {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.syncPlaylist();
				activity.audioService.setAutoPlay(Audio113346.isAutoPlayEnabled());
			}
			if (activity.needsRefresh) {
				Audio113346.playFirstTrack(activity);
				Audio113346.clearNeedsRefresh(activity);
			}
		}
		Audio113346.updateModeIndicators(activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		activity.serviceBound = false;
	}
}
