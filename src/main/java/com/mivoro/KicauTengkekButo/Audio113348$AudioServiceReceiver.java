package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * BroadcastReceiver that listens for messages from our AudioService about
 * the audio player's current state, the current playback position, the
 * now-playing text and errors.
 */
public class Audio113348$AudioServiceReceiver extends BroadcastReceiver {
	
	final Audio113348 activity;
	
	public Audio113348$AudioServiceReceiver(Audio113348 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Broadcasts are ignored unless the service is playing this activity's playlist.
		if (activity.isPlayingThisPlaylist()) {
			if ("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.STATE");
				// valueOf throws if the state extra is missing or not a PlayerState name.
				PlayerState newState = PlayerState.valueOf(state);
				/*
				 * Process the new state.
				 */
				switch(newState) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopProgressIndicator();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopProgressIndicator();
					/*
					 * Clear the track title unless it already shows
					 * that there is no track.
					 */
					if (activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.stopProgressIndicator();
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startProgressIndicator();
					break;
				default:
					break;
				}
				/*
				 * Notify the playlist adapter in case any track rows need to be
				 * updated.
				 */
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int newPosition = intent.getIntExtra(
							"com.mivoro.KicauTengkekButo.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(newPosition);
					activity.setTimeCurrent(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.NOW_PLAYING_TEXT");
				if (text == null
					|| text.length() == 0) {
					// Empty or missing text shows the "no track" message.
					text = activity.getString(R.string.no_track);
				} else {
					/*
					 * If playback has stopped and the track title is not
					 * the "no track" text, clear the title.
					 */
					if (activity.audioService != null
							&& activity.audioService.getState() == PlayerState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				}
				activity.setTrackTitle(text);
			} else if ("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here.
			} else if ("com.mivoro.KicauTengkekButo.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
