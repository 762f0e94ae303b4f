/*
 * Shows the info dialog for a track from the item's own title and description, with artist, album,
 * year and shoutcast blank. It first closes dialog 3 and clears the pending item and load task
 * through the activity's static helpers. It also resets the stored scroll, then sets
 * showingTrackInfo before showing dialog 2.
 */
package com.mivoro.KicauTengkekButo;

final class TrackInfoUpdater implements Runnable {
   final Audio113347 activity;
   final AudioItem trackItem;

   TrackInfoUpdater(Audio113347 activity, AudioItem trackItem) {
      this.activity = activity;
      this.trackItem = trackItem;
   }

   public final void run() {
      this.activity.removeDialog(3);
      Audio113347.clearPendingItem(this.activity);
      Audio113347.clearLoadTask(this.activity);
      this.activity.trackInfoTitle = this.trackItem.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.trackItem.getDescription();
      Audio113347.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
