/*
 * Turns playback broadcasts from the audio service into updates of the activity's controls, and
 * acts only while the service is playing the activity's own playlist. A STATE_CHANGED broadcast
 * sets the play and pause buttons, seek bar, elapsed time, blinking and title for the new
 * PlayerState, then redraws the list. POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR each
 * update one view. All work goes through fields and static helpers of the activity passed to the
 * constructor, on the main thread where registered receivers are called.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio113345$AudioServiceReceiver
        extends BroadcastReceiver
{
    final Audio113345 activity;

    public Audio113345$AudioServiceReceiver(Audio113345 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Broadcasts are dropped here when the service plays another playlist or is not bound yet.
        if (activity.isPlayingPlaylist())
        {
            if ("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.STATE");
                intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlayerState name, so
                // a sender must include a valid name.
                PlayerState playerState = PlayerState.valueOf(state);

                switch (playerState)
                {
                    // While a track prepares, the title comes from the service, pause is shown and
                    // the elapsed time restarts at 0:00.
                    case Preparing:
                        if (activity.audioService != null)
                        {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        Audio113345.updatePlayButtonsFor(activity, true);
                        Audio113345.stopTimeBlinking(activity);

                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopping clears the title unless it already shows the no-track
                        // placeholder, which is kept.
                        Audio113345.resetSeekBar(activity);
                        Audio113345.updatePlayButtonsFor(activity, false);
                        Audio113345.stopTimeBlinking(activity);

                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                    {
                        // updateSeekBar reads duration and position from the service again and,
                        // while playing, schedules the next update.
                        activity.updateSeekBar();
                        Audio113345.updatePlayButtonsFor(activity, true);
                        Audio113345.stopTimeBlinking(activity);
                        break;
                    }
                    case Paused:
                        Audio113345.updatePlayButtonsFor(activity, false);
                        // Pause is the only state that starts the blinking elapsed time; the other
                        // three handled states stop it.
                        Audio113345.startTimeBlinking(activity);
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change, including unhandled states.
                BaseAdapter ba = (BaseAdapter) activity.getListAdapter();

                if (ba != null)
                {
                    ba.notifyDataSetChanged();
                }
            }
            else if ("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED".equals(action))
            {
                if (activity.seekBar != null)
                {
                    // A broadcast without the position extra moves the bar back to 0.
                    int value = intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(value);
                    activity.setCurrentTime(Audio113345.formatTime(value));
                }
            }
            else if ("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.NOW_PLAYING_TEXT");

                // Missing or empty text becomes the no-track placeholder. Otherwise, when the
                // service is stopped and the title is not already that placeholder, the title is
                // blanked, as in the Stopped case.
                if (text == null || text.length() == 0)
                {
                    text = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null
                        && activity.audioService.getState() == PlayerState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track)))
                {
                    text = "";
                }

                activity.setTrackTitle(text);
            }
            else if (!"com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivoro.KicauTengkekButo.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches this branch. TRACK_CHANGED is in the activity's filter but
                // matches no branch and changes nothing. A null message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
