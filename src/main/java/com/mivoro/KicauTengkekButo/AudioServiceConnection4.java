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
    * Stores the service and marks it bound before the controls are updated, since updateSeekBar
    * may read both.
    */
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.activity.serviceBound = true;
      this.activity.updateSeekBar();

      if(this.activity.audioService.getState() == PlayerState.Paused) {
         this.activity.startProgressIndicator();
      }

      if(this.activity.playlist != null && this.activity.audioService != null) {
         Playlist servicePlaylist = this.activity.audioService.getPlaylist();
         // An empty or missing service playlist is replaced by ours; a non-empty copy of this same
         // playlist replaces ours and the adapter's, so both share one instance.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            // take over the service's copy of this playlist
            if(this.activity.playlist.matches(servicePlaylist)) {
               this.activity.playlist = servicePlaylist;
               this.activity.audioService.syncPlaylist();
               this.activity.audioService.setAutoPlay(Audio113348.isAutoPlayEnabled());
               PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.syncPlaylist();
            this.activity.audioService.setAutoPlay(Audio113348.isAutoPlayEnabled());
         }

         // A pending first play starts the first track, once.
         if(this.activity.needsInitialScroll) {
            this.activity.playTrack(0);
            this.activity.needsInitialScroll = false;
         }
      }

      this.activity.updateModeIndicators();
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.activity.serviceBound = false;
   }
}
