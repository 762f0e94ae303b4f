/*
 * Applies playlist-manager results to the Audio113343 screen. A loaded or expanded playlist is
 * taken from Audio113343_PlaylistManager and given the screen's stored repeat and shuffle modes.
 * It is then handed to the service and shown in the list. A failed load starts an expansion, and
 * an expansion error hides the refresh spinner. Only the load path also saves the playlist,
 * refreshes the seek bar and restarts the pause blink.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113343$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio113343 activity;

    public Audio113343$PlaylistManagerReceiver(Audio113343 ac) {
        activity = ac;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before activity.playlist is replaced. It is true when the service holds
            // no playlist, or one that isSamePlaylist accepts against the old local list. In that
            // case the service is handed the new list directly after syncServicePlaylist.
            boolean replacedPlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist()
                        .isSamePlaylist(activity.playlist));

            // The modes come from shared preferences, not from the loaded list, so the user's
            // choices override what the file held.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getShuffleMode();
            Playlist newPlaylist = Audio113343_PlaylistManager.getCurrentPlaylist();

            // A null result from the manager leaves the current playlist, list and service
            // untouched.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();
                activity.savePlaylist();

                if (replacedPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }

                activity.updateSeekBar();

                // A paused player makes the current-time label blink again after the reload.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    activity.startProgressBlink();
                }
            }
        } else if ("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // A failed load falls back to expanding the playlist from the track resource arrays.
            activity.expandPlaylist();
        } else if ("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean replacedPlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist()
                        .isSamePlaylist(activity.playlist));

            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getShuffleMode();
            Playlist newPlaylist = Audio113343_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();

                if (replacedPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }

            // The spinner is hidden whether or not the manager returned a playlist.
            activity.hideProgressAction();
        } else if (!"com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Reached only for ERROR; PLAYLIST_SAVED goes through the chain with no effect.
            // valueOf throws IllegalArgumentException for a status name that is not a
            // PlaylistStatus constant.
            String status = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS");

            if (status != null) {
                PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);

                // Only ERROR_EXPANDING hides the spinner; any other status leaves it as it is.
                switch (loadStatus) {
                case ERROR_EXPANDING:
                    activity.hideProgressAction();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
