/*
 * Reacts only to user drags: the progress goes to seekTo just while isPlayingPlaylist() holds, but
 * the current time text follows the thumb in every drag.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.SeekBar;

final class SeekBarListener5 implements SeekBar.OnSeekBarChangeListener {
	final Audio113347 activity;

	SeekBarListener5(final Audio113347 value) {
		activity = value;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		if (fromTouch && activity.audioService != null) {
			if (activity.isPlayingPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.setCurrentTimeText(Audio113347.formatTime(progress));
		}
	}

	/**
	 * Touch start and stop are left empty; all work happens on each progress change.
	 */
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
