package com.mivoro.KicauTengkekButo;

// Runnable that displays the progress of the current
// item in the playlist service
final class ServicePlaybackProgressTask implements Runnable {

	private final Audio113340 player;

	ServicePlaybackProgressTask(Audio113340 player) {
		this.player = player;
	}

	@Override
	public void run() {
		// Ensure that the service is initialised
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

				player.setCurrentTime(Audio113340.formatTime(position));
			} else {
				player.seekBar.setProgress(position);

				player.setCurrentTime("0:00");
			}

			// Only keep updating the progress if the current item is playing
			if (player.audioService.isPlaying()) {
				// Reposts every 1000 ms only while playing, so updates stop once playback pauses
				// or ends.
				player.seekBar.postDelayed(player.seekRunnable, 1000);
			}
		} else {
			// When there is no seek bar, the whole playback UI is refreshed instead.
			player.refreshPlaybackUi();
		}
	}

}
