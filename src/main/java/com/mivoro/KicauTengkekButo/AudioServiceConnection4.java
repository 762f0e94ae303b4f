package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection4 implements ServiceConnection {
   final Audio113348 activity;

   AudioServiceConnection4(Audio113348 activity) {
      this.activity = activity;
   }

   /**
    * Stores the service and marks it bound before the controls are updated, since updateControls
    * may read both.
    */
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.activity.serviceBound = true;
      this.activity.updateControls();
      Audio113348.startSeekUpdates();

      if(this.activity.audioService.getState() == PlayerState.Paused) {
         Audio113348.updatePausedUi(this.activity);
      }

      if(this.activity.playlist != null && this.activity.audioService != null) {
         Playlist servicePlaylist = this.activity.audioService.getPlaylist();
         // An empty or missing service playlist is replaced by ours; a non-empty one that differs
         // replaces ours and the adapter.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            // take over the service's playlist when it differs from ours
            if(this.activity.playlist.differsFrom(servicePlaylist)) {
               this.activity.playlist = servicePlaylist;
               this.activity.audioService.onPlaylistChanged();
               this.activity.audioService.setCurrentIndex(Audio113348.currentIndex());
               Audio113348.currentIndex();
               PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.onPlaylistChanged();
            this.activity.audioService.setCurrentIndex(Audio113348.currentIndex());
         }

         Audio113348.currentIndex();
         // The saved scroll position is restored only when the first scroll is still pending.
         if(this.activity.needsInitialScroll) {
            Audio113348.restoreListOffset(this.activity);
            Audio113348.scrollToSavedTrack(this.activity);
         }
      }

      Audio113348.onServiceReady(this.activity);
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.activity.serviceBound = false;
   }
}
