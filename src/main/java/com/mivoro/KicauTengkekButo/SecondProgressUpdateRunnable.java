package com.mivoro.KicauTengkekButo;

/**
 * Moves the seek bar and time text to the service's position once a second while playback runs.
 */
final class SecondProgressUpdateRunnable implements Runnable {
	final Audio113347 activity;

	SecondProgressUpdateRunnable(final Audio113347 value) {
		activity = value;
	}

	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				// A position of -1 from the service is shown as "0:00".
				if (position != -1) {
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(Audio113347.formatTime(position));
				}
				else {
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText("0:00");
				}
				// It reschedules itself only while isPlaying() is true, so the updates stop by themselves
				// once playback does.
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
				}

			}
		}
	}
}
