/*
 * Receives load results for one track. Metadata is forwarded to the activity together with the
 * track. For error codes -3 and -1 the given url is stored in lastErrorHtml, and every other code
 * is ignored.
 */
package com.mivoro.KicauTengkekButo;

final class TrackErrorCallback implements AudioCallback {
   final Audio113348 activity;
   final AudioItem trackItem;

   TrackErrorCallback(Audio113348 activity, AudioItem trackItem) {
      this.activity = activity;
      this.trackItem = trackItem;
   }

   public final void onMetadata(StreamMetadata metadata) {
      this.activity.postTrackInfo(this.trackItem, metadata);
   }

   public final void onError(String url, int code) {
      switch(code) {
      case -3:
      case -1:
         this.activity.lastErrorHtml = url;
      default:
      }
   }
}
