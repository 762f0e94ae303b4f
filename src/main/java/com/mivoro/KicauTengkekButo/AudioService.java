/*
 * Each action from onStartCommand ends in play, playCurrent or stop. playCurrent replaces the
 * MediaPlayer with a new one and prepares it asynchronously; onPrepared starts it, and
 * onCompletion either advances the playlist or stops. Every state change goes through setState,
 * which copies the state into the playlist and broadcasts it. The player, prepared flag, state and
 * current item are shared by the callbacks and by the accessors that bound screens call. A screen
 * should call setPlaylist and then syncPlaylist, because setPlaylist alone leaves the new
 * playlist's current track and state unaligned.
 */
package com.mivoro.KicauTengkekButo;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service: plays the playlist that a screen hands it, one track at a time,
 * through MediaPlayer. Screens bind to it for its state, and start it with the play, pause, stop,
 * next and previous actions; it reports changes with broadcasts. When a track ends it moves on by
 * the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private static final String ACTION_PREFIX = "com.mivoro.KicauTengkekButo.audio.action.";
	private static final String BROADCAST_PREFIX = "com.mivoro.KicauTengkekButo.broadcast.";
	private static final String EXTRA_PREFIX = "com.mivoro.KicauTengkekButo.extra.";

	private final IBinder binder = new ServiceBinder<AudioService>(this);
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * True only from onPrepared until the next releasePlayer, so getDuration, getPosition and
	 * seekTo never touch an unprepared or released player.
	 */
	private boolean prepared;
	/**
	 * Read only by syncPlaylist.
	 */
	private boolean autoPlay;

	String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}

	String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}

	String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}

	String getPreviousAction()
	{
		return ACTION_PREFIX + "PREVIOUS";
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or action matches no branch, since equals(null) is false, and is ignored.
		String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action))
		{
			// A missing extra gives -1, which makes play pick the current or first track.
			play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
		}
		else if (getPauseAction().equals(action))
		{
			// Only a playing track can be paused; while Preparing or Stopped the player may be
			// null or not yet started.
			if (state == PlayerState.Playing)
			{
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getNextAction().equals(action))
		{
			// When the playlist cannot move, the track already loaded keeps playing.
			if ((playlist != null) && playlist.next(AdvanceMode.MANUAL))
			{
				playCurrent();
			}
		}
		else if (getPreviousAction().equals(action))
		{
			if ((playlist != null) && playlist.previous())
			{
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Plays the playlist's track at the index; the paused current track resumes instead. With no
	 * index, the current track is played, or with no track current, the first in playing order.
	 */
	private void play(int index)
	{
		// For example, index -1 with current index 3 plays track 3. With no current track, next
		// chooses one; if next fails, index stays -1 and the validity check below returns.
		if ((playlist != null) && (index == -1) && ((playlist.getCurrentIndex() != -1) || playlist.next(AdvanceMode.MANUAL)))
		{
			index = playlist.getCurrentIndex();
		}
		if ((playlist == null) || !playlist.isValidIndex(index))
		{
			return;
		}
		playlist.setCurrentIndex(index);
		// Resuming needs the same URI and type as the paused item; a different track is loaded
		// from scratch.
		if ((state == PlayerState.Paused) && AudioItem.isSame(currentItem, playlist.getItem(index)))
		{
			player.start();
			setState(PlayerState.Playing);
		}
		else
		{
			playCurrent();
		}
	}

	private void playCurrent()
	{
		// Releasing first keeps a single player alive and clears prepared before the new source
		// loads.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null)
		{
			return;
		}
		// Sent before preparation, so screens mark the new track even when loading it fails.
		sendTrackChanged();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				// Asset tracks are stored under the playlist's asset folder, named by the item's
				// URI.
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUri());
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			}
			else
			{
				player.setDataSource(currentItem.getUri());
			}
			setState(PlayerState.Preparing);
			sendNowPlayingText();
			// Returns at once; playback begins in onPrepared, and failures arrive through onError.
			player.prepareAsync();
		}
		catch (IOException e)
		{
			// sendError releases the half-built player and reports Stopped.
			sendError(e.toString());
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlayerState.Stopped);
		sendNowPlayingText();
	}

	private void releasePlayer()
	{
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;
		mediaPlayer.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// AUTOMATIC lets the playlist apply its repeat and shuffle modes; when it cannot advance,
		// playback stops.
		if ((playlist != null) && playlist.next(AdvanceMode.AUTOMATIC))
		{
			playCurrent();
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		sendError("Unable to play " + (currentItem == null ? "" : currentItem.getTitle()) + " (" + what + ", " + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, which would move to the next track.
		return true;
	}

	private void setState(PlayerState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.setPlayerState(newState);
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		// This service always reports player type 0.
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		send(intent);
	}

	private void sendNowPlayingText()
	{
		Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		send(intent);
	}

	private void sendTrackChanged()
	{
		Intent intent = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
		send(intent);
	}

	private void sendError(String message)
	{
		releasePlayer();
		setState(PlayerState.Stopped);
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		send(intent);
	}

	private void send(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	Playlist getPlaylist()
	{
		return playlist;
	}

	void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
	}

	/**
	 * Takes note of the playlist just handed over: its current track follows the one loaded here,
	 * and its player state follows this player's. With auto play on, an idle service starts
	 * playing its current track.
	 */
	void syncPlaylist()
	{
		if (playlist == null)
		{
			return;
		}
		if (currentItem != null)
		{
			// The new playlist may hold the loaded track at another position, so it is looked up
			// by URI and type through indexOf.
			int index = playlist.indexOf(currentItem);
			if (index != -1)
			{
				playlist.setCurrentIndex(index);
			}
		}
		playlist.setPlayerState(state);
		if (autoPlay && isIdle())
		{
			play(playlist.getCurrentIndex());
		}
	}

	void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	PlayerState getState()
	{
		return state;
	}

	// Nothing has been loaded since the service started.
	boolean isIdle()
	{
		return currentItem == null;
	}

	boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	boolean isStreaming()
	{
		// currentItem is non-null here, because the Playing state is set only after a non-null
		// item has been loaded.
		return isPlaying() && currentItem.getTrackType().isLiveStream();
	}

	boolean isPrepared()
	{
		return prepared;
	}

	int getDuration()
	{
		// Gives -1 until preparation finishes, and again after release.
		return prepared ? player.getDuration() : -1;
	}

	int getPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	void seekTo(int position)
	{
		if (prepared)
		{
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
			send(intent);
		}
	}

	AudioItem getCurrentItem()
	{
		return currentItem;
	}

	String getNowPlayingText()
	{
		// A stopped player shows no title, even though the last item is still kept.
		return (currentItem == null) || (state == PlayerState.Stopped) ? "" : currentItem.getTitle();
	}

	PlaylistMode getPlaylistMode()
	{
		// Without a playlist these fall back to sequential order and no repeat.
		return playlist == null ? PlaylistMode.SEQUENTIAL : playlist.getPlaylistMode();
	}

	RepeatMode getRepeatMode()
	{
		return playlist == null ? RepeatMode.OFF : playlist.getRepeatMode();
	}

	void setRepeatMode(RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
	}
}
