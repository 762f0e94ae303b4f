/*
 * Copies the audio service's playback position to the seek bar and current-time label. While the
 * service is playing, it posts the activity's progressUpdater again after one second, forming a
 * polling loop that stops once playback stops.
 */
package com.mivoro.KicauTengkekButo;

final class ProgressUpdateTask2 implements Runnable {
   final Audio113348 activity;

   ProgressUpdateTask2(Audio113348 activity) {
      this.activity = activity;
   }

   public final void run() {
      if(this.activity.audioService != null) {
         if(this.activity.seekBar != null) {
            int position = this.activity.audioService.getPosition();
            // A position of -1 still goes to the seek bar as is, but the label shows 0:00 instead
            // of a formatted time.
            if(position != -1) {
               this.activity.seekBar.setProgress(position);
               this.activity.setTimeCurrent(TimeFormatter.format(position));
            } else {
               this.activity.seekBar.setProgress(position);
               this.activity.setTimeCurrent("0:00");
            }

            if(this.activity.audioService.isPlaying()) {
               this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000L);
            }
         }
      }

   }
}
