/*
 * Runs the screen that lists a fixed set of audio tracks and controls their playback through a
 * bound AudioService and AudioCacheService. The playlist is either built at once from resource
 * arrays or, when those are expandable, loaded or expanded by the playlist manager service; the
 * manager's broadcasts, handled by the receiver classes, install it, and it is saved again when
 * the screen stops. Buttons, list taps and context-menu items become intents or direct calls on
 * the services, and the service's broadcasts drive the controls. Shuffle and repeat modes live in
 * shared preferences and are copied to both the screen's list and the service's list. The track
 * info dialog is filled by background tasks whose results reach the UI through the nested listener
 * and runnable classes.
 */
package com.mivoro.KicauTengkekButo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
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
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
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

import java.io.File;
import java.io.IOException;

public class Audio113342 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * File the playlist manager loads the list from and saves it to.
	 */
	private static final String SAVED_PLAYLIST = "Audio113342_playlist.json";

	// one day in milliseconds
	private static final long MAX_PLAYLIST_AGE = 86400000L;

	static private HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * True while the info dialog is up. It is saved across recreation, and loadPlaylist in
	 * onCreate uses it to pick a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is non-null from the context menu choice until a
	 * result, an error or a cancel, and it is saved so the fetch can restart after rotation.
	 */
	AudioItem pendingTrackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last stream URI whose info page failed to load or parse. hasNewHtml checks it so that URI is
	 * not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 until onCreate reads the theme id, which happens only once per instance.
	 */
	int themeStyle = -1;
	
    /**
     * Ids that showDialog, onCreateDialog and onPrepareDialog share.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Preferences file shared by the mode getters and setters. The list position uses
     * getPreferences instead, which is a separate file tied to this activity.
     */
    private static final String PREFS_KEY = "com.mivoro.KicauTengkekButo.AudioActivity";
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String LIST_TOP_PREF = "listTop";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate and
     * onRestoreInstanceState.
     */
    private static final String LIST_INSTANCE_STATE = "listState";
    private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    
	private PlayerType playerType = PlayerType.STREAM;

	private boolean retainingConfig = false;
	/**
	 * True when the track arrays must go through the playlist manager. It decides between loading
	 * and building the list in onCreate, and whether onStop and onRestart talk to the manager.
	 */
	private boolean playlistExpandable;
    private Parcelable listState;
	/**
	 * Refresh action item that holds the spinner. It is null until the options menu is built, and
	 * stays null when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the menu exists; onCreateOptionsMenu shows the
     * spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action is kept in the menu. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
	private Toast toast = null;

	Playlist playlist;
    
	AudioService audioService;
	/**
	 * bound becomes true in onServiceConnected. bindRequested stops onStart from binding again
	 * while a bind is pending. onStop clears both flags, but only if bound was set.
	 */
	boolean bound = false;
	private boolean bindRequested = false;
    
	AudioCacheService audioCacheService;
	
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean shareProviderEnabled = true;   
    
	private Audio113342$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio113342$AudioServiceReceiver audioServiceReceiver;
	private Audio113342$SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * When set, the first refresh or service connection that finds both a playlist and a service
	 * starts track 0 and clears the flag.
	 */
	boolean needsPlaylistRefresh;

	/**
	 * Text last given to setTrackTitle, kept so it survives recreation even without a title view.
	 */
	String statusText;

	// main screen components
	private View trackInfoView;
	private TextView trackTitleView;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageView backgroundImageView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	
	// misc
	boolean shutdownServiceOnBindFail = false;
	boolean serviceReady = false;
	private static boolean firstRun = true;
	
	/**
	 * Posts results from the loader callbacks onto the UI thread, where the dialogs are changed.
	 */
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;
    
	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones only, the device has telephony. It then passes
	 * the item, the playlist folder and the type to SetRingtoneService. Each failed check shows
	 * its own toast instead.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position))
				{
					selectedItem = playlist.getItem(position);
				}
				
				if (selectedItem != null)
				{
					boolean isLive = selectedItem.getTrackType().isLiveStream(); 
					if (isLive)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean hasTelephony = hasTelephony();
						// Devices without a phone radio can still set notification and alarm
						// sounds; only the ringtone type is refused.
						if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Asks the playlist manager to load the saved file. maxage is in milliseconds, and onCreate
     * passes 0 when track info is being restored. The answer arrives as one of the manager
     * broadcasts the playlist receiver handles.
     */
    private void loadPlaylist(long maxage)
	{
		Intent j = new Intent("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.action.LOAD", null, this, Audio113342_PlaylistManager.class);
		j.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
		j.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		startService(j);
	}	
	
    /**
     * Binds the playlist to the list, creating the adapter on first use and otherwise swapping its
     * playlist. It then scrolls back to the saved position. A null listView skips all of this,
     * including a pending refresh.
     */
    void refreshList(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio113342));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                // restore saved list position
                int index = settings.getInt(LIST_INDEX_PREF, 0);
                int top = settings.getInt(LIST_TOP_PREF, 0);
                // index is the first visible row and top is its pixel offset, both stored by
                // saveListPosition. Missing values put the list at its start.
                getListView().setSelectionFromTop(index, top);
            }

            // if we were waiting for a playlist refresh and the
            // service is idle, or it is active on a playlist other
            // than this one, start playing from the beginning
            if (needsPlaylistRefresh)
            {
                if (playlist != null && audioService != null)
                {
                    // A stopped service on another list gets replaced, while a stopped service on
                    // this list is left alone. An idle service always starts track 0.
                    boolean containsAudioServiceItem = playlist.isSamePlaylist(audioService.getPlaylist());
                    
                	if (audioService.isIdle() ||
                		(audioService.isStopped() && !containsAudioServiceItem))
                	{
                		playTrack(0);
                	}
                	// The flag is cleared only when both a playlist and a service exist, so
                	// otherwise the refresh waits for onServiceConnected.
                	needsPlaylistRefresh = false;
                }
            }
        }
    }

	// hands the service the given playlist, carrying over the service's
	// current track and state when both lists hold the same tracks
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service list, newPlaylist goes to the service as it is. Otherwise, unless the
		// service's list is identical to the screen's, a service list of a different playlist ends
		// the method and the service keeps that list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();
				// This test uses the field playlist, not newPlaylist. The receivers assign the
				// field first and then pass it in, so both are the same object there.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's own index is trusted only when it points, in the new list, at
					// the item the service reports as current. Otherwise the item is searched for in the new
					// list, first by identity and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service says index 3, but in the new list index 3 holds a
					// different item. The service's current item is then searched for by identity,
					// say at 5, and failing that by URI. A result of -1 leaves the new list's own
					// current index.
					if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that was not found keeps whatever current index the new list
					// already had.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The state is copied even when the lists are identical.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	
	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
					
				case SHUFFLE:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
			
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the screen's list and to the service's list, updates the icon, stores
	 * the mode and shows a toast if a message is given. Switching to SHUFFLE reshuffles the
	 * screen's list each time.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist aplaylist = null;
		if (audioService != null)
		{
			aplaylist = audioService.getPlaylist();
		}
		if (aplaylist != null)
		{
			aplaylist.setPlaylistMode(mode);
			// A service list already in the same order as the screen's freshly shuffled list is
			// not shuffled again, so both keep one order. With no screen list, the service list is
			// always shuffled.
			if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !aplaylist.hasSameOrder(playlist) : true))
			{
				aplaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		// getPlaylistMode reads this key, so the choice outlives the activity.
		SharedPreferences settings = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			switch (mode)
			{
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
					
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
			
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
			
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service and to the screen's list, then updates the icon and stores
	 * the mode under REPEAT_MODE_PREF, where getRepeatMode reads it.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences settings = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible when both exist. Pause shows only when it is asked
	 * for and the service is on this screen's list; otherwise play shows.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		playing = (playing && isPlayingPlaylist());
		
		// Each button is looked up on first use and kept after that.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	boolean hasNewHtml(String newHtml)
	{
		// True for a non-null URI that differs from the last failed one. A null lastBadHtml never
		// equals a non-null URI, so with no failure every stream is fetched.
		return (newHtml != null && !(newHtml.equals(lastBadHtml)));
	}

	boolean isCachedLocally(String uri)
	{
		// Needs the cache service bound and a non-empty URI. It then asks the cache for the file
		// path and checks that the file exists.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	void applyTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// The task and pending item are cleared right away. The dialog swap is posted to the
		// handler, so it runs on the UI thread.
		loadTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new ShowStreamInfoRunnable(this, item, metadata));
		}
	}

	void setStreamTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// For real metadata, the song title goes under the item title after a blank line, followed
		// by the status, listeners, peak, max and bitrate lines. Null metadata, or the shared
		// empty instance (compared by reference), gives only the item title. Artist, album and
		// year are always cleared.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}
			// A status of 0 counts as offline and any other value as online. Lines are joined with
			// the platform line separator.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	private void showToast(String message) 
	{
		// A single Toast is reused, so each new message replaces the current one. Empty or null
		// messages show nothing.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Makes index current, hands the list to the service with autoplay off and sends a play intent
	 * carrying the index. When not yet bound, the same intent also binds. Nothing is sent without
	 * a service or without an adapter row at index.
	 */
	void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		if (getListAdapter().getItem(index) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so that the next updateSeekBar takes the title from the service again.
			trackTitleView = null;
			if (!bound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Drives ProgressAnimation, which blinks the current time. The receivers and the service
	 * connection start and stop it.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new ProgressAnimation(this));

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(this.playlist);
					audioService.syncPlaylist();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, index 0 is sent.
					intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
		        else if (playlist != null)
		        {
					playlist.previous();
	                BaseAdapter adapter = (BaseAdapter) getListAdapter();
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
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
	                BaseAdapter adapter = (BaseAdapter) getListAdapter();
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
			else if (id == R.id.indicator_shuffle_box)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then
				// ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each.
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode mode = getRepeatMode();
				switch (mode)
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
		boolean handled;
		// The item id is the row position set in onCreateContextMenu, and the group id picks the
		// action. Position plus listOffset gives the playlist index. An id of -1, and any unknown
		// group, go to the superclass.
		int index = item.getItemId();
		
		if (index != -1)
		{
			index += listOffset;
			switch (item.getGroupId())
			{
				case 1: // set ringtone
					if (allowRingtone)
					{
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
					
				case 2: // set notification sound
					if (allowNotification)
					{
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
					
				case 3: // set alarm sound
					if (allowAlarm)
					{
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
	
				case 4: // share now playing
					if (allowShare)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
							{
								String nowPlaying = buildNowPlayingText(selectedItem);
								
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeStyle));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
						
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
	
				case 6: // show track info
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							
							// The fetch starts in onPrepareDialog for DIALOG_PROGRESS, which reads
							// this field.
							pendingTrackInfoItem = selectedItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
	
				case 11: // play next
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						// Only downloadable, non-live items are cached. With the cache service
						// bound, download is called directly; otherwise a DOWNLOAD intent starts
						// the service with autoplay on.
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.getUri(), false, true);
							}
							else
							{
								Intent intent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
					
				case 12: // play later
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						// Same as play next, but with autoplay off.
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.getUri(), false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
					
				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.getUri());
						}
					}
					break;
					
				case 14:
					// Groups 14 and 15 both play the row.
					playTrack(index);
					break;
					
				case 15:
					playTrack(index);
					break;
					
				case 16:
					if (audioService != null)
					{
						boolean isNowPlaying = false;
						if (playlist != null)
						{
							// Pause is sent only when this row is the service's current track on
							// this same playlist.
							isNowPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						}
						if (isNowPlaying)
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case 17:
					if (audioService != null)
					{
						boolean isNowPlaying = false;
						if (playlist != null)
						{
							// Stop follows the same rule: only for the row the service is
							// currently playing from this list.
							isNowPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						}
						if (isNowPlaying)
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case 18:
					// Resets the row's saved position to zero. For the now-playing track the
					// service also seeks to 0; for any other row only the cache's stored progress
					// changes. The rows redraw only if something changed.
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						boolean isNowPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (isNowPlaying)
						{
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);

							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUriAt(index), 0);
							}
							
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUriAt(index), 0);
							changed = true;
						}
						
						if (changed)
						{
				            BaseAdapter adapter = (BaseAdapter) getListAdapter();
				            if (adapter != null)
				            {
				                adapter.notifyDataSetChanged();
				            }
						}
					}
					break;
					
				case 19:
					// Deletes the cached file, either directly or through a DELETE intent when the
					// cache service is not bound.
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(selectedItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", selectedItem.getUri());
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item); 
		}
		
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls, hooks up the listeners, applies the theme and restores the dialog
		// and title state, then obtains the playlist. An expandable track set is loaded from the
		// saved file through the manager; otherwise the playlist is built at once from resource
		// arrays. If the manager is busy, no new request is sent and only the spinner state is
		// restored.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		// no need to inflate if not present
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which lets the inflated controls keep the id given in their own
			// layout.
			stub.setInflatedId(-1);
			View music_controls = stub.inflate();
			
			if (music_controls == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView trackTitle = (TextView)music_controls.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					try
					{
						// If parsing fails, the layout's own colour stays.
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe")); // set text color
					} 
					catch (IllegalArgumentException e)
					{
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
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		View indicator_shuffle_box = (View)findViewById(R.id.indicator_shuffle_box);
		if (indicator_shuffle_box != null)
		{
			indicator_shuffle_box.setOnClickListener(this);
		}
		
		View indicator_repeat_box = (View)findViewById(R.id.indicator_repeat_box);
		if (indicator_repeat_box != null)
		{
			indicator_repeat_box.setOnClickListener(this);
		}
		
		if (themeStyle == -1)
		{
			themeStyle = ThemeHelper.getThemeId(this);
		}
		
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
	        ThemeHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
	        ThemeHelper.applyTheme(this, actionBar, themeStyle);
        }
		
		// Used for building context menu
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		// Set the background
		backgroundImageView = (ImageView)findViewById(R.id.background_image);
		if (backgroundImageView != null)
		{
	        ImageLoader.loadImage(backgroundImageView, getResources(), R.drawable.audio113342_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			frosting.setBackgroundColor(0x7F333333); // gray, translucent
		}
		
		// Restore state
		boolean startedTrackInfoLoad = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);

			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// A pending fetch or an open info dialog means the user was looking at track info
			// before recreation.
			startedTrackInfoLoad = pendingTrackInfoItem != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}
		
		// restore list
		needsPlaylistRefresh = false;
		// A busy manager gets no new request here.
		if (!Audio113342_PlaylistManager.isBusy(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio113342_track_types, R.array.Audio113342_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age is normally one day, 86400000 ms = 24 h. It is 0 while track info is
				// being restored.
				long maxage = (!showingTrackInfo && !startedTrackInfoLoad) ? MAX_PLAYLIST_AGE : 0L; 
				loadPlaylist(maxage);
			}
			else
			{
				// Built directly from the four resource arrays, with no manager round trip, and
				// shown at once.
				playlist = new PlaylistBuilder(this)
				        .setName(TRACKS_PLAYLIST_PATH)
                        .setTracks(this, R.array.Audio113342_track_files, R.array.Audio113342_track_titles, R.array.Audio113342_track_descriptions, R.array.Audio113342_track_types)
				        .setExpandMode(ExpandMode.AUTOMATIC)
				        .setPlaylistMode(getPlaylistMode())
				        .setRepeatMode(getRepeatMode())
				        .setOwner(this.getClass().getName())
				        .build();
				
				refreshList(listView);
			}
		}
		else
		{
			// After recreation the flags come from the bundle; only a fresh start works them out
			// again.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio113342_track_types, R.array.Audio113342_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion still running shows the spinner, or remembers it until the menu exists.
			if (Audio113342_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, mainLayout);

    	LifecycleHelper.register(this);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Each allowed action is added with the row position as item id and the action as group
		// id, and onContextItemSelected decodes both. Track info is offered only when the row has
		// an item, and ringtone also needs telephony.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
	
				menu.add(6, (int)info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
				
			if (allowRingtone && hasTelephony())
			{
				menu.add(1, (int)info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification)
			{
				menu.add(2, (int)info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm)
			{
				menu.add(3, (int)info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare)
			{
				menu.add(4, (int)info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;

		// DIALOG_TRACK_INFO keeps its inflated view in trackInfoView, so that onPrepareDialog and
		// onSaveInstanceState can reach its fields. DIALOG_PROGRESS is indeterminate, and
		// cancelling it stops the fetch.
		switch (id) 
		{
			case DIALOG_ABOUT:
				dialog = AboutDialogBuilder.createAboutDialog(this);
				break;
				
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
						.setOnCancelListener(new TrackInfoCancelListener(this)).create();
				break;
			
			case DIALOG_PROGRESS:
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new ProgressCancelListener(this));
				break;
			
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share provider gets a freshly built share intent each time the menu is created. The
		// refresh item stays only when needRefreshAction is set, and a spinner requested earlier
		// appears now that the item exists.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareProviderEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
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
        	refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() 
	{
		// Cancels any info fetch and drops the references to the pending item, the service and the
		// background image.
		LifecycleHelper.onDestroy(this);

		super.onDestroy();
		
		// free up activity resources
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		pendingTrackInfoItem = null;
		this.audioService = null;

		if (backgroundImageView != null)
		{
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Plays the tapped row; a negative index after the offset is ignored.
		int index = position + listOffset;
		
		if (index >= 0)
		{
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	private Intent createShareIntent()
	{
		// With a prepared service, the text is the listening-to string for its now-playing text,
		// plus the URI of a remote item. Otherwise it is the screen's current item. When both give
		// nothing, the app name is used.
		String nowPlaying = "";
		if (audioService != null && audioService.isPrepared())
		{
			String now = audioService.getNowPlayingText();
			if (now != null && now.length() > 0 && !now.equals(getString(R.string.no_track)))
			{
				nowPlaying = getString(R.string.listening_to, now);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote())
			{
				if (nowPlaying.length() > 0)
				{
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		if (nowPlaying.length() == 0)
		{
			nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeStyle));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		
		return shareIntent;
	}
	
	private String buildNowPlayingText(AudioItem item)
	{
		// Formats the title followed by artist, album and year in parentheses, leaving out any
		// that are empty, then adds the URI for remote items. A blank title uses the URI instead.
		// Example: title T, no artist, album A and year Y give "T (A, Y)". The result, even for a
		// null item, is always wrapped in the listening-to string.
		String nowPlaying = "";
		if (item != null)
		{
			nowPlaying = item.getTitle();
			if (nowPlaying != null && nowPlaying.length() > 0)
			{
				String author = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAuthor || hasAlbum || hasYear)
				{
					nowPlaying += " (";
					if (hasAuthor)
					{
						nowPlaying += author;
						if (hasAlbum)
						{
							nowPlaying += ", " + album;
						}
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlaying += album;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.getUri();
				}
			}
			else
			{
				String filename = item.getUri();
				if (filename != null && filename.length() > 0)
				{
					nowPlaying = item.getUri();
				}
				else
				{
					nowPlaying = "";
				}
			}
		}
		
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		
		return nowPlaying;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stop, refresh, share, the mode submenus and go-to-track are handled here. Anything left
		// unhandled goes to the theme helper and then to the superclass. The shuffle cases leave
		// handled false, so they also reach those fallbacks.
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;

			case R.id.refresh:
				// The position is saved first, so refreshList can scroll back once the expanded
				// list arrives.
				saveListPosition();
				expandPlaylist();				
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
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
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			default:
				break;
		}
		
		// otherwise check if it's one of the other standard items
		return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		super.onPause();
		
		// Save the current position of the list so we
		// can return to this position next time.
		saveListPosition();
		
		// Set in onRetainNonConfigurationInstance and reset on every pause.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, copies the saved fields into its views and hides the heading, line
		// and text of each empty section. For the progress dialog, starts the fetch for
		// pendingTrackInfoItem. Android runs this again when it restores a managed dialog, so a
		// fetch cut off by rotation restarts here.
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title shows the no-title text instead of hiding the section.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
				View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
				View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new ScrollRestorer(this, scrollView)); // restore scroll position
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			AudioItem item = pendingTrackInfoItem;
			
			if (item != null)
			{
				// For live streams, a URI that failed before skips the network fetch and shows the
				// dialog with empty metadata.
				if (item.getTrackType().isLiveStream())
				{
					if (hasNewHtml(item.getUri()))
					{
						// remember who we were waiting for in case of screen rotation
						pendingTrackInfoItem = item;
	
						StreamInfoListener listener = new StreamInfoListener(this, item);
						CachedTrackLoader task = new CachedTrackLoader(listener);
						loadTask = task;
						task.execute(item.getUri());
					}
					else
					{
						applyTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					
					TrackInfoListener taskListener = new TrackInfoListener(this, item); 
					
					// Assets are opened under the playlist folder, if there is one, joined with
					// "/". If opening fails, the dialog shows the item's own title and
					// description.
					if (item.isAsset())
					{
						MetadataTask task = new MetadataTask(taskListener);						
						loadTask = task;
	
						try
						{
							String filename = item.getUri();
							String dir = (playlist != null) ? playlist.getFolder() : null;
							if (dir != null && !"".equals(dir))
							{
								filename = dir + "/" + filename;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { descriptor });
						} 
						catch (IOException e)
						{
							e.printStackTrace();
							loadTask = null;
							pendingTrackInfoItem = null;
							
							// must be called in UI thread to dismiss dialog
							if (handler != null)
							{
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else
					{
						// Other items are read by FileInfoTask from their URI.
						FileInfoTask task = new FileInfoTask(taskListener); 
						loadTask = task;
						task.execute(item.getUri());
					}				
				}
			}
			else
			{
				// With no item, the posted runnable closes the progress dialog and shows a toast.
				if (handler != null)
				{
					handler.post(new NoTrackInfoRunnable(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes. Any mode other than SEQUENTIAL
		// checks shuffle on.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId = R.id.shuffle_mode_off;
				PlaylistMode mode = getPlaylistMode();
				if (mode != PlaylistMode.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
						
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// On return to a stopped screen, a manager status of EXPANDED starts a new expansion and
		// SAVED starts a load with the one-day limit. Other statuses do nothing.
		if (playlistExpandable)
		{
			LifecycleHelper.onRestart();
			PlaylistStatus playlistStatus  = Audio113342_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
					expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{	
                loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
		
		// The list state is held until onResume, which applies it once and then drops it.
		listState = savedState.getParcelable(LIST_INSTANCE_STATE);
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
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveState)
	{
		// Saves the list scroll state, the pending item, the failed URI, the info fields, the
		// dialog's scroll offset and the spinner flags. onCreate and onRestoreInstanceState read
		// them back under the same keys.
		super.onSaveInstanceState(saveState);
		
		// Save list state.
		listState = getListView().onSaveInstanceState();
		saveState.putParcelable(LIST_INSTANCE_STATE, listState);
        if (pendingTrackInfoItem != null) 
        {
            saveState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }

        saveState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        
		saveState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise no offset
		// is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				saveState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		
		saveState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		saveState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		saveState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		saveState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		saveState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		saveState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		
		saveState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		saveState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		saveState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

		saveState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds both services once and registers the three receivers. Each receiver is guarded by
		// a null check, so a repeated onStart does not register it twice. onStop undoes all of
		// this.
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		ThemeHelper.updateActionBar(getSupportActionBar(), themeStyle);

		playerType = PodcastPreferences.getPlayerType(this);

		// bind only once, not again while a bind is pending
		if (!bound && !bindRequested)
		{
			bindRequested = true;
			
			Intent intent = new Intent("com.mivoro.KicauTengkekButo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
			// Both binds are covered by the single bindRequested flag, and only the audio
			// connection sets bound.
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio113342$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
        	IntentFilter intentFilter = new IntentFilter("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new Audio113342$SetRingtoneReceiver(this);
        	if (setRingtoneReceiver != null)
        	{
        		registerReceiver(setRingtoneReceiver, intentFilter);
        	}
        }
        
        if (playlistManagerReceiver == null)
        {
        	IntentFilter intentFilter = new IntentFilter("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio113342$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        // If this runs before the service connects, it only disables the seek bar;
        // onServiceConnected calls it again.
        updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		// Saves an expandable list unless a save is already running, then cancels expansion,
		// unbinds, unregisters the receivers and drops the cached views so they are looked up
		// again.
		super.onStop();
		
		if (playlistExpandable && !Audio113342_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (expandTask != null)
		{
			expandTask.cancel(true);
			expandTask = null;
		}

        // Unbinding happens only after onServiceConnected has set bound. A bind that is still
        // pending keeps bindRequested set, so the next onStart does not bind again.
        if (bound)
		{
			unbindService(audioServiceConnection);
			unbindService(audioCacheServiceConnection);
			bound = false;
			bindRequested = false;
		}

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }

        // setTrackTitle and updateSeekBar look these views up again when they are needed.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
        
        LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

    /**
     * Name given to every playlist built here, both the one built directly and the one used for
     * expansion.
     */
    private static final String TRACKS_PLAYLIST_PATH = "Audio113342/playlist_565727_495624_113342";
    
    /**
     * Added to list positions to get playlist indexes. It is not assigned in this class, so it
     * stays 0.
     */
    private int listOffset;

    /**
     * Background fetch for the info dialog. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    LoadTask loadTask;

    LoadTask playlistTask;
	
    private void saveListPosition()
    {
    	// Save the current position of the list so we can return to this position next time.    	
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int offset = (view == null) ? 0 : view.getTop();
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null)
        	{
				editor.putInt(LIST_INDEX_PREF, index);
				editor.putInt(LIST_TOP_PREF, offset);
				if (playlist != null)
				{
					editor.putString(PLAYER_STATE_PREF, playlist.getPlayerState().name());
					editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
				}
        	    editor.commit();
        	}
        }
    }
    
	final boolean isPlayingPlaylist()
	{
		// True only when the service's list is the same playlist as the screen's. Most control
		// paths check this before acting on the service.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTimeTotal(String value)
	{
        if (timeTotalView == null)
        {
        	timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
        	timeTotalView.setText(value);
        }
	}
	
	// returns formatted name of ringtoneType for use in messages
	private String ringtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types are accepted; any other value throws.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	final void setTimeCurrent(String value)
	{
        if (timeCurrentView == null)
        {
        	timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
        	timeCurrentView.setText(value);
        }
	}

	private LoadTask expandTask;

	final void expandPlaylist()
	{
		// Starts a manager expansion. A playlist with this screen's name and modes, but no tracks
		// set, goes into the manager's static slot. The intent carries the ids of the four
		// resource arrays and asks for a save afterwards. The spinner stays until
		// PLAYLIST_EXPANDED or an expansion error arrives.
		Intent j = new Intent("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113342_PlaylistManager.class);
		
		Playlist expandPlaylist = new PlaylistBuilder(this)
		.setName(TRACKS_PLAYLIST_PATH)
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwner(this.getClass().getName())
		.build();

		if (expandPlaylist != null)
		{
			Audio113342_PlaylistManager.setPlaylist(expandPlaylist);
			
			j.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113342_track_files);
			j.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113342_track_titles);
			j.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113342_track_descriptions);
			j.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113342_track_types);
			j.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
			j.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(j);
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final void setTrackTitle(String title)
	{
		// statusText is set before the view is looked up, so onSaveInstanceState keeps the title
		// even when no view exists.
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
	
	/**
	 * One shared runnable, so every post reuses the same instance.
	 */
	Runnable seekUpdater = new SeekBarUpdater(this);

	final PlaylistMode getPlaylistMode()
	{
		// Reads the mode from preferences, defaulting to SEQUENTIAL. With preferences available
		// the result is never null, so the playlist and service fallbacks apply only when
		// getSharedPreferences returns null.
		PlaylistMode playlistMode = null;
		String prefKey = PLAYLIST_MODE_PREF;
		SharedPreferences settings = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (settings != null)
		{
			playlistMode = PlaylistMode.valueOf(settings.getString(prefKey, PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getPlaylistMode();
			}
			else
			{
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	final RepeatMode getRepeatMode()
	{	
		// Same lookup as getPlaylistMode, defaulting to OFF.
		RepeatMode repeatMode = null;
		String prefKey = REPEAT_MODE_PREF;
		SharedPreferences settings = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (settings != null)
		{
			repeatMode = RepeatMode.valueOf(settings.getString(prefKey, RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null)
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
	
	final void savePlaylist()
	{
		Intent j = new Intent("com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.action.SAVE", null, this, Audio113342_PlaylistManager.class);
		
		j.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
		
		// The intent carries only the file name, so the list goes to the manager's static slot
		// before the service starts.
		Audio113342_PlaylistManager.setPlaylist(playlist);
		
		startService(j);
	}
	
	/**
	 * Set up the UI to show a progress spinner, if needed.
	 */
	private void showRefreshProgress()
	{
		// Before the menu exists, the request is only remembered; onCreateOptionsMenu calls back
		// here once refreshMenuItem is set.
		if (refreshMenuItem != null) 
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
	        startProgressWhenReady = true; // putting up progress happens in onCreateOptionsMenu
		}
	}

	/**
	 * Set up the UI to hide the progress spinner.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
        // This also clears any request that is still waiting for the menu.
        startProgressWhenReady = false;
	}
	
	final void updateSeekBar()
	{
        // The bar is looked up again each time and enabled only while the service plays this list.
        // A prepared service sets the max to the duration, sets the position and both time labels,
        // and starts the one-second updater if it is playing. An unprepared service only zeroes
        // the bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
        	AudioService audioService = this.audioService;
			if (audioService != null && isPlayingPlaylist())
        	{
	        	seekBar.setEnabled(true);
	        	if (audioService.isPrepared())
	        	{
	                int max = audioService.getDuration();
	                seekBar.setMax(max);
	                
	                if (trackTitleView == null)
	                {
	                	setTrackTitle(audioService.getNowPlayingText());
	                }
	                
	                int current = audioService.getPosition();
	        		// A position of -1 is shown as 0 and 0:00, and a duration of -1 as 0:00.
	        		if (current != -1)
	        		{
						seekBar.setProgress(current);
						setTimeCurrent(TimeFormatter.format(current));
	        		}
	        		else
	        		{
	        			seekBar.setProgress(0);
	        			setTimeCurrent("0:00");
	        		}
	        		int duration = audioService.getDuration();
	        		if (duration != -1)
	        		{
	        			setTimeTotal(TimeFormatter.format(duration));
	        		}
	        		else
	        		{
						setTimeTotal("0:00");
	        		}
	        		
	        		if (audioService.isPlaying())
	        		{
	        			seekBar.postDelayed(seekUpdater, 1000L);
	        		}
	        	}
	        	else
	        	{
					seekBar.setProgress(0);
	        	}
	            
	            // A new listener is attached on every call.
	            seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
	            
	            // Determine here the initial state of the play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
        	}
        	else
        	{
        		seekBar.setEnabled(false);
        	}
        }
	}

	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection(this);
	
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Telephony counts as present unless the manager reports PHONE_TYPE_NONE. A missing
		// manager also counts as present.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// This screen's helpers. The first commit holds no helper class that takes this screen, so
	// they are written here from the matching helpers of the other copies (Audio113338's).

	/**
	 * Takes the bound AudioService. A non-empty service playlist that matches this screen's one
	 * replaces it, so both share one object; an empty or missing one is filled from this screen.
	 */
	static final class AudioServiceConnection implements ServiceConnection
	{
		final Audio113342 audio;

		AudioServiceConnection(Audio113342 audio)
		{
			this.audio = audio;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service and bound are set first, because updateSeekBar and isPlayingPlaylist
			// read them.
			audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
			audio.bound = true;
			audio.updateSeekBar();
			// A service that is already paused shows it by blinking the current time.
			if (audio.audioService.getState() == PlayerState.Paused && audio.progressIndicator != null)
			{
				audio.progressIndicator.start();
			}
			if (audio.playlist != null)
			{
				Playlist servicePlaylist = audio.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When matches holds, the screen adopts the service's own list object and the
					// adapter follows, so both sides share one current index.
					if (audio.playlist.matches(servicePlaylist))
					{
						audio.playlist = servicePlaylist;
						audio.audioService.syncPlaylist();
						audio.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.syncPlaylist();
					audio.audioService.setAutoPlay(false);
				}
				// A refresh that was waiting for the service runs here.
				if (audio.needsPlaylistRefresh)
				{
					audio.playTrack(0);
					audio.needsPlaylistRefresh = false;
				}
			}
			audio.updateShuffleIndicator(audio.getPlaylistMode());
			audio.updateRepeatIndicator(audio.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audio.bound = false;
		}
	}

	/**
	 * Takes the bound AudioCacheService and asks it to load its saved state from this screen's file.
	 */
	static final class AudioCacheServiceConnection implements ServiceConnection
	{
		final Audio113342 audio;

		AudioCacheServiceConnection(Audio113342 audio)
		{
			this.audio = audio;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			audio.audioCacheService.requestLoad("Audio113342_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audio.playlistTask = null;
		}
	}

	/**
	 * Moves the seek bar and the current time along, once a second while the service plays.
	 */
	static final class SeekBarUpdater implements Runnable
	{
		final Audio113342 audio;

		SeekBarUpdater(Audio113342 audio)
		{
			this.audio = audio;
		}

		@Override
		public void run()
		{
			// Rescheduling stops once the service is not playing or onStop has cleared the bar;
			// updateSeekBar starts it again.
			if (audio.audioService != null && audio.seekBar != null)
			{
				int current = audio.audioService.getPosition();
				if (current != -1)
				{
					audio.seekBar.setProgress(current);
					audio.setTimeCurrent(TimeFormatter.format(current));
				}
				else
				{
					audio.seekBar.setProgress(0);
					audio.setTimeCurrent("0:00");
				}
				if (audio.audioService.isPlaying())
				{
					audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
				}
			}
		}
	}

	/**
	 * Seeks when the user drags the bar while the service plays this list; the time label follows
	 * the thumb either way.
	 */
	static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
	{
		final Audio113342 audio;

		SeekBarListener(Audio113342 audio)
		{
			this.audio = audio;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Progress set by the code is ignored. The label follows the thumb even when the
			// service is on another list, but seeking happens only on this list.
			if (fromUser && audio.audioService != null)
			{
				if (audio.isPlayingPlaylist())
				{
					audio.audioService.seekTo(progress);
				}
				audio.setTimeCurrent(TimeFormatter.format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	}

	/**
	 * Blinks the current time while paused: each run flips it between shown and hidden.
	 */
	static final class ProgressAnimation implements Runnable
	{
		final Audio113342 audio;
		private boolean visible;

		ProgressAnimation(Audio113342 audio)
		{
			this.audio = audio;
		}

		@Override
		public void run()
		{
			// visible starts false, so the first run hides the time and the next run shows it.
			if (audio.timeCurrentView != null)
			{
				audio.timeCurrentView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				visible = !visible;
			}
		}
	}

	/**
	 * Reports a live stream's statistics; a page that could not be fetched or read is remembered
	 * in lastBadHtml, so that URI is not fetched again.
	 */
	static final class StreamInfoListener implements AudioCallback
	{
		final Audio113342 audio;
		final AudioItem item;

		StreamInfoListener(Audio113342 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public void onMetadata(StreamMetadata metadata)
		{
			audio.applyTrackInfo(item, metadata);
		}

		@Override
		public void onError(String uri, int code)
		{
			// Other error codes leave lastBadHtml unchanged, so that URI can be tried again.
			if (code == CachedTrackLoader.ERROR_CONNECTION || code == CachedTrackLoader.ERROR_BAD_PAGE)
			{
				audio.lastBadHtml = uri;
			}
		}
	}

	/**
	 * Shows a live stream's info dialog in place of the progress dialog.
	 */
	static final class ShowStreamInfoRunnable implements Runnable
	{
		final Audio113342 audio;
		final AudioItem item;
		final StreamMetadata metadata;

		ShowStreamInfoRunnable(Audio113342 audio, AudioItem item, StreamMetadata metadata)
		{
			this.audio = audio;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run()
		{
			// removeDialog, rather than a dismiss, also drops the managed progress dialog so it is
			// not restored later.
			audio.removeDialog(DIALOG_PROGRESS);
			audio.setStreamTrackInfo(item, metadata);
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Shows a file's info dialog in place of the progress dialog; null metadata leaves artist,
	 * album and year blank.
	 */
	static final class TrackInfoListener implements InfoCallback
	{
		final Audio113342 audio;
		final AudioItem item;

		TrackInfoListener(Audio113342 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public void onInfoLoaded(MediaMetadata metadata)
		{
			// This swaps the dialogs directly, while the stream path posts to the handler first.
			audio.removeDialog(DIALOG_PROGRESS);
			audio.pendingTrackInfoItem = null;
			audio.trackInfoTitle = item.getTitle();
			if (metadata != null)
			{
				audio.trackInfoArtist = metadata.getArtist();
				audio.trackInfoAlbum = metadata.getAlbum();
				audio.trackInfoYear = metadata.getYear();
			}
			else
			{
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.getDescription();
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.loadTask = null;
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * When an asset cannot be opened, shows the info dialog with the item's own title and
	 * description.
	 */
	static final class TrackInfoErrorRunnable implements Runnable
	{
		final Audio113342 audio;
		final AudioItem item;

		TrackInfoErrorRunnable(Audio113342 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public void run()
		{
			audio.removeDialog(DIALOG_PROGRESS);
			audio.pendingTrackInfoItem = null;
			audio.loadTask = null;
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.getDescription();
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Without an item there is no info: the progress dialog gives way to a toast.
	 */
	static final class NoTrackInfoRunnable implements Runnable
	{
		final Audio113342 audio;

		NoTrackInfoRunnable(Audio113342 audio)
		{
			this.audio = audio;
		}

		@Override
		public void run()
		{
			audio.removeDialog(DIALOG_PROGRESS);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Cancelling the progress dialog cancels the running info load and removes the dialog.
	 */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener
	{
		final Audio113342 audio;

		ProgressCancelListener(Audio113342 audio)
		{
			this.audio = audio;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			// With no task running, nothing is cleared and removeDialog is skipped.
			if (audio.loadTask != null)
			{
				audio.loadTask.cancel(true);
				audio.loadTask = null;
				audio.pendingTrackInfoItem = null;
				audio.removeDialog(DIALOG_PROGRESS);
			}
		}
	}

	/**
	 * Closing the info dialog by its button: it no longer counts as showing.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener
	{
		final Audio113342 audio;

		TrackInfoOkListener(Audio113342 audio)
		{
			this.audio = audio;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			audio.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the info dialog: it no longer counts as showing.
	 */
	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener
	{
		final Audio113342 audio;

		TrackInfoCancelListener(Audio113342 audio)
		{
			this.audio = audio;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			audio.showingTrackInfo = false;
		}
	}

	/**
	 * Restores the info dialog's saved scroll offset once it is laid out.
	 */
	static final class ScrollRestorer implements Runnable
	{
		final Audio113342 audio;
		final ScrollView scrollView;

		ScrollRestorer(Audio113342 audio, ScrollView scrollView)
		{
			this.audio = audio;
			this.scrollView = scrollView;
		}

		@Override
		public void run()
		{
			scrollView.scrollTo(0, audio.trackInfoScrollY);
		}
	}
}
