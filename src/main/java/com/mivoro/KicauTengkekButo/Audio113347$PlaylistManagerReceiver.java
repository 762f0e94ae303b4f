/*
 * Installs the playlist that the playlist manager service loaded or expanded into the activity,
 * and keeps the audio service in step with it. On a load or expand result it takes the playlist
 * from the manager's static slot and reapplies the repeat and shuffle modes read from preferences.
 * It then lets attachPlaylist carry the current track over, rebinds the list and mode indicators,
 * and gives the playlist to the service when the service had none or was playing the same list. A
 * failed load falls back to expanding. Expansion, whether it succeeds or fails, ends by hiding the
 * refresh spinner.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113347$PlaylistManagerReceiver extends BroadcastReceiver 
{
	/**
	 * Activity the results are installed into; its playlist and service fields are read and
	 * replaced directly.
	 */
	final Audio113347 activity;

	public Audio113347$PlaylistManagerReceiver(Audio113347 activity) 
    {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
    {
		String action;
		boolean playPlaylist;
		RepeatMode repeatMode;
		PlaylistMode playlistMode;
		Playlist playlist;

		action = intent.getAction();

		if ("com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
        {
			// Hand the new playlist to the service if it has none or plays this one.
			playPlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// The modes come from stored preferences rather than from the loaded playlist, so a
			// reload keeps the user's current choice.
			repeatMode = activity.getRepeatMode();
			playlistMode = activity.getPlaylistMode();

			// The manager hands over its result through a static slot, not the intent; if the slot
			// is null, nothing is installed.
			playlist = Audio113347_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) 
            {
				activity.playlist = playlist;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

                Audio113347.attachPlaylist(activity, activity.playlist);

				Audio113347.refreshList(activity, activity.getListView());

				Audio113347.updateModeIndicators(activity);

				// Saves the playlist as just reconfigured, through the manager's SAVE action.
				activity.savePlaylist();

				// playPlaylist was worked out before activity.playlist was replaced, so it
				// compares the service's list with the previous playlist, not the new one.
				if (playPlaylist) 
                {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}

				activity.updateSeekBar();

				// If the service is paused on this playlist, restart the blinking time, since no
				// new Paused broadcast would set it.
				if (activity.audioService != null && activity.isPlayingPlaylist() 
								&& (activity.audioService.getState() == PlayerState.Paused)) 
                {
					Audio113347.startBlinkingTime(activity);
				}

			}
        } 
        else if ("com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
            {
                // The playlist file was not loaded, so expand the playlist instead.
                activity.expandPlaylist();
            } 
            else if ("com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
            {
                // Same decision as for a load, again taken before the playlist field is replaced.
                playPlaylist = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                                || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

                repeatMode = activity.getRepeatMode();
                playlistMode = activity.getPlaylistMode();

                playlist = Audio113347_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) 
                {
                    activity.playlist = playlist;

                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);

                    Audio113347.attachPlaylist(activity,
                            activity.playlist);

                    Audio113347.refreshList(activity, activity.getListView());

                    Audio113347.updateModeIndicators(activity);

                    if (playPlaylist) 
                    {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.syncPlaylist();
                    }

                }

                // Runs even when no playlist came back, so the spinner is cleared however the
                // expansion ended.
                activity.hideProgressAction();

        } 
        else if ("com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
            {
                // Nothing to do.

        } 
        else if ("com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.broadcast.ERROR".equals(action)) 
            {
                String status;
                PlaylistStatus playlistStatus;

                status = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS");
                if (status != null) 
                {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) 
                    {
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
