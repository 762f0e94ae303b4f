/*
 * Turns user drags of the seek bar into seeks on the audio service and keeps the time label in
 * step. Programmatic progress changes, such as the once-a-second updates, arrive with fromUser
 * false and are ignored.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.SeekBar;

final class SeekBarListener6 implements SeekBar.OnSeekBarChangeListener {
   final Audio113348 activity;

   SeekBarListener6(Audio113348 activity) {
      this.activity = activity;
   }

   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if(fromUser && this.activity.audioService != null) {
         // The label follows the drag even when another playlist is playing, but the service seeks
         // only when this playlist is the one playing.
         if(this.activity.isPlayingThisPlaylist()) {
            this.activity.audioService.seekTo(progress);
         }

         this.activity.setTimeCurrent(TimeFormatter.format(progress));
      }

   }

   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
