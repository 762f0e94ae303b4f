package com.mivoro.KicauTengkekButo;

final class TrackInfoDisplayer implements Runnable {
   final Audio113348 activity;
   final AudioItem trackItem;

   TrackInfoDisplayer(Audio113348 activity, AudioItem trackItem) {
      this.activity = activity;
      this.trackItem = trackItem;
   }

   /**
    * Shows the info dialog with just the item's own title and genre once dialog 3 is removed.
    */
   public final void run() {
      this.activity.removeDialog(3);
      Audio113348.clearTrackFields(this.activity);
      Audio113348.clearTrackStatus(this.activity);
      this.activity.trackInfoTitle = this.trackItem.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoGenre = this.trackItem.getGenre();
      Audio113348.refreshTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
