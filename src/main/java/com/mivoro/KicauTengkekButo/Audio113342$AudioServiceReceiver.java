/*
 * Turns the audio service's broadcasts into updates of the audio screen's controls: the play and
 * pause buttons, the seek bar, the current time, the blinking progress indicator and the track
 * title. Broadcasts are acted on only while the service plays the screen's own playlist; all
 * others are dropped. The action string picks the branch. The state branch ends by redrawing the
 * list rows, so they reflect the new player state.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio113342$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio113342 activity;

	public Audio113342$AudioServiceReceiver(Audio113342 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// isPlayingPlaylist compares the screen's list with the service's list, so broadcasts
		// about some other playlist leave this screen untouched.
		if (activity.isPlayingPlaylist())
		{
            if ("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED".equals(action))
            {
				String stateString = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.STATE");
				// The state extra carries a PlayerState constant name, which is turned back into
				// the enum here.
				PlayerState audioState = PlayerState.valueOf(stateString);
				switch (audioState)
				{
					// Playing: updateSeekBar refreshes the bar and, because the service is
					// playing, posts the once-a-second updater again. The blink is stopped and the
					// time is made visible, so it is not left hidden mid-blink.
					case Playing:
					{
						Audio113342 activity = this.activity;

						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);

						if (activity.progressIndicator != null && activity.timeCurrentView != null)
						{
							activity.progressIndicator.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
						break;

					// Paused: play is shown and the current time starts blinking.
					case Paused:
						activity.updatePlayPauseButtons(false);

						if (activity.progressIndicator != null)
						{
							activity.progressIndicator.start();
						}
						break;

					// onStop clears seekBar, so it is looked up again here before being reset to
					// zero.
					case Stopped:
						if (activity.seekBar == null)
						{
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						
						activity.updatePlayPauseButtons(false);

						if (activity.progressIndicator != null && activity.timeCurrentView != null)
						{
							activity.progressIndicator.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						// The title is blanked only when it is not already the no-track text, so
						// that message survives a stop.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;

					// Preparing: the title takes the service's now-playing text, and the position
					// resets to zero for the new track.
					case Preparing:
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}

						activity.updatePlayPauseButtons(true);

						if (activity.progressIndicator != null && activity.timeCurrentView != null)
						{
							activity.progressIndicator.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						break;

					default:
						break;
				}

                // This runs after every state change, whichever case matched.
                BaseAdapter audioList = (BaseAdapter) activity.getListAdapter();
                if (audioList != null)
                {
                    audioList.notifyDataSetChanged();
                }
            }
            else if ("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is on the same scale as the seek bar, whose max updateSeekBar sets
                // to the service's duration. A missing extra counts as 0.
                if (activity.seekBar != null)
                {
                    int current = intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(current);
                    activity.setTimeCurrent(TimeFormatter.format(current));
                }
            }
            else if ("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                Audio113342 activity = this.activity;
                
                String nowPlaying = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                {
                	nowPlaying = "";
                }
                activity.setTrackTitle(nowPlaying);
            }
            else if ("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED".equals(action))
            {
            	// nothing to do
            }
            else if ("com.mivoro.KicauTengkekButo.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title; a missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.ERROR_MESSAGE");
                if (message != null)
                {
                	activity.setTrackTitle(message);
                }
            }
        }
	}	
}
