/*
 * Updates the activity's player controls from the audio service's broadcasts. State changes drive
 * the play/pause buttons, progress indicator, seek bar and title. Position updates move the seek
 * bar and elapsed time, text updates set the title line, and errors show their message as the
 * title. Every branch runs only while the activity's playlist is the one the service holds, so
 * broadcasts about another playlist are ignored.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio113339$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor; onStart creates one receiver per registration and onStop
     * unregisters it.
     */
    final Audio113339 activity;

    public Audio113339$AudioServiceReceiver(Audio113339 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist also requires audioService to be non-null, so broadcasts that arrive
        // before binding are dropped.
        if(this.activity.isPlayingPlaylist()) {
            if("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.STATE");
                intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant: a missing extra makes valueOf
                // throw NullPointerException and an unknown name IllegalArgumentException.
                switch(PlayerState.valueOf(stateName)) {
                case Preparing:
                    if(this.activity.audioService != null) {
                        this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                    }

                    // Preparing counts as playing for the buttons and stops the progress
                    // indicator, then rewinds the seek bar and elapsed time to zero for the new
                    // track.
                    Audio113339.setPlayingState(this.activity, true);
                    Audio113339.resumeProgress(this.activity);
                    if(this.activity.seekBar != null) {
                        this.activity.seekBar.setProgress(0);
                    }

                    this.activity.setCurrentTime("0:00");
                    break;
                case Stopped:
                    Audio113339.resetSeekBar(this.activity);
                    Audio113339.setPlayingState(this.activity, false);
                    Audio113339.resumeProgress(this.activity);
                    // The title is blanked only when it does not already show the no_track string,
                    // so that placeholder survives a stop.
                    if(this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        this.activity.setTrackTitle("");
                    }
                    break;
                case Playing:
                    // refreshSeekBar reads duration and position from the service and schedules
                    // the progress runnable while playing.
                    this.activity.refreshSeekBar();
                    Audio113339.setPlayingState(this.activity, true);
                    Audio113339.resumeProgress(this.activity);
                    break;
                case Paused:
                    Audio113339.setPlayingState(this.activity, false);
                    // Paused starts refreshHelper, which Preparing, Stopped and Playing stop again
                    // through resumeProgress.
                    Audio113339.pauseProgress(this.activity);
                    break;
                default:
                    break;
                }

                // Rows are redrawn after any state change, so rows that depend on the player state
                // are rebuilt.
                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED".equals(action)) {
                if(this.activity.seekBar != null) {
                    // The position extra defaults to 0; the same value sets the seek bar and,
                    // through formatTime, the elapsed-time label.
                    int seekPosition = intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(seekPosition);
                    this.activity.setCurrentTime(Audio113339.formatTime(seekPosition));
                }
            } else if("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.NOW_PLAYING_TEXT");
                // A non-empty text is replaced by an empty string when the service is stopped and
                // the title is not the no_track placeholder; a null or empty text shows no_track
                // instead.
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    if(this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = this.activity.getString(R.string.no_track);
                }

                this.activity.setTrackTitle(nowPlayingText);
            } else if(!"com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivoro.KicauTengkekButo.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered in onStart but matches no branch; only ERROR reaches
                // here, and a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }

    }
}
