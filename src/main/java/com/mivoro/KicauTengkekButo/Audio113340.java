/*
 * Shows a playlist of bundled audio tracks, plays them through the bound AudioService and manages
 * their download cache through AudioCacheService, keeping the local Playlist and the service's
 * copy in step. On create the playlist is either requested from the playlist manager service,
 * whose broadcasts Audio113340$PlaylistManagerReceiver installs through attachPlaylist and
 * bindListAdapter, or built at once from four parallel string-array resources. Player broadcasts
 * reach Audio113340$AudioServiceReceiver, which drives the seek bar, buttons and title through the
 * package-visible fields and methods here. Shuffle and repeat modes live in the "AudioActivity"
 * shared preferences and are pushed to both playlists whenever they change. Bindings and receivers
 * are set up in onStart and torn down in onStop.
 */
package com.mivoro.KicauTengkekButo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.IOException;

public class Audio113340 extends SherlockListActivity implements android.view.View.OnClickListener
{
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog, and onPrepareDialog fills the
	 * two track info dialogs.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;	
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
		
	/**
	 * Group ids of context menu items; onCreateContextMenu uses the row position as the item id,
	 * and onContextItemSelected switches on the group.
	 */
	private static final int MENU_RINGTONE       = 1;
	private static final int MENU_NOTIFICATION   = 2;
	private static final int MENU_ALARM          = 3;
	private static final int MENU_SHARE          = 4;	
	private static final int MENU_GETTING_TRACK_INFO = 6;
	private static final int MENU_PLAY           = 14;
	private static final int MENU_RESUME         = 15;
	private static final int MENU_PAUSE          = 16;
	private static final int MENU_STOP           = 17;
	private static final int MENU_CLEAR_PROGRESS = 18;	
	private static final int MENU_CACHE_TRACK    = 12;
	private static final int MENU_STREAM_TRACK   = 11;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_REMOVE_FROM_CACHE = 19;
	
