package com.mivoro.KicauTengkekButo;

/**
 * Moves the seek bar and time text to the service's position once a second while playback runs.
 */
final class ProgressUpdateRunnable2 implements Runnable {
	final Audio113346 activity;

	ProgressUpdateRunnable2(final Audio113346 value) {
		activity = value;
	}

	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				// A position of -1 is shown as "0:00".
				if (position != -1) {
					activity.seekBar.setProgress(position);
					activity.setTimeCurrent(Audio113346.formatTime(position));
				}
				else {
					activity.seekBar.setProgress(position);
					activity.setTimeCurrent("0:00");
				}
				// It reschedules itself only while isPlaying() is true, so the updates stop by themselves
				// once that turns false.
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
				}
			}
		}
	}
}
