/*
 * Applies playlist results from Audio113339_PlaylistManager to the activity. A loaded or expanded
 * playlist replaces the activity's one, keeps the stored shuffle and repeat modes, is pushed to
 * the service, and refreshes the list and mode indicators. A failed load starts an expansion
 * instead. An expansion error only hides the refresh progress.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113339$PlaylistManagerReceiver extends BroadcastReceiver {
   final Audio113339 activity;

   public Audio113339$PlaylistManagerReceiver(Audio113339 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // Becomes false below when the service must keep its own playlist.
      boolean updateService = true;
      String action = intent.getAction();
      if("com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // updateService stays true only if a service is bound and holds no playlist or one that
         // isSamePlaylist matches; a false value also guards the audioService dereference further
         // down.
         if(this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
            updateService = false;
         }

         // Modes are taken from preferences before the swap and reapplied to the new playlist, so
         // a reload keeps the user's shuffle and repeat choices.
         RepeatMode prevRepeatMode = this.activity.getRepeatMode();
         PlaylistMode prevPlaylistMode = this.activity.getPlaylistMode();
         Playlist newPlaylist = Audio113339_PlaylistManager.getPlaylist();
         if(newPlaylist != null) {
            this.activity.playlist = newPlaylist;
            this.activity.playlist.setRepeatMode(prevRepeatMode);
            this.activity.playlist.setPlaylistMode(prevPlaylistMode);
            // syncServicePlaylist keeps the service's current track selected in the new playlist
            // when both describe the same list.
            Audio113339.syncServicePlaylist(this.activity, this.activity.playlist);
            Audio113339.refreshTrackList(this.activity, this.activity.getListView());
            Audio113339.updateModeIndicators(this.activity);
            // The expanded branch below does not call savePlaylist; expandPlaylist instead sends
            // SAVE_AFTER_EXPANDING with its request.
            this.activity.savePlaylist();
            if(updateService) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.syncPlaylist();
            }

            this.activity.refreshSeekBar();
            // refreshSeekBar leaves the progress indicator alone, so a paused service has it
            // restarted here.
            if(this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused) {
               Audio113339.pauseProgress(this.activity);
            }

         }
      } else if("com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // A playlist that could not be loaded is rebuilt by expansion, which the
         // PLAYLIST_EXPANDED branch handles.
         this.activity.expandPlaylist();
      } else if("com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         if(this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
            updateService = false;
         }

         RepeatMode prevRepeatMode = this.activity.getRepeatMode();
         PlaylistMode prevPlaylistMode = this.activity.getPlaylistMode();
         Playlist newPlaylist = Audio113339_PlaylistManager.getPlaylist();
         if(newPlaylist != null) {
            this.activity.playlist = newPlaylist;
            this.activity.playlist.setRepeatMode(prevRepeatMode);
            this.activity.playlist.setPlaylistMode(prevPlaylistMode);
            Audio113339.syncServicePlaylist(this.activity, this.activity.playlist);
            Audio113339.refreshTrackList(this.activity, this.activity.getListView());
            Audio113339.updateModeIndicators(this.activity);
            if(updateService) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.syncPlaylist();
            }

         }

         // The refresh progress is hidden even when the manager returned no playlist.
         this.activity.hideRefreshProgress();
      } else if(!"com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.broadcast.ERROR".equals(action)) {
         // PLAYLIST_SAVED takes no action; for ERROR only the ERROR_EXPANDING status hides the
         // progress, and valueOf throws if STATUS names no PlaylistStatus constant.
         String statusString = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS");
         if(statusString != null) {
            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            switch(status) {
            case ERROR_EXPANDING:
               this.activity.hideRefreshProgress();
               break;
            default:
               break;
            }
         }
      }

   }
}
