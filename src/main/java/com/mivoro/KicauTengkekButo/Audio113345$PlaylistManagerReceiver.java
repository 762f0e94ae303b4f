/*
 * Handles broadcasts from the playlist manager service about loading, expanding, saving and
 * errors. A loaded or expanded playlist is read back from the manager's static holder and given
 * the repeat and shuffle modes stored in preferences. It is then passed to the audio service and
 * shown in the list. Only a loaded playlist is saved again and refreshes the seek bar. A
 * not-loaded broadcast makes the activity expand the playlist from its resources. An expansion
 * error, like a finished expansion, hides the refresh spinner.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113345$PlaylistManagerReceiver
        extends BroadcastReceiver
{
    final Audio113345 activity;

    public Audio113345$PlaylistManagerReceiver(Audio113345 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Playlist pl;

        if ("com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // This is decided before the activity's playlist is replaced. It is true when the
            // service has no playlist or is on the old one, and in that case the new playlist is
            // set on the service below.
            boolean isPlayingPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            // The modes are read from preferences and copied onto the fetched playlist, so the
            // stored choice overrides the modes it arrived with.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            pl = Audio113345_PlaylistManager.getPlaylist();

            // A null playlist from the manager leaves the current playlist, the list and the
            // service untouched.
            if (pl != null)
            {
                activity.playlist = pl;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                Audio113345.syncServicePlaylist(activity, activity.playlist);
                Audio113345.refreshList(activity, activity.getListView());
                Audio113345.updateModeIcons(activity);
                // savePlaylist puts this same object back into the manager's holder before
                // starting the save request.
                activity.savePlaylist();

                // isPlayingPlaylist can only be true when audioService was non-null above, so
                // these calls are guarded.
                if (isPlayingPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }

                activity.updateSeekBar();

                // updateSeekBar does not start the blinking, so a paused playlist gets it back
                // here after the reload.
                if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
                {
                    Audio113345.startTimeBlinking(activity);
                }

            }
        }
        else if ("com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // Download and expand the playlist
            activity.expandPlaylist();
        }
        else if ("com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean isPlayingPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            pl = Audio113345_PlaylistManager.getPlaylist();

            if (pl != null)
            {
                activity.playlist = pl;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                Audio113345.syncServicePlaylist(activity, activity.playlist);
                Audio113345.refreshList(activity, activity.getListView());
                Audio113345.updateModeIcons(activity);

                if (isPlayingPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }

            }

            // The spinner is hidden even when the manager returns no playlist.
            activity.hideRefreshing();
        }
        else if (!"com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // Only ERROR reaches here, because PLAYLIST_SAVED matches no branch. valueOf throws on
            // a status name PlaylistStatus lacks. Only ERROR_EXPANDING has an effect.
            String status = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS");

            if (status != null)
            {
                PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                switch (loadStatus)
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshing();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
