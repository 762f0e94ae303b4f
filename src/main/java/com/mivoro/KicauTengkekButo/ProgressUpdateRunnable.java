/*
 * Copies the service's playback position into the seek bar and the time label. It reposts
 * progressUpdater one second later only while the service reports playing.
 */
package com.mivoro.KicauTengkekButo;

/** Update the seek bar every second */
final class ProgressUpdateRunnable implements Runnable {
		final Audio113345 audio;
		
		ProgressUpdateRunnable(Audio113345 audio) {
			this.audio = audio;
		}
		
		@Override
		public final void run() {
			if (audio.audioService != null) {
				if (audio.seekBar != null) {
					int position = audio.audioService.getPosition();
					
					// A position of -1 is still written to the bar, but the label shows 0:00
					// instead of a formatted time.
					if (position != -1) {
						audio.seekBar.setProgress(position);
						
						audio.setCurrentTime(Audio113345
							.formatTime(position));
						
					} else {
						audio.seekBar.setProgress(position);
						
						audio.setCurrentTime("0:00");
					}
					
					if (audio.audioService.isPlaying()) {
						audio.seekBar.postDelayed(
							audio.progressUpdater, 1000);
					}
				}
			}
		}
	}
