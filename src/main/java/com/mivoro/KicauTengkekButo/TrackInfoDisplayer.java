/*
 * Shows the info dialog for a track without any loaded metadata. It closes dialog 3, clears the
 * pending item and load task, and takes title and description from the item, leaving artist,
 * album, year and shoutcast blank. Then it resets the scroll to the top and shows dialog 2.
 */
package com.mivoro.KicauTengkekButo;

final class TrackInfoDisplayer implements Runnable {
   final Audio113348 activity;
   final AudioItem trackItem;

   TrackInfoDisplayer(Audio113348 activity, AudioItem trackItem) {
      this.activity = activity;
      this.trackItem = trackItem;
   }

   public final void run() {
      this.activity.removeDialog(3);
      this.activity.pendingItem = null;
      this.activity.trackLoadTask = null;
      this.activity.trackInfoTitle = this.trackItem.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.trackItem.getDescription();
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
