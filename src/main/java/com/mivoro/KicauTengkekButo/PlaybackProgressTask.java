package com.mivoro.KicauTengkekButo;

// Display the progress of the currently playing/paused item
final class PlaybackProgressTask implements Runnable {

	private final Audio113339 player;

	PlaybackProgressTask(Audio113339 player) {
		this.player = player;
	}

	@Override
	public void run() {
		// Nothing can be shown until the audio service is bound.
		if ((player.audioService == null)) {
			return;
		}

		if (player.seekBar != null) {
			// Get the current progress
			int position = player.audioService.getPosition();

			// A position of -1 means the service has no position, so the label shows "0:00"
			// instead of a formatted time.
			if (position != -1) {
				player.seekBar.setProgress(position);

				player.setCurrentTime(Audio113339.formatTime(position));
			} else {
				player.seekBar.setProgress(position);

				player.setCurrentTime("0:00");
			}

			// Only keep updating the progress if the current item is playing
			if (player.audioService.isPlaying()) {
				player.seekBar.postDelayed(player.seekRunnable, 1000);
			}
		} else {
			// When there is no seek bar, there is nothing to update.
		}
	}

}