	/**
	 * Static, so one helper serves every instance; it decides whether the action bar shows the
	 * home-as-up arrow.
	 */
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	private Audio113340$AudioServiceReceiver audioServiceReceiver;
	private View trackInfoView;
	private Audio113340$PlaylistManagerReceiver playlistReceiver;
	private Audio113340$SetRingtoneReceiver ringtoneReceiver;	
	private ImageButton pauseButton;
	private ImageButton playButton;	
	/**
	 * Whether the track resources can be expanded by the playlist manager. It decides between
	 * loading a saved playlist and building one at once, and whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * List scroll state from onRestoreInstanceState; onResume applies it and clears it.
	 */
	private Parcelable listState;
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps its refresh action; it is set when the playlist comes from
	 * the manager.
	 */
	private boolean needRefreshAction;
	private boolean shareActionEnabled = true;
	private boolean shareEnabled = true;
	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	/**
	 * Set when a bind is requested, so onStart and playTrack do not bind twice; onStop clears it
	 * together with serviceBound.
	 */
	private boolean bindRequested = false;
	boolean serviceBound = false;
	/**
	 * When set, bindListAdapter starts track 0 once the adapter and service are ready, then clears
	 * it.
	 */
	boolean pendingResume;	
	/**
	 * Added to list positions to get playlist indexes; nothing here changes it from 0, so the two
	 * coincide.
	 */
	private int listOffset;
	boolean blinkVisible = false;
	/**
	 * Created on the main thread, so runnables posted by the track info code run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private TextView trackTitleView;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it, and it survives recreation through the saved state.
	 */
	private boolean progressSpinning;
	/**
	 * Blinks the current time while playback is paused; showPausedState starts it and
	 * showCurrentTime stops it.
	 */
	ProgressIndicator blinkTicker = new ProgressIndicator(new BlinkIndicatorTask(this));
	TextView timeCurrentView;	
	private TextView totalTimeView;
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);	
	private ServiceConnection playerConnection = new AudioServiceConnection(this);
	int trackInfoScrollY;
	/**
	 * refreshSeekBar posts it on the seek bar one second later while the player is playing.
	 */
	Runnable seekRunnable = new ServicePlaybackProgressTask(this);	
	private Toast toast = null;
	private ImageView backgroundImage;
	/**
	 * Uri compared by loadItemForPlayback; a live stream whose uri equals it gets empty metadata
	 * instead of a new fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Running track info task; the loading dialog's cancel listener cancels it, and it is set to
	 * null when the info arrives.
	 */
	LoadTask loadTask;
	/**
	 * True while the info dialog is meant to be shown; onPrepareDialog fills the dialog only then,
	 * and the flag is saved across recreation.
	 */
	boolean trackInfoShowing;
	/**
	 * Item whose info is being fetched or shown; saved as a Parcelable so a recreated screen can
	 * pick it up.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	// The track's description, which the info dialog shows under its description heading.
	String trackInfoGenre;
	String trackInfoShoutcast;
	/**
	 * -1 until onCreate resolves the theme through ThemeHelper.
	 */
	int themeId = -1;
	Playlist playlist;
	SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle; the receivers compare it with the no_track string to
	 * decide whether to blank the title.
	 */
	String statusText;
	AudioService audioService;
	boolean cacheServiceBound;
	AudioCacheService audioCacheService;
	
	/**
	 * The auto play setting that AudioServiceConnection hands to AudioService.setAutoPlay when it
	 * gives the service a playlist: off.
	 */
	static boolean isAutoPlayEnabled()
	{
		return false;
	}

	// Kept for the callers that sync after an update; the state needs no further sync.
	boolean refreshPlaybackUi()
	{
		return false;
	}

	static String formatTime(int timeMs)
	{
		return TimeFormatter.format(timeMs);
	}

	/**
	 * The first step when the service connects while a start asked to play: the first track is
	 * played. playPendingTrack then clears the request.
	 */
	static void restoreSavedPosition(Audio113340 audio)
	{
		audio.playTrack(0);
	}

	// The request to play on connect has been served.
	static void playPendingTrack(Audio113340 audio)
	{
		audio.pendingResume = false;
	}

	// The cache service is gone: the screen stops using it until it binds again.
	static void releaseCacheState(Audio113340 audio)
	{
		audio.audioCacheService = null;
	}

	/**
	 * Builds the "listening to" text for an item. With a title it gives the title and, in
	 * parentheses, whichever of album, artist and year are non-empty, comma separated, then the
	 * uri after a space for a remote item; with no title it gives the uri alone. Example: title
	 * "Song", no album, artist "Band", year "1999", not remote gives "Song (Band, 1999)", which is
	 * then formatted into R.string.listening_to.
	 */
	private String describeItem(AudioItem descriptablesADidItem)
	{
		String strDescription = "";
		if (descriptablesADidItem != null)
		{
			String strTitle = descriptablesADidItem.getTitle();
			if ((strTitle != null) && (strTitle.length() > 0))
			{
				strDescription = strTitle;
				String strAlbum = descriptablesADidItem.getAlbum();
				String strArtist = descriptablesADidItem.getArtist();
				String strYear = descriptablesADidItem.getYear();
				boolean blAlbumPresent = (strAlbum != null) && (strAlbum.length() > 0);
				boolean blArtistPresent = (strArtist != null) && (strArtist.length() > 0);
				boolean blYearPresent = (strYear != null) && (strYear.length() > 0);
				// The parentheses are added only when at least one of the three fields has text.
				if (blAlbumPresent || blArtistPresent || blYearPresent)
				{
					strDescription = strTitle + " (";
					if (blAlbumPresent)
					{
						strDescription += strAlbum;
						if (blArtistPresent)
						{
							strDescription += ", " + strArtist;
						}
						if (blYearPresent)
						{
							strDescription += ", " + strYear;
						}
					}
					else
						if (blArtistPresent)
						{
							strDescription += strArtist;
							if (blYearPresent)
							{
								strDescription += ", " + strYear;
							}
						}
						else
							if (blYearPresent)
							{
								strDescription += strYear;
							}
					strDescription += ")";
				}
				if (descriptablesADidItem.isRemote())
				{
					if (strDescription.length() > 0)
					{
						strDescription += " ";
					}
					strDescription += descriptablesADidItem.getUri();
				}
			}
			else
			{
				// Without a title the uri stands in, and a remote uri is not appended a second
				// time.
				strTitle = descriptablesADidItem.getUri();
				if ((strTitle != null) && (strTitle.length() > 0))
				{
					strDescription = descriptablesADidItem.getUri();
				}
			}
		}
		
		return getString(R.string.listening_to, strDescription);
	}
	
	/**
	 * The type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, matching
	 * ringtoneTypeName. The real work happens in SetRingtoneService, and each failure path only
	 * shows a toast.
	 */
	private void setAsSound(int position, int type)
	{
		// Needs mounted external storage; otherwise a toast names the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				// An out-of-range position leaves item null and ends in the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					// Live streams cannot be set as a sound.
					if (item.getTrackType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
						if ((hasTelephony() || (type != 1)))
						{					
							// Reached when the phone has telephony or the type is not 1,
							// RingtoneManager.TYPE_RINGTONE; the service gets the item, the
							// playlist folder and the type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to read "Audio113340_playlist.json", passing maxAgeMillis as the
	 * MAX_AGE_MILLISECS extra; the result is handled later by Audio113340$PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.action.LOAD", null, this, Audio113340_PlaylistManager.class);
		intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113340_playlist.json");
		intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the current playlist in the list, restores the scroll saved by saveListPosition, and
	 * serves a pending request to play.
	 */
	void bindListAdapter(ListView listView)
	{
		if (listView != null)
		{
			// The first call creates the adapter; later calls only swap its playlist.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio113340));
			}
			else
			{
				PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
				if (listAdapter != null)
				{
					listAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				// Restores the first visible row and its pixel offset stored by saveListPosition;
				// both default to 0.
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (pendingResume && (playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playerAttachedToPlaylist = playlist.isSamePlaylist(servicePlaylist);
				// An idle player starts track 0, and a stopped one does so only when it holds a
				// different playlist; a player that is playing or paused is left alone.
				if (audioService.isIdle())
				{
					playTrack(0);
				}
				else
					if (audioService.isStopped())
					{
						if (!playerAttachedToPlaylist)
						{
							playTrack(0);
						}
					}
				// The request is served once, whichever branch ran.
				pendingResume = false;
			}
		}
	}	

	/**
	 * Fills the trackInfo fields for a live stream from its metadata, leaving artist, album and
	 * year empty so onPrepareDialog hides those rows.
	 */
	static void applyStreamMetadata(Audio113340 audio, AudioItem item, StreamMetadata metadata)
	{
		// Metadata that is null or the same object as StreamMetadata.empty() counts as none: the
		// title is the item's, and the stream section stays empty.
		if ((metadata != null) && (metadata != StreamMetadata.empty()))
		{
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				// Example: item "Radio" with song "Tune" gives "Radio", two line separators, then
				// "Tune".
				audio.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
			}
			else
			{
				audio.trackInfoTitle = item.getTitle();
			}
			// Five lines: online or offline (any non-zero status counts as online), current and
			// unique listeners, peak, maximum, and bitrate.
			audio.trackInfoShoutcast = new StringBuilder()
			.append(metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline))
			.append(separator)
			.append(audio.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
			.append(separator)
			.append(audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
			.append(separator)
			.append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
			.append(separator)
			.append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
			.toString();
		}
		else
		{
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoGenre = item.getDescription();
	}

	static void handleLoadedMetadata(Audio113340 audio, AudioItem item, StreamMetadata metadata)
	{
		// The task and item are cleared before posting, so the loading dialog's cancel listener
		// finds no task and does nothing afterwards.
		audio.loadTask = null;
		audio.trackInfoItem = null;
		if (audio.handler != null)
		{
			// PlayTrackTask runs on the main thread through the handler.
			audio.handler.post(new PlayTrackTask(audio, item, metadata));
		}
	}

	// Hands the playlist to the service, keeping the service's current track selected.
	void attachPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();
				// When the service's playlist is identical to this screen's current one, the new
				// playlist keeps its own index.
				if (!servicePlaylist.isIdentical(playlist))
				{
					// A service playing some other playlist keeps it, and nothing is handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service plays item X at its index 3, but in the new playlist X
					// sits at 5. The check at 3 fails, indexOf finds 5, and 5 becomes current.
					// When indexOf finds nothing, a match by uri is tried.
					if ((index == -1) || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so the rows can show it.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * True when the uri is not the one whose stream info last failed to load (lastBadHtml), so a
	 * live stream's info is fetched again only then. PlayTrackTask calls it by this name after
	 * showing the info; nothing is loaded for playback here.
	 */
	static boolean loadItemForPlayback(Audio113340 audio, String uri)
	{
		return (uri != null) && !uri.equals(audio.lastBadHtml);
	}

	// The track info request is over: its task is released (TrackInfoCallback,
	// ApplyTrackInfoRunnable).
	static void clearTrackInfoViews(Audio113340 audio)
	{
		audio.loadTask = null;
	}

	// The track info request is over: no item is waiting for its info any more.
	static void resetTrackInfoState(Audio113340 audio)
	{
		audio.trackInfoItem = null;
	}

	// A freshly filled info dialog opens scrolled to its top.
	static void populateTrackInfoViews(Audio113340 audio)
	{
		audio.trackInfoScrollY = 0;
	}
	
	/**
	 * Shows the shuffle-on image only for SHUFFLE; any other mode shows shuffle off.
	 */
	void updateShuffleIndicator(PlaylistMode shuffleMode)
	{
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;				
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;				
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's, stores it in preferences and
	 * shows an optional toast.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE)
			{
				// Choosing SHUFFLE reshuffles the local playlist every time.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE)
			{
				boolean shufflePlaylist = true;
				if (playlist != null)
				{
					// The service's playlist is shuffled only when its order differs from the
					// local one, so an order that already matches is kept.
					shufflePlaylist = !servicePlaylist.hasSameOrder(playlist);
				}
				if (shufflePlaylist)
				{
				   servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);	
		
		// getShuffleMode and getRepeatMode read the same preferences file.
		SharedPreferences settings = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// A null or empty message skips the toast; the options menu paths pass null.
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * One image per RepeatMode, with repeat off for anything else.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;				
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;				
			}
		}
	}

	// Shows the stored shuffle and repeat modes on the indicators.
	static void updateMenus(Audio113340 audio)
	{
		audio.updateShuffleIndicator(audio.getShuffleMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	/**
	 * Sets the mode on the service itself and on the local playlist, stores it, and updates the
	 * indicator and optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);
		
		SharedPreferences settings = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	void updatePlayPauseButtons(boolean playing)
	{
		// The pause button replaces play only while playing and while the service holds this
		// screen's playlist; with another screen's playlist playing, play stays visible.
		boolean showPauseButton = playing && isPlayingPlaylist();

		// The button is looked up on first use and then kept.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String toastMessage)
	{
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			// One Toast is reused, so quick toggles update the same toast.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}
	
	/**
	 * Makes position current in the local playlist, hands the playlist to the service and sends
	 * the play action for that index, binding the service if needed.
	 */
	void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// The adapter must exist, since the item is read from it; a null item or service ends the
		// call with only the index moved.
		AudioItem selectedItem = (AudioItem)getListAdapter().getItem(position);
		
		Intent intent;
		if ((selectedItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();			
			// Auto play is turned off before the explicit play request.
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", position);
			
			startService(intent);
			// Cleared so the next refreshSeekBar looks the view up again and takes the title from
			// the service.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				// Binds with the same play intent; flag 1 is Context.BIND_AUTO_CREATE.
				bindService(intent, playerConnection, 1);
			}
			else
			{
				// Already bound, so the seek bar is refreshed at once.
				refreshSeekBar();
			}
		}
	}	

	/**
	 * Any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String typeName = "";
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}
	
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}
	
	final void setCurrentTime(String timeString)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four track arrays and to save the result
	 * to "Audio113340_playlist.json".
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113340_PlaylistManager.class);
		// An empty playlist carrying only name, expand mode, modes and owner; the manager adds the
		// tracks.
		Playlist newPlaylist = new PlaylistBuilder(this)
		.setName("Audio113340/playlist_565727_495624_113340")
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlaylistMode(getShuffleMode())
		.setRepeatMode(getRepeatMode())
		.setOwner(getClass().getName())
		.build();
		if (newPlaylist != null)
		{
			// Stored in the manager's static field before the intent goes out, because the EXPAND
			// request works on the playlist stored there.
			Audio113340_PlaylistManager.setPlaylist(newPlaylist);
			intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113340_track_files);
			intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113340_track_titles);
			intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113340_track_descriptions);
			intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113340_track_types);
			intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113340_playlist.json");
			intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner runs until Audio113340$PlaylistManagerReceiver gets PLAYLIST_EXPANDED or
			// an ERROR_EXPANDING.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// On failure the list is still bound, with whatever playlist the screen has.
			bindListAdapter(getListView());
		}
	}
	
	final void setTrackTitle(String title)
	{
		// statusText is kept even when the view is missing, so the receivers and
		// onSaveInstanceState see the latest title.
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		
		SharedPreferences settings = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			// The default is OFF's name, so with preferences available the mode is never null and
			// the fallbacks below run only without them; valueOf throws on a stored name that is
			// not a RepeatMode.
			String repeatModeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null)
		{
			// Fallback order: the local playlist, then the service, then OFF.
			if (playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			}
			else
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = RepeatMode.OFF;
				}
		}
		
		return repeatMode;
	}	
	final PlaylistMode getShuffleMode()
	{
		PlaylistMode shuffleMode = null;
		
		SharedPreferences settings = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			// SEQUENTIAL is the default here, and a stored name that is not a PlaylistMode makes
			// valueOf throw.
			String shuffleModeName = settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			shuffleMode = PlaylistMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.getPlaylistMode();
			}
			else
				if (audioService != null)
				{
					shuffleMode = audioService.getPlaylistMode();
				}
				else
				{
					shuffleMode = PlaylistMode.SEQUENTIAL;
				}
		}
		
		return shuffleMode;		
	}

	/**
	 * Stores the scroll position, player state and current track in this activity's own
	 * preferences.
	 */
	private void saveListPosition()
	{
		int oldIndex = getListView().getFirstVisiblePosition();
		View oldView = getListView().getChildAt(0);
		// The first visible row's top offset in pixels, so bindListAdapter can restore the exact
		// scroll and not just the row.
		int oldTop = oldView == null ? 0 : oldView.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", oldIndex);
				editor.putInt("listTop", oldTop);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the service holds this screen's playlist, whatever the player's state; false
	 * without a service or a playlist.
	 */
	final boolean isPlayingPlaylist()
	{
		boolean playing = false;
		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean playlistOwnsPlayer = playlist.isSamePlaylist(servicePlaylist);
			playing = playlistOwnsPlayer;
		}
		return playing;		
	}

	/**
	 * Stops the pause blink and sets the time visible, provided both the ticker and the time view
	 * exist.
	 */
	void showCurrentTime()
	{
		if ((blinkTicker != null) && (timeCurrentView != null))
		{
			blinkTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Starts the blinking of the current time while paused; showCurrentTime stops it again and
	 * makes the time visible.
	 */
	static void showPausedState(Audio113340 audio)
	{
		if (audio.blinkTicker != null)
		{
			audio.blinkTicker.start();
		}
	}
	
	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as having it.
	 */
	private boolean hasTelephony()
	{
		boolean ok = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
		{
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Builds a text/plain SEND intent. With a prepared player it uses the now-playing text (unless
	 * it is no_track) and the uri of a remote item; otherwise the current playlist item's
	 * description. With neither, the app name goes into the listening_to text.
	 */
	private Intent createShareIntent()
	{
		String intentText = "";
		if ((audioService != null) && audioService.isPrepared())
		{
			String trackTitle = audioService.getNowPlayingText();
			if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
			{
				intentText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem streamItem = audioService.getCurrentItem();
			if (streamItem != null)
			{
				if (streamItem.isRemote())
				{
					if (intentText.length() > 0)
					{
						intentText += " ";
					}
					intentText += streamItem.getUri();
				}
			}
		}
		else
			if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				intentText = describeItem(playlist.getCurrentItem());
			}
		if (intentText.length() == 0)
		{
			intentText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}
		
		Intent shareIntent = new Intent("android.intent.action.SEND");
		shareIntent.setType("text/plain");
		shareIntent.putExtra("android.intent.extra.TEXT", intentText);
		
		return shareIntent;
	}
	
	/**
	 * With the refresh item present the spinner shows at once; before the menu exists the request
	 * is kept in progressSpinning for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressSpinning = false;
		}
		else
		{
			progressSpinning = true;
		}
	}
	
	final void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		// Any remembered spinner request is dropped too.
		progressSpinning = false;
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service, and allows seeking only while
	 * the service holds this playlist.
	 */
	final void refreshSeekBar()
	{
		// Looked up on every call, since onStop sets seekBar to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The title is reread from the service only when the title view was cleared,
					// by playTrack or onStop.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentPosition = audioService.getPosition();
					// -1 is treated as unknown and shown as 0:00; the duration below is handled
					// the same way.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTimeMs = audioService.getDuration();
					if (totalTimeMs != -1)
					{
						setTotalTime(TimeFormatter.format(totalTimeMs));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// Starts the one-second position updates through seekRunnable, only while
						// playing.
						seekBar.postDelayed(seekRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is attached on each refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// No service, or another playlist holds the player, so seeking is off.
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Puts the playlist into the manager's static field and sends SAVE for
	 * "Audio113340_playlist.json"; the field is set first because the save works on the playlist
	 * stored there.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.action.SAVE", null, this, Audio113340_PlaylistManager.class);
		intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113340_playlist.json");
		Audio113340_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// The play button first hands this playlist to the service, so the service
					// plays from this screen's list.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					int trackIndex = 0;
					// Plays the playlist's current index, or 0 with no playlist.
					trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", trackIndex);

					intent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else 
				if (viewId == R.id.pause)
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				else 
					if (viewId == R.id.stop)
					{
						if (audioService != null)
						{
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					else 
						if (viewId == R.id.prev)
						{
							// When the service holds this playlist the service moves back;
							// otherwise only the local selection moves and the list is redrawn.
							if (isPlayingPlaylist())
							{
								startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
							}
							else
							{
								if (playlist != null)
								{
									playlist.previous();
									BaseAdapter adapter = (BaseAdapter)getListAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else 
							if (viewId == R.id.next)
							{
								if (isPlayingPlaylist())
								{
									startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
								}
								else
								{
									if (playlist != null)
									{
										// MANUAL marks a step the user asked for, not the end of a
										// track.
										playlist.next(AdvanceMode.MANUAL);
										BaseAdapter adapter = (BaseAdapter)getListAdapter();
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							}
							else 
								if (viewId == R.id.indicator_shuffle_box)
								{
									PlaylistMode shuffleMode = getShuffleMode();
									// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming
									// the new state.
									if (shuffleMode == PlaylistMode.SEQUENTIAL)
									{
										setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
									
								}
								else 
									if (viewId == R.id.indicator_repeat_box)
									{   
										RepeatMode repeatMode = getRepeatMode();
										// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
										switch (repeatMode)
										{
										case OFF:
											setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
											break;
										case ONE_TRACK:
											setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											break;
										case ALL_TRACKS:
											setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
											break;
										default:
											break;
										}
									}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean canContinue = false;
		int menuId = item.getItemId();
		// An item id of -1 carries no row, so it goes to the default handling.
		if (menuId == -1)
		{
			canContinue = super.onContextItemSelected(item);
		}
		else
		{
			// The item id holds the row position set in onCreateContextMenu; listOffset turns it
			// back into a playlist index.
			int position = listOffset + menuId;
			switch (item.getGroupId())
			{
			// Each sound action runs only while its menu flag is enabled.
			case MENU_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
			case MENU_NOTIFICATION:
				{
					if (notificationEnabled)
					{
						setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
			case MENU_ALARM:
				{
					if (alarmEnabled)
					{
						setAsSound(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
			// Shares the description of the chosen row's item, not of the one playing.
			case MENU_SHARE:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String intentText = describeItem(audioItem);
								if (intentText.length() == 0)
								{
									intentText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
								}
								
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", intentText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
			// Remembers the item and opens the loading dialog; onPrepareDialog then starts the
			// fetch.
			case MENU_GETTING_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem mediaItem = playlist.getItem(position);
						if (mediaItem != null)
						{
							trackInfoItem = mediaItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
			case MENU_PLAY:
				{
					playTrack(position);
					break;
				}
			case MENU_RESUME:
				{
					playTrack(position);
					break;
				}
			case MENU_PAUSE:
				{
					if ((audioService != null) && (playlist != null))
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playlistOwnsPlayer = playlist.isSamePlaylist(servicePlaylist);
						// Pause, stop and clear progress act on the player only when it holds this
						// playlist and the row is its current track.
						if (playlistOwnsPlayer && playlist.isCurrentIndex(position))
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
			case MENU_STOP:
				{
					if ((audioService != null) && (playlist != null))
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playlistOwnsPlayer = playlist.isSamePlaylist(servicePlaylist);
						if (playlistOwnsPlayer && playlist.isCurrentIndex(position))
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
			case MENU_CLEAR_PROGRESS:
				{
					if ((audioService != null) && (playlist != null))
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playlistOwnsPlayer = playlist.isSamePlaylist(servicePlaylist);
						// This local variable only records whether the list needs a redraw.
						boolean dirty = false;
						if (playlistOwnsPlayer && playlist.isCurrentIndex(position))
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							// The player goes back to the start, and the cached progress for the
							// uri is reset to 0.
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUriAt(position), 0);
							}
							dirty = true;
						}
						else
						{
							// For any other row only the cached progress is reset, which needs the
							// bound cache service.
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUriAt(position), 0);
								dirty = true;
							}							
						}
						// The list is redrawn only when something changed.
						if (dirty)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
			case MENU_CACHE_TRACK:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						// Only downloadable items that are not live streams can be cached.
						if ((audioItem != null) && (audioItem.isDownloadable()))
						{
							if (!audioItem.getTrackType().isLiveStream())
							{
								if (audioCacheService != null)
								{
									// With the cache service bound it is called directly;
									// otherwise a DOWNLOAD intent is started with AUTOPLAY false.
									audioCacheService.download(audioItem.getUri(), false, false);
								}
								else
								{
									Intent intent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
			case MENU_STREAM_TRACK:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && (audioItem.isDownloadable()))
						{
							if (!audioItem.getTrackType().isLiveStream())
							{
								if (audioCacheService != null)
								{
									// Same as caching, except for the last argument and AUTOPLAY
									// true.
									audioCacheService.download(audioItem.getUri(), false, true);
								}
								else
								{
									Intent intent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				}
			case MENU_CANCEL_DOWNLOAD:
				{
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// Needs the bound cache service; without it nothing happens.
								audioCacheService.cancelDownload(audioItem.getUri());
							}
						}
					}
					break;
				}
			case MENU_REMOVE_FROM_CACHE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								// Falls back to a DELETE intent when the cache service is not
								// bound.
								audioCacheService.deleteCachedFile(audioItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				}
			default:
				// Unknown groups return the default result directly, without reaching canContinue
				// below.
				return super.onContextItemSelected(item);
			}
			// Every group handled above counts as consumed, whether or not it acted.
			canContinue = true;
		}
		return canContinue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The controls layout is inflated into the stub; a failed inflate hides the stub.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View controlsView = viewStub.inflate();
			if (controlsView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
			else
			{
				TextView trackTitleView = (TextView)controlsView.findViewById(R.id.track_title);
				if (trackTitleView != null)
				{
					try
					{
						// A color that does not parse leaves the default text color.
						int titleColor = ColorParser.parseColor("#bebebe");
						trackTitleView.setTextColor(titleColor);
					}
					catch (IllegalArgumentException e)
					{
						// invalid color, keep the default
					}
				}
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}    
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The theme is resolved once and kept in themeId.
		if (themeId == -1)
		{
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			boolean useHomeAsUp = themeHelper.shouldUseHomeAsUp(this, "list");
			ThemeHelper.setupActionBar(actionBar, false, useHomeAsUp);

			ThemeHelper.applyTheme(this, actionBar, themeId);			
		}

		ListView listView = getListView();
		// Long presses on rows open the menu built by onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			int backgroundImageId = R.drawable.audio113340_background_image;
			
			ImageLoader.loadImage(backgroundImage, getResources(),
					backgroundImageId);
		}

		View background = findViewById(R.id.background_frosting);
		if (background != null)
		{
			background.setBackgroundColor(0x7F333333);
		}

		// Restores the info dialog state, title, spinner request and expandability saved by
		// onSaveInstanceState; the keys must match those used there.
		if (savedInstanceState != null)
		{
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoGenre = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A request to play on connect never carries over into a new instance.
		pendingResume = false;
		// If this check reports work in progress, the screen starts nothing and only restores the
		// expandable flag and the spinner; otherwise it loads or builds the playlist itself.
		if (!Audio113340_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio113340_track_types, R.array.Audio113340_track_files);
			if (playlistExpandable)
			{
				// 1000*60*60*24 = 86,400,000 ms, a 24 hour limit, is used only when no track info
				// dialog is being restored; otherwise 0 is sent.
				long maxAgeMillis = 0;
				if (!trackInfoShowing && (trackInfoItem == null))
				{
					maxAgeMillis = 1000 * 60 * 60 * 24;
				}
				needRefreshAction = true;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A playlist that cannot be expanded is built at once from the four arrays and
				// bound without the manager.
				playlist = new PlaylistBuilder(this)
				.setName("Audio113340/playlist_565727_495624_113340")
				.setTracks(this, R.array.Audio113340_track_files, R.array.Audio113340_track_titles, R.array.Audio113340_track_descriptions, R.array.Audio113340_track_types)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
				bindListAdapter(listView);
			}
		} else {
			// On a fresh start the flag is computed; after recreation the saved value is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio113340_track_types, R.array.Audio113340_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio113340_PlaylistManager.isExpanding(this))
			{
				// The spinner resumes for an expand that is still running.
				showRefreshProgress();
			}
		}

		// The volume keys change playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, layout);

		LifecycleHelper.register(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Row position plus listOffset; a position the playlist does not have gets no menu items.
		int position = info.position + listOffset;
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				// The row position, without listOffset, becomes the item id, and
				// onContextItemSelected adds the offset back.
				menu.add(MENU_GETTING_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item is offered only on phones with telephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENU_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENU_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_ABOUT:
			dialog = AboutDialogBuilder.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// OK clears the flag, so the dialog is not reshown after recreation.
						trackInfoShowing = false;
					}
				})
				.setOnCancelListener(new DismissFlagOnCancelAlt(this)).create();
				break;
			}
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancels the running info task, if any, and removes the loading dialog.
						if (loadTask != null)
						{
							loadTask.cancel(true);
							clearTrackInfoViews(Audio113340.this);
							resetTrackInfoState(Audio113340.this);
							// The dialog is removed, not dismissed, so the next showDialog builds
							// it again.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// The share provider gets an intent built now, so it describes the track as it was
				// when the menu was created.
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction)
		{
			// The refresh item is kept for showRefreshProgress, and a spinner requested earlier is
			// shown now.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressSpinning)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// A running info task is cancelled, so it does not report into a destroyed screen.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		
		trackInfoItem = null;

		audioService = null;

		if (backgroundImage != null)
		{
			// The background drawable is released from the view.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		int index = position + listOffset;
		if (index >= 0)
		{
			playTrack(index);
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the rebuild, so bindListAdapter can restore it
			// when the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			// The shuffle items leave handled false, so ThemeHelper and the superclass also see
			// them.
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items count as handled only when a playlist is present.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService service = this.audioService;
			}
			// This item always ends in the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		
		// Anything not handled above goes to ThemeHelper and then the superclass; an item handled
		// here or taken by ThemeHelper returns true.
		if (!handled && !ThemeHelper.handleOptionsItem(this, item))
		{
			if (!super.onOptionsItemSelected(item))
			{
				handled = false;
			}
			else
			{
				handled = true;
			}
		}
		else
		{
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		super.onPause();
		// The list position and player state are saved on every pause.
		saveListPosition();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			View view;
			// Fills the info dialog only when it is meant to show and its view exists; each
			// section below is shown with its heading and divider only when its text is non-empty.
			if (trackInfoShowing && (trackInfoView != null))
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// An empty title shows the track_has_no_title string.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoGenre != null) && (trackInfoGenre.length() > 0))
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoGenre);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted, so it runs after the new text is laid out and
							// restores trackInfoScrollY.
							scrollView.post(new Runnable() {
								public void run()
								{
									// Restores the saved vertical scroll position.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else 
			if (id == DIALOG_GETTING_TRACK_INFO)
			{
				// Live streams get fresh metadata only when the URI differs from lastBadHtml;
				// otherwise empty metadata is posted. Assets are opened under the playlist folder,
				// and if that fails the fallback info is posted.
				AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.getTrackType().isLiveStream())
					{
						// A live stream is fetched only when its uri differs from lastBadHtml;
						// otherwise empty metadata is posted at once.
						if (loadItemForPlayback(this, item.getUri()))
						{
							trackInfoItem = item;
							ItemLoadCallback callback = new ItemLoadCallback(this, item);
							CachedTrackLoader cacheLoader = new CachedTrackLoader(callback);
							loadTask = cacheLoader;
							cacheLoader.execute(new String[] { item.getUri() });
						}
						else
						{
							handleLoadedMetadata(this, item, StreamMetadata.empty());
						}
					}
					else
					{
						trackInfoItem = item;
						TrackInfoCallback callback = new TrackInfoCallback(this, item);
						if (item.isAsset())
						{
							MetadataTask task = new MetadataTask(callback);
							loadTask = task;
							try {
								AssetFileDescriptor fileDescriptor;
								String destFile = item.getUri();
								String audioFolder = (playlist != null) ? playlist.getFolder() : null;
								if ((audioFolder != null) && (!"".equals(audioFolder)))
								{
									// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"
									// from the assets.
									destFile = audioFolder + "/" + destFile;
								}
								fileDescriptor = getAssets().openFd(destFile);
								task.execute(new AssetFileDescriptor[] { fileDescriptor });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// If the asset cannot be opened, the task is dropped and the
								// fallback info for the item is posted.
								loadTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new ApplyTrackInfoRunnable(this, item));
								}
							}
						} else {
							// Other local items are read from their uri by FileInfoTask.
							FileInfoTask task = new FileInfoTask(callback);
							loadTask = task;
							task.execute(new String[] { item.getUri() });
						}
					}
				}
				else if (handler != null)
				{
					// With no item, an error is posted instead of info.
					handler.post(new ShowTrackInfoErrorRunnable(this));
				}
			}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null)
			{
				// Checks the submenu entry that matches the stored mode; any mode other than
				// SEQUENTIAL checks shuffle on.
				PlaylistMode shuffleMode = getShuffleMode();
				int shuffleModeId = R.id.shuffle_mode_on;
				if (shuffleMode == PlaylistMode.SEQUENTIAL)
				{
					shuffleModeId = R.id.shuffle_mode_off;
				}
				MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleModeId);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				// A repeat mode with no entry of its own checks repeat off.
				switch (repeatMode)
				{
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatItem = repeatSubmenu.findItem(repeatModeId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable playlist is refreshed on restart: an EXPANDED status starts a new
		// expand, SAVED starts a load with a 24 hour limit, and any other status does nothing.
		if (playlistExpandable)
		{
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio113340_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					long maxAgeMillis = 1000 * 60 * 60 * 24;
					loadPlaylist(maxAgeMillis);
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		super.onRestoreInstanceState(outState);
		// Kept until onResume, which applies it to the list.
		listState = outState.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The list's state is saved now and applied again in onResume.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The dialog's live scroll is read only while the dialog shows; otherwise no
				// scroll value is written.
				trackInfoScrollY = scrollView.getScrollY();
				
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoGenre);

		outState.putBoolean("StartProgressWhenActionReady", progressSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);
		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);

		// Both services are bound once per start; flag 1 is Context.BIND_AUTO_CREATE.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivoro.KicauTengkekButo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, 1);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
		}
		// Each receiver is registered only when none is held, which onStop ensures by setting them
		// to null.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.ERROR");
			audioServiceIntentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Audio113340$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new Audio113340$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new Audio113340$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}
		
		// The seek bar is synced at once with the service's current state.
		refreshSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless isSavingOrExpanding reports true.
		if (playlistExpandable && !Audio113340_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// Unbinding happens only after a successful bind, and bindRequested is reset with it so
		// onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			unbindService(cacheConnection);
			
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The views are dropped so they are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;

		// Hides the spinner and clears any remembered spinner request.
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

}
