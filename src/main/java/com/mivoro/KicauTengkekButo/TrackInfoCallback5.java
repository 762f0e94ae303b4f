/*
 * Runs when a track's info has loaded. It closes dialog 3, clears the pending item and load task,
 * fills the activity's track-info fields from the item and the metadata, and opens dialog 2
 * scrolled to the top.
 */
package com.mivoro.KicauTengkekButo;

final class TrackInfoCallback5 implements InfoCallback {
   final Audio113348 activity;
   final AudioItem trackItem;

   TrackInfoCallback5(Audio113348 activity, AudioItem trackItem) {
      this.activity = activity;
      this.trackItem = trackItem;
   }

   public final void onInfoLoaded(MediaMetadata metadata) {
      this.activity.removeDialog(3);
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.trackItem.getTitle();
      // Null metadata leaves artist, album and year as empty strings, so these fields hold ""
      // rather than stale values from an earlier track.
      if(metadata != null) {
         this.activity.trackInfoArtist = metadata.getArtist();
         this.activity.trackInfoAlbum = metadata.getAlbum();
         this.activity.trackInfoYear = metadata.getYear();
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.trackItem.getDescription();
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.trackLoadTask = null;
      // All fields and showingTrackInfo are assigned before showDialog, so they are in place when
      // dialog 2 appears.
      this.activity.showDialog(2);
   }
}
