package com.mivoro.KicauTengkekButo;


import android.view.View;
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
            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
         } else {
            this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
         }

         boolean toggled;
         if(!this.activity.playbackStopped) {
            toggled = true;
         } else {
            toggled = false;
         }

         this.activity.playbackStopped = toggled;
      }

   }
}
