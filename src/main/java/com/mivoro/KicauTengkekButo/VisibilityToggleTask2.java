package com.mivoro.KicauTengkekButo;

final class VisibilityToggleTask2 implements Runnable {
   final Audio113348 activity;

   VisibilityToggleTask2(Audio113348 activity) {
      this.activity = activity;
   }

   /**
    * Each run flips the time label between visible and invisible, so repeated posting makes it
    * blink; playbackStopped holds the next phase.
    */
   public final void run() {
      if(this.activity.timeCurrentView != null) {
         if(this.activity.playbackStopped) {
            this.activity.timeCurrentView.setVisibility(0);
         } else {
            this.activity.timeCurrentView.setVisibility(4);
         }

         Audio113348 owner = this.activity;
         boolean toggled;
         if(!this.activity.playbackStopped) {
            toggled = true;
         } else {
            toggled = false;
         }

         owner.playbackStopped = toggled;
      }

   }
}
