/*
 * Reacts only to user drags while an audio service is set. The service seeks only when the shown
 * playlist is the one playing, but the time label follows the drag either way. Touch start and
 * stop are ignored.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.SeekBar;

/**
 * Listens for changes on the seekbar
 */
final class ProgressSeekListener2 implements SeekBar.OnSeekBarChangeListener {
	final Audio113346 audio;
	
	ProgressSeekListener2(Audio113346 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
		boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			audio.setTimeCurrent(Audio113346.formatTime(progress));
		}
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
