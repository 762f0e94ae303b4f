/*
 * Mirrors AudioService broadcasts into the Audio113338 screen: state changes drive the play/pause
 * buttons, seek bar, time labels and list rows; position updates move the seek bar; now-playing
 * text and error messages go to the title line. The activity creates one instance in onStart,
 * passing itself, and registers it for the five broadcast actions tested here. All work goes
 * through the activity's package-private fields and methods, and nothing happens unless the
 * service is on the activity's own playlist.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio113338$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * The activity whose views and service reference every branch reads and updates; set once by
	 * the constructor.
	 */
	final Audio113338 activity;
	
	public Audio113338$AudioServiceReceiver(Audio113338 activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// isPlayingPlaylist only checks that the service holds the same playlist as the activity,
		// so broadcasts about another playlist are dropped here, whatever the player is doing.
		if (activity.isPlayingPlaylist())
		{
			if ("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED".equals(action))
			{
				String currentState = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.STATE");
				// Enum.valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException when it names no PlayerState constant.
				PlayerState playerState = PlayerState.valueOf(currentState);
				switch (playerState)
				{
				// A new track is starting: take the title from the service, show the pause button
				// and restart the time display from 0:00.
				case Preparing:
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.showCurrentTime();
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				// The title is blanked on stop unless it already shows the no_track text, so that
				// placeholder stays visible.
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.showCurrentTime();
					if (activity.statusText != null)
					{
						if (!activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
					}
					break;
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.showCurrentTime();
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.pauseProgress();
					break;
				default:
					break;
				}
				// Runs after every state change so the list rows redraw against the new player
				// state.
				BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			} else {
				if ("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED".equals(action))
				{
					if (activity.seekBar != null)
					{
						// A missing SEEK_POSITION extra reads as 0; the value goes straight to the
						// seek bar, whose maximum updateSeekBar sets from the service's
						// getDuration.
						int currentPosition = intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(currentPosition);
						activity.setCurrentTime(TimeFormatter.format(currentPosition));
					}
				} else {
					if ("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String text = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.NOW_PLAYING_TEXT");
						// Empty or missing text becomes the no_track string; otherwise, while the
						// service is Stopped, the text is replaced by "" unless the title already
						// shows no_track, matching the Stopped case above.
						if ((text == null) || (text.length() == 0))
						{
							text = activity.getString(R.string.no_track);
						}
						else
							if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped))
							{
								if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track))))
								{
									text = "";
								}
							}
						activity.setTrackTitle(text);
					} else {
						if ("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED".equals(action))
						{  
						}
						else
							if ("com.mivoro.KicauTengkekButo.broadcast.ERROR".equals(action))
							{
								// Error text replaces the title only when the broadcast carries
								// one.
								String errorMessage = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.ERROR_MESSAGE");
								if (errorMessage != null)
								{
									activity.setTrackTitle(errorMessage);
								}
							}
					}
				}
			}
		}
	}
}
