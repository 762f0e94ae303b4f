/*
 * Handles the connection to the audio service. On connect it stores the service, marks it bound,
 * updates the seek bar and starts time blinking if the player is paused. It then reconciles
 * playlists so the service and the list adapter share one list, and updates the mode icons. On
 * disconnect it only clears the bound flag.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Callbacks for binding the audio service */
final class AudioServiceConnection3 implements ServiceConnection {
	final Audio113345 audio;
	
	AudioServiceConnection3(Audio113345 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className,
		IBinder service) {
		// Get the service instance from the binder
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceBound = true;
		
		audio.updateSeekBar();
		
		if (audio.audioService
			.getState() == PlayerState.Paused) {
			Audio113345.startTimeBlinking(audio);
		}
		
		// If the service doesn't have the list yet, send it
		if (audio.playlist != null && audio.audioService != null) {
			final Playlist list = audio.audioService
				.getPlaylist();
			
			// An absent or empty service playlist takes ours. A matching one replaces ours so the
			// adapter shows the service's copy. Any other playlist is left as it is.
			if (list == null || list.size() == 0) {
				// Service has no playlist yet, so assign ours
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.syncPlaylist();
				
				audio.audioService
					.setAutoPlay(Audio113345.isAutoPlayEnabled());
			} else if (audio.playlist.matches(list)) {
				audio.playlist = list;
				
				audio.audioService.syncPlaylist();
				audio.audioService
					.setAutoPlay(Audio113345.isAutoPlayEnabled());
				
				PlaylistAdapter adapter = (PlaylistAdapter) audio
					.getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(list);
				}
			}
			
			
			// A pending refresh plays the first track and then clears the flag, but only inside
			// the branch where both the playlist and the service are set.
			if (audio.needsRefresh) {
				Audio113345.playFirstTrack(audio);
				Audio113345.clearNeedsRefresh(audio);
			}
		}
		
		Audio113345.updateModeIcons(audio);
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.serviceBound = false;
	}
}
