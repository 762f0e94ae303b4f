/*
 * Reacts to broadcasts from the playlist manager service that loads, expands and saves this
 * activity's playlist. When a playlist arrives it takes the manager's current playlist, puts the
 * repeat and shuffle modes from the activity's preferences on it, hands it to the audio service
 * through setPlaylistInService, and refreshes the list, mode icons and seek bar. A load also
 * writes the list back to its file, while an expansion ends the refresh spinner. A failed load
 * starts an expansion, and an expansion error hides the spinner.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113344$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio113344 audio;
    
    public Audio113344$PlaylistManagerReceiver(Audio113344 activity) {
        super();
        audio = activity;
    }
    
    public void onReceive(Context context, Intent intent) {
        boolean playlistsAreEquivalent = false;
        String action = intent.getAction();
        if ("com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the activity's playlist is replaced, so it records whether the
            // service held the old playlist or no playlist at all; it is false when the service is
            // not connected.
            playlistsAreEquivalent = audio.audioService != null &&
                    (audio.audioService.getPlaylist() == null ||
                     audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));
            // The modes are read first and put on the new list, so it follows the settings saved
            // in preferences rather than keeping its own.
            PlaylistMode mode = audio.getPlaylistMode();
            RepeatMode repeatMode = audio.getRepeatMode();
            Playlist newList = Audio113344_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                audio.playlist = newList;
                audio.playlist.setRepeatMode(repeatMode);
                audio.playlist.setPlaylistMode(mode);
                // By now audio.playlist is newList, so the comparisons inside setPlaylistInService
                // are made against the new list.
                setPlaylistInService(newList);

                audio.updateListView(audio.getListView());
                audio.updateShuffleIcon(audio.getPlaylistMode());
                audio.updateRepeatIcon(audio.getRepeatMode());
                audio.savePlaylistToFile();
                // When the service held the previous list or none, it is handed the new list and
                // synced once more; playlistsAreEquivalent being true guarantees audioService is
                // not null here.
                if (playlistsAreEquivalent) {
                    // Tell the audio service about the new playlist
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.syncPlaylist();
                }
                audio.refreshSeekBar();

                // Blink the time display if playback is paused
                if (audio.audioService != null &&
                    audio.isPlaybackActive())
                {
                    if (audio.audioService.getState() ==
                             PlayerState.Paused)
                    {
                        if(audio.progressIndicator != null) {
                            audio.progressIndicator.start();
                        }
                    }
                }
            }
        }
        else if ("com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No saved playlist could be loaded, so expand it anew
            audio.expandPlaylist();
        }
        else if ("com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do
        }
        else if ("com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Worked out before the swap, as in the load branch: true when the service held the
            // old playlist or none, false when it is not connected.
            playlistsAreEquivalent = audio.audioService != null &&
                                     (audio.audioService.getPlaylist() == null ||
                                      audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));
            PlaylistMode mode = audio.getPlaylistMode();
            RepeatMode repeatMode = audio.getRepeatMode();
            Playlist newList = Audio113344_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                audio.playlist = newList;
                audio.playlist.setRepeatMode(repeatMode);
                audio.playlist.setPlaylistMode(mode);

                setPlaylistInService(newList);

                audio.updateListView(audio.getListView());
                audio.updateShuffleIcon(audio.getPlaylistMode());
                audio.updateRepeatIcon(audio.getRepeatMode());
                if(playlistsAreEquivalent) {
                    // Tell the audio service about the new playlist
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.syncPlaylist();
                }
            }
            // Runs even when the manager has no current playlist, so the spinner started by
            // expandPlaylist is cleared in either case.
            audio.hideRefreshProgress();
        }
        else if ("com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent
                    .getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // The STATUS extra must name a PlaylistStatus constant exactly or valueOf throws;
                // only ERROR_EXPANDING is acted on, and a missing extra is ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        audio.hideRefreshProgress();
                        break;
                    
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Gives newList to the audio service, first carrying over the service's current track index
     * and player state when the service already holds a list. When the service list is neither
     * identical to the activity's list nor the same playlist as newList, the method returns and
     * the service keeps its list. With no service list, newList is installed as it is. Nothing
     * happens when the service is not connected or newList is null.
     */
    private void setPlaylistInService(Playlist newList) {
        if (audio.audioService != null &&
                newList != null)
        {
            Playlist serviceList = audio.audioService.getPlaylist();
            if (serviceList != null) {
                // Called once before the isIdentical and isSamePlaylist checks that follow.
                Playlist.prepareComparison();

                // Now, replace the service's playlist with the new one
                if (!serviceList.isIdentical(audio.playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        // A service list for a different playlist is left untouched, so playback
                        // of that other playlist is not replaced.
                        return;
                    }
                    int oldIndex = serviceList.getCurrentIndex();
                    // The stored index is used only if it points, in the new list, at the item the
                    // service is playing.
                    if (oldIndex == -1 ||
                        !AudioItem.isSame(
                            newList.getItem(oldIndex),
                            audio.audioService.getCurrentItem()))
                    {
                        // Otherwise the service's current item is looked up in the new list, first
                        // with indexOf and then by its URI, so an item that indexOf does not match
                        // but that has the same URI is still found at its position.
                        AudioItem internalItem = audio.audioService.getCurrentItem();
                        if (internalItem != null) {
                            oldIndex = newList.indexOf(internalItem);
                            if (oldIndex == -1) {
                                oldIndex = newList.indexOfUri(internalItem.getUri());
                            }
                        }
                        else {
                            // With no current item in the service there is nothing to follow, so
                            // the index stays -1.
                            oldIndex = -1;
                        }
                    }
                    // An index that the new list rejects, such as -1, leaves the new list's own
                    // current index in place.
                    if (newList.isValidIndex(oldIndex)) {
                        newList.setCurrentIndex(oldIndex);
                    }
                }
                // Also runs when the lists are identical, so the new list always carries the
                // service's current player state.
                newList.setPlayerState(audio.audioService.getState());
            }
            // Also reached when the service held no list, so the first list is installed without
            // any index matching.
            audio.audioService.setPlaylist(newList);
            audio.audioService.syncPlaylist();
        }
    }

}
