/*
 * Presents loaded stream metadata for a track. It closes dialog 3, fills the info fields through
 * setTrackInfo, resets the scroll to the top and shows dialog 2. Afterwards it passes the track's
 * URI to differsFromLastError.
 */
package com.mivoro.KicauTengkekButo;

final class TrackLoadedRunnable2 implements Runnable {
   final Audio113348 activity;
   final StreamMetadata loadedTrack;
   final AudioItem trackItem;

   TrackLoadedRunnable2(Audio113348 activity, AudioItem trackItem, StreamMetadata loadedTrack) {
      this.activity = activity;
      this.trackItem = trackItem;
      this.loadedTrack = loadedTrack;
   }

   /**
    * The progress dialog is removed before the filled info dialog is shown.
    */
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.setTrackInfo(this.trackItem, this.loadedTrack);
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      this.activity.differsFromLastError(this.trackItem.getUri());
   }
}
