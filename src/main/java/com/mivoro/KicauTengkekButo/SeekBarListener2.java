/*
 * Reacts only to slider moves made by the user, and only while the audio service is set, by
 * seeking playback and updating the current time label.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {

	private final Audio113340 player;

	SeekBarListener2(Audio113340 player) {
		this.player = player;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && (player.audioService != null)) {
			// Seeking happens only for the playing playlist; the time label below still follows
			// the slider either way.
			if (player.isPlayingPlaylist()) {
				// When the user drags the slider
				player.audioService.seekTo(progress);
			}

			player.setCurrentTime(Audio113340.formatTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
