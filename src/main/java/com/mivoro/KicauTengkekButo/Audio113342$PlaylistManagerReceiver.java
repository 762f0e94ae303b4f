/*
 * Reacts to the playlist manager's broadcasts for the audio screen. After a load or an expansion,
 * the manager's static playlist becomes the screen's list, takes the shuffle and repeat modes
 * stored in preferences, is handed to the audio service and is shown in the list. A failed load
 * falls back to an expansion. An expansion, or an expansion error, ends the refresh spinner.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113342$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio113342 activity;

    public Audio113342$PlaylistManagerReceiver(Audio113342 activity)
    {
        super();
        this.activity = activity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Only update the service if it has no playlist yet
			// or is already using the current playlist
			boolean canUpdateService = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			
	        // The modes are read from preferences rather than from the loaded file, so the user's
	        // latest choice wins.
	        RepeatMode repeatMode = activity.getRepeatMode();
	        PlaylistMode playlistMode = activity.getPlaylistMode();
	
	        // The manager keeps the loaded list in a static slot. A null there means nothing gets
	        // applied, and the screen keeps its old list.
	        Playlist loadedPlaylist = Audio113342_PlaylistManager.getPlaylist();
	        if (loadedPlaylist != null)
	        {
	    		// canUpdateService was decided above against the screen's old list, before this
	    		// swap.
	    		activity.playlist = loadedPlaylist;
	            activity.playlist.setRepeatMode(repeatMode);
	            activity.playlist.setPlaylistMode(playlistMode);

	            // Carries the service's current track and player state over to the new list when
	            // both hold the same tracks.
	            activity.syncServicePlaylist(activity.playlist);
	           
	 			activity.refreshList(activity.getListView());
	 			
	            activity.updateShuffleIndicator(activity.getPlaylistMode());
	            activity.updateRepeatIndicator(activity.getRepeatMode());
	
	            // The loaded list is written back through the manager's save action.
	            activity.savePlaylist();
	
				if (canUpdateService)
				{
	                activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
	            activity.updateSeekBar();
	            
	            // Neither refreshList nor updateSeekBar starts the time blink, so a paused service
	            // needs it started here.
	            if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
	            {
	    			if (activity.progressIndicator != null)
	    			{
	    				activity.progressIndicator.start();
	    			}
	            }
			}
		}
		else if ("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// With no list loaded, the playlist is rebuilt by expanding the resource arrays.
			activity.expandPlaylist();
	    }
	    else if ("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	    {
			// Only update the service if it has no playlist yet
			// or is already using the current playlist
			boolean canUpdateService = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			
	        RepeatMode repeatMode = activity.getRepeatMode();
	    	PlaylistMode playlistMode = activity.getPlaylistMode();
	
	        // This branch does not call savePlaylist; expandPlaylist already asks the manager to
	        // save after expanding.
	        Playlist loadedPlaylist = Audio113342_PlaylistManager.getPlaylist();
	        if (loadedPlaylist != null)
	        {
	        	activity.playlist = loadedPlaylist;
	            activity.playlist.setRepeatMode(repeatMode);
	            activity.playlist.setPlaylistMode(playlistMode);

	            activity.syncServicePlaylist(activity.playlist);
	           
	 			activity.refreshList(activity.getListView());
	 			
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
	
				if (canUpdateService)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}
	
	        // The spinner is hidden even when the manager had no playlist.
	        activity.hideRefreshProgress();
		}
		else if ("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// nothing to do ...
		}
		else if ("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String playlistStateString = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS");
			if (playlistStateString != null)
			{
				// Only an expansion error ends the spinner; other statuses are ignored.
				PlaylistStatus playlistState = PlaylistStatus.valueOf(playlistStateString);
				switch (playlistState)
				{
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
						
					default:
						break;
				}
			}
		}
	}

}
