/*
 * Relays playback broadcasts from the audio service to the Audio113347 activity that built this
 * receiver, and updates its player controls. A broadcast is acted on only while the activity's
 * playlist is the one the service is playing; otherwise it is dropped. A state change sets the
 * play and pause buttons, the blinking elapsed time and the seek bar, then tells the list adapter
 * to redraw. Position, now-playing text and error broadcasts update the seek bar, the elapsed
 * label or the title line. The activity registers this receiver in onStart and removes it in
 * onStop.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio113347$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Activity whose fields and static helpers every branch reads and updates; set once in the
	 * constructor.
	 */
	final Audio113347 activity;

	public Audio113347$AudioServiceReceiver(Audio113347 activity)
    {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
    {
		String action;
        action = intent.getAction();			
        // Broadcasts about another playlist are ignored, so a different list playing in the
        // service does not drive this screen's controls.
        if (activity.isPlayingPlaylist()) 
        {
            if ("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED".equals(action)) 
            {
                String stateText;
                int streamType;
                PlayerState state;

                stateText = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.STATE");
                streamType = intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlayerState constant; Enum.valueOf
                // throws on any other text or on null.
                state = PlayerState.valueOf(stateText);
                switch (state)
                {
                    // A new track is loading: take its title from the service, show the pause
                    // button, and set the seek bar and elapsed label to zero before any position
                    // broadcast arrives.
                    case Preparing:
                        if (activity.audioService != null) 
                        {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        Audio113347.updatePlayButtons(activity, true);
                        Audio113347.stopBlinkingTime(activity);
                        if (activity.seekBar != null) 
                        {
                            activity.seekBar.setProgress(0);
                        }
                            activity.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        activity.updateSeekBar();
                        Audio113347.updatePlayButtons(activity, true);
                        Audio113347.stopBlinkingTime(activity);
                        break;
                    // Only Paused starts the blinking elapsed time; Preparing, Playing and Stopped
                    // all stop it.
                    case Paused:
                        Audio113347.updatePlayButtons(activity, false);
                        Audio113347.startBlinkingTime(activity);
                        break;
                    case Stopped:
                        Audio113347.resetProgress(activity);
                        Audio113347.updatePlayButtons(activity, false);
                        Audio113347.stopBlinkingTime(activity);
                        // After a stop the title line is blanked, unless it already shows the
                        // no-track text, in which case that placeholder stays.
                        if (activity.statusText != null && !activity.statusText.equals( activity.getString(R.string.no_track))) 
                        {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                BaseAdapter adapter;
                // Runs after every state broadcast, including unknown states, so rows that draw
                // the play state are refreshed.
                adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) 
                {
                    // Force the list view to update.
                    adapter.notifyDataSetChanged();
                }
            } 
            else if ("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED".equals(action)) 
            {
                int position;
                if (activity.seekBar != null) 
                {
                    // The position uses the same units as the seek bar maximum, which
                    // updateSeekBar sets from the service's duration; formatTime turns it into the
                    // elapsed label.
                    position = intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(Audio113347.formatTime(position));
                }
            } 
            else if ("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
            {
                String nowPlaying;
                nowPlaying = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to the no-track placeholder; otherwise a
                // stopped service blanks the title, unless the title already shows that
                // placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) 
                {
                    nowPlaying = activity.getString(R.string.no_track);
                } 
                else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) 
                {
                    // The player is stopped, so clear the now playing text.
                    nowPlaying = "";
                }
                activity.setTrackTitle(nowPlaying);		
            } 
            else if ("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED".equals(action)) 
            {
                   // Track changes need no handling here.
               } 
               else if ("com.mivoro.KicauTengkekButo.broadcast.ERROR".equals(action)) 
               {
                   String message;
                   message = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.ERROR_MESSAGE");
                   // An error without a message leaves the title line unchanged.
                   if (message != null) 
                   {
                       activity.setTrackTitle(message);
                   }
               }
           }
       }
   }
