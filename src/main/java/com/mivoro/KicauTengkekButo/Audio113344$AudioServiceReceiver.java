/*
 * Turns playback broadcasts from the audio service into updates of the activity's controls: the
 * play and pause buttons, seek bar, elapsed time, progress indicator, track title and list rows. A
 * broadcast is acted on only while the activity's playlist is the one the service holds, as
 * isPlaybackActive decides, so events about another playlist leave the screen alone. The receiver
 * reads and writes the activity's package-visible fields directly. The activity registers it in
 * onStart and unregisters it in onStop, so it runs only between those two calls.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio113344$AudioServiceReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        String name = intent.getAction();
        // Every action below is dropped when the service is not connected, either playlist is
        // missing, or the two are not the same playlist.
        if (audio.isPlaybackActive()) {
            if ("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED".equals(name)) {
                String stateString = intent
                        .getStringExtra("com.mivoro.KicauTengkekButo.extra.STATE");
                intent.getIntExtra(
                        "com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must name a PlayerState constant exactly; an absent extra or an
                // unknown name makes valueOf throw before any view is touched.
                PlayerState state = PlayerState.valueOf(stateString);
                switch (state) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, the indicator stops with the time view visible, and the bar and
                    // elapsed time go back to zero.
                    case Preparing:
                        if(audio.audioService != null) {
                            audio.setTrackTitle(audio.audioService.getNowPlayingText());
                        }
                        audio.updatePlayPause(true);
                        if (audio.progressIndicator != null &&
                            audio.currentTimeView != null)
                        {
                            audio.progressIndicator.stop();
                            audio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (audio.seekBar != null) {
                            audio.seekBar.setProgress(0);
                        }
                        audio.setCurrentTime("0:00");
                        break;

                    // onStop clears the activity's seek bar reference, so it is looked up again
                    // here before being reset to zero.
                    case Stopped:
                        if (audio.seekBar == null) {
                            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
                        }
                        if (audio.seekBar != null) {
                            audio.seekBar.setProgress(0);
                        }
                        audio.setCurrentTime("0:00");
                        audio.updatePlayPause(false);
                        if (audio.progressIndicator != null &&
                            audio.currentTimeView != null)
                        {
                            audio.progressIndicator.stop();
                            audio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already reads the no-track string, so
                        // that message stays on screen after a stop; a null statusText also leaves
                        // the title alone.
                        if(audio.statusText != null &&
                           !audio.statusText.equals(audio.getString(R.string.no_track)))
                        {
                            audio.setTrackTitle("");
                        }
                        break;

                    // refreshSeekBar reads the duration and position from the service and, while
                    // it plays, posts the one-second progress updater.
                    case Playing:
                        audio.refreshSeekBar();
                        audio.updatePlayPause(true);
                        if (audio.progressIndicator != null &&
                            audio.currentTimeView != null)
                        {
                            audio.progressIndicator.stop();
                            audio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused the indicator is started; every other handled state stops it
                    // and makes the elapsed time visible again.
                    case Paused:
                        audio.updatePlayPause(false);
                        if (audio.progressIndicator != null) {
                            audio.progressIndicator.start();
                        }
                        break;

                    default:
                        break;
                }
                // Runs after each STATE_CHANGED broadcast, whatever the state, so the list is
                // redrawn from the playlist.
                BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED"
                    .equals(name)) {
                // Position updates are dropped while the seek bar reference is null, for example
                // after onStop cleared it and before refreshSeekBar finds it again; a missing
                // extra moves the bar to 0.
                if (audio.seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivoro.KicauTengkekButo.extra.SEEK_POSITION", 0);
                    audio.seekBar.setProgress(seekPosition);
                    audio.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(name)) {
                String text = intent
                        .getStringExtra("com.mivoro.KicauTengkekButo.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. A non-empty text is blanked
                // while the service is stopped and the title does not already read the no-track
                // string, matching the Stopped case above.
                if(text == null || text.length() == 0) {
                    text = audio.getString(R.string.no_track);
                } else {
                    if (audio.audioService != null &&
                        audio.audioService.getState() == PlayerState.Stopped)
                    {
                        if(audio.statusText != null &&
                           !audio.statusText.equals(audio.getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                audio.setTrackTitle(text);
            }
            else if ("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED"
                    .equals(name)) {
                // Track changes need no handling here
            }
            else if ("com.mivoro.KicauTengkekButo.broadcast.ERROR".equals(name)) {
                String errorMessage = intent
                        .getStringExtra("com.mivoro.KicauTengkekButo.extra.ERROR_MESSAGE");
                // An error without a message leaves the current title in place.
                if(errorMessage != null) {
                    audio.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The activity this receiver updates; set once by the constructor.
     */
    final Audio113344 audio;

    public Audio113344$AudioServiceReceiver(Audio113344 activity) {
        super();
        audio = activity;
    }
}
