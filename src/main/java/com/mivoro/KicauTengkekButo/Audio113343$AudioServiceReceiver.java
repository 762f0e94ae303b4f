/*
 * Turns AudioService broadcasts into updates on the Audio113343 screen. State changes drive the
 * play/pause buttons, seek bar, time label, title and list rows. Position broadcasts move the seek
 * bar, now-playing broadcasts set the title, and error broadcasts show their message. Every
 * broadcast is dropped while the service holds a playlist that isPlayingPlaylist does not accept.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio113343$AudioServiceReceiver extends BroadcastReceiver {
    final Audio113343 activity;

    public Audio113343$AudioServiceReceiver(Audio113343 ac) {
        activity = ac;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This check runs before the action is read, so TRACK_CHANGED and ERROR are dropped too
        // whenever isPlayingPlaylist is false.
        if (!activity.isPlayingPlaylist()) {
            return;
        }

        if ("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.STATE");
            intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);

            // valueOf throws IllegalArgumentException for a name that is not a PlayerState
            // constant. It throws NullPointerException when the STATE extra is absent.
            switch (PlayerState.valueOf(state)) {
            case Preparing:
                if (activity.audioService != null) {
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                }

                activity.updatePlayPauseButtons(true);
                activity.showCurrentTime();

                if (activity.seekBar != null) {
                    activity.seekBar.setProgress(0);
                }

                activity.setTimeCurrent("0:00");

                break;
            case Playing:
                activity.updateSeekBar();
                activity.updatePlayPauseButtons(true);
                activity.showCurrentTime();

                break;
            case Paused:
                activity.updatePlayPauseButtons(false);
                activity.startProgressBlink();

                break;
            case Stopped:
                activity.resetSeekBar();
                activity.updatePlayPauseButtons(false);
                activity.showCurrentTime();

                // A title that already reads no_track is kept; any other title is blanked once
                // playback stops.
                if (activity.statusText != null && !activity.statusText
                        .equals(activity.getString(R.string.no_track))) {
                    activity.setTrackTitle("");
                }

                break;
            }

            // The rows are redrawn after every state change, whichever case ran.
            BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else if ("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED".equals(action)) {
            if (activity.seekBar != null) {
                int position = intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.SEEK_POSITION", 0);

                activity.seekBar.setProgress(position);
                activity.setTimeCurrent(TimeFormatter.format(position));
            }
        } else if ("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String trackTitle = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.NOW_PLAYING_TEXT");

            // Empty or absent text becomes no_track. Non-empty text is blanked while the service
            // is stopped, unless the title already reads no_track, the same rule as the Stopped
            // case above.
            if (trackTitle == null || trackTitle.length() == 0) {
                trackTitle = activity.getString(R.string.no_track);
            } else {
                if (activity.audioService != null && activity.audioService
                        .getState() == PlayerState.Stopped
                        && activity.statusText != null && !activity.statusText
                        .equals(activity.getString(R.string.no_track))) {
                    trackTitle = "";
                }
            }

            activity.setTrackTitle(trackTitle);
        } else if (!"com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivoro.KicauTengkekButo.broadcast.ERROR".equals(action)) {
            // Only ERROR passes the test above; TRACK_CHANGED goes through the whole chain with no
            // effect. A null message leaves the title unchanged.
            String message = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.ERROR_MESSAGE");

            if (message != null) {
                activity.setTrackTitle(message);
            }
        }
    }
}
