/*
 * Shows a fixed set of audio tracks as a list with player controls, and drives a separately
 * running playback service and a cache service through intents and bound-service calls. On create,
 * the playlist is either built directly from resource arrays or, when it can be expanded, loaded
 * or expanded by a playlist manager service whose results come back as broadcasts. onStart binds
 * the services and registers the receivers; onStop saves, unbinds and unregisters them. The
 * receivers and connection helpers call back into package-visible fields and static wrappers here,
 * so the playlist, audioService and view fields are shared state. Shuffle and repeat modes are
 * kept in shared preferences and pushed to both the local playlist and the service's copy.
 */
package com.mivoro.KicauTengkekButo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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

public class Audio113347 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Context menu group ids. onCreateContextMenu puts the row position in each item's id, and
	 * onContextItemSelected switches on the group to choose the action.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE_ID = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_ID = 2;
	private static final int CONTEXT_MENU_SET_ALARM_ID = 3;
	private static final int CONTEXT_MENU_SHARE_ID = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_ON_QUEUE_ID = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ONLY_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PROBE_TRACK_FILE_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_STOP_TRACK = 17;
	private static final int CHANGE_PROGRESS_FOR_TRACK = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Dialog ids for showDialog. The get-track-info dialog is a progress dialog; preparing it is
	 * what starts the metadata load.
	 */
	private static final int DIALOG_ABOUT_ID = 0;
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GET_TRACK_INFO_ID = 3;

	/**
	 * Sound types for setAsSound, passed on to the ringtone service as its type extra and named by
	 * getSoundTypeName.
	 */
	static final int TYPE_RINGTONE = 1;
	static final int TYPE_NOTIFICATION = 2;
	static final int TYPE_ALARM = 4;

	// One day.
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances; decides whether the action bar shows home-as-up for the list
	 * screen.
	 */
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

	private Audio113347$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background task that onStop cancels and clears.
	 */
	private CacheRefreshTask3 pendingTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, written to the saved state while the dialog is
	 * open and read back on recreate.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. applyMetadata fills them, onPrepareDialog displays
	 * them, and they are carried across recreation in the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog is loading. It is saved as a parcelable only while set,
	 * so a recreated activity can tell that a load was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, kept so that onDestroy can cancel it.
	 */
	LoadTask pendingLoader;
	/**
	 * Compared by isNewTrackInfo with a live stream's location to decide whether to fetch the
	 * stream's info again; kept across recreation in the saved state.
	 */
	volatile String lastHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager; it controls saving
	 * in onStop, reloading in onRestart and whether a refresh action exists.
	 */
	private boolean playlistExpandable;
	boolean needsRefresh;
	private boolean retainingConfig;
	/**
	 * List scroll state taken from the restored bundle and applied once in onResume.
	 */
	private Parcelable listState;
	/**
	 * Refresh menu item whose action view becomes a spinner; null until the options menu is built,
	 * or when the refresh item is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can show
	 * it then; kept in the saved state.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; set only for playlists that can be
	 * expanded.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the track info dialog is open; onPrepareDialog fills it only then, and scroll is
	 * saved only then.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to a list position to get the playlist index in clicks and context menus.
	 */
	private int listOffset;
	Playlist playlist;
	CacheRefreshTask3 playlistLoader;
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Copy of the title line text, kept so it survives recreation and can be compared with the
	 * no-track placeholder.
	 */
	String statusText;
	/**
	 * Bound playback service; null until bound, and cleared in onDestroy.
	 */
	AudioService audioService;
	private Audio113347$AudioServiceReceiver audioServiceReceiver;
	boolean serviceFlag;
	AudioCacheService audioCacheService;
	private Audio113347$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 means not yet resolved; onCreate looks the theme up once per instance.
	 */
	int themeId = -1;
	/**
	 * Player type read from preferences on each start.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * connected is true once the services are bound. bindRequested stops onStart from binding
	 * again while a bind is pending. onStop resets both after unbinding.
	 */
	boolean connected = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches for the context menu entries and the share action; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean pausedForCall = false;
	private final Handler uiHandler = new Handler();
	private int rotation = -1;
	/**
	 * The same connection objects must be passed to unbindService in onStop as were given to
	 * bindService.
	 */
	private ServiceConnection audioConnection = new SecondPlaybackServiceConnection(this);
	private ServiceConnection cacheConnection = new SecondCacheServiceConnection(this);
	/**
	 * Makes the elapsed time blink while paused; controlled by startBlinkingTime and
	 * stopBlinkingTime.
	 */
	ProgressIndicator updateHandler = new ProgressIndicator(new SecondBlinkRunnable(this));
	/**
	 * Posted one second ahead by updateSeekBar while the service is playing.
	 */
	Runnable seekUpdater = new SecondProgressUpdateRunnable(this);

	/**
	 * Formats a position or duration, in the units the service reports, for the time labels.
	 */
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Builds share text for an item: its title, then the album, artist and year in parentheses
	 * (each only if not empty), then the location for remote items. An untitled item gives just
	 * its location. Example: title Dawn, album A, no artist, year 1999 gives "Dawn (A, 1999)". The
	 * result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String itemDescription;

		if (item != null) {
			itemDescription = item.getTitle();
			// An untitled item gets no parenthesised suffix and no second copy of its location.
			if (itemDescription == null || itemDescription.length() <= 0) {
				itemDescription = item.getUri();
				if (itemDescription == null || itemDescription.length() <= 0) {
					itemDescription = "";
				} else {
					itemDescription = item.getUri();
				}
			} else {
				String podcast;
				String series;
				String year;
				boolean hasPodcast, hasSeries, hasYear;

				podcast = item.getAlbum();
				series = item.getArtist();
				year = item.getYear();

				hasPodcast = podcast != null && podcast.length() > 0;
				hasSeries = series != null && series.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasPodcast || hasSeries || hasYear) {
					itemDescription += " (";
					if (hasPodcast) {
						itemDescription += podcast;
						if (hasSeries) {
							itemDescription += ", " + series;
						}
						if (hasYear) {
							itemDescription += ", " + year;
						}
					} else if (hasSeries) {
						itemDescription += series;
						if (hasYear) {
							itemDescription += ", " + year;
						}
					} else if (hasYear) {
						itemDescription += year;
					}
					itemDescription += ")";
				}

				if (item.isRemote()) {
					if (itemDescription.length() > 0) {
						itemDescription += " ";
					}
					itemDescription += item.getUri();
				}
			}
		} else {
			itemDescription = "";
		}
		return getString(R.string.listening_to, itemDescription);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists and the index is valid.
	 * It then rejects live streams, and ringtones on devices without telephony; otherwise it hands
	 * the item, its folder and the type to SetRingtoneService. Each failure shows a long toast.
	 */
	private void setAsSound(int itemIndex, int ringtoneType) {
		AudioItem item;

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				item = null;
				// An out-of-range index leaves item null, which leads to the could-not-get-item
				// toast instead of an exception.
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhone()
							&& ringtoneType == TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent;

						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist file with maxAge as the age limit;
	 * onCreate passes 0 when track info is being shown or restored. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent;

		intent = new Intent(
				"com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.action.LOAD",
				null
				,
				this
				,
				Audio113347_PlaylistManager.class);
		intent.putExtra(
				"com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME",
						"Audio113347_playlist.json");
		intent.putExtra(
				"com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Binds the playlist to the list, creating the adapter the first time and swapping its
	 * playlist on later calls, then scrolls back to the saved position.
	 */
	private void refreshList(ListView listView) {

		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio113347));
			} else {
				PlaylistAdapter adapter;

				adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore the list position.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				// Reads the activity-private preferences written by savePositionState; missing
				// keys return to the top of the list.
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// needsRefresh makes the first refresh after a load start track 0 when the service is
			// idle or stopped on some other playlist; it is then cleared so later refreshes do not
			// restart playback.
			if (needsRefresh && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isIdle()
						|| (audioService.isStopped() && !playingPlaylist)) {
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Static wrappers like this one let the receivers and helper classes reach private members of
	 * the activity.
	 */
	static void refreshList(Audio113347 audio, ListView view) {
		audio.refreshList(view);
	}

	static void setTrackInfo(Audio113347 audio, AudioItem item, StreamMetadata metadata) {
		audio.applyMetadata(item, metadata);
	}

	/**
	 * Fills the track info fields from an item and optional stream metadata. Artist, album and
	 * year are always blanked, so the dialog hides those rows, and the description always comes
	 * from the item.
	 */
	private void applyMetadata(AudioItem track, StreamMetadata currentMetadata) {

		// No metadata, or the shared empty() value, leaves only the track title and clears the
		// stream status text.
		if (currentMetadata == null || currentMetadata == StreamMetadata.empty()) {
			trackInfoTitle = track.getTitle();
			trackInfoShoutcast = "";
		} else {
			String separator;

			separator = System.getProperty("line.separator");

			// A stream song title is added under the item title after a blank line.
			if (currentMetadata.getSongTitle().length() > 0) {
				trackInfoTitle = track.getTitle() + separator + separator
						+ currentMetadata.getSongTitle();
			} else {
				trackInfoTitle = track.getTitle();
			}

			// A non-zero status reads as online; the block then lists current and unique
			// listeners, peak, maximum and bitrate, one per line.
			trackInfoShoutcast = (currentMetadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
					+ separator
					+ getString(R.string.metadata_current_listeners,
							currentMetadata.getCurrentListeners(), currentMetadata.getUniqueListeners())
					+ separator
					+ getString(R.string.metadata_peak_listeners,
							currentMetadata.getPeakListeners())
					+ separator
					+ getString(R.string.metadata_max_listeners,
							currentMetadata.getMaxListeners())
					+ separator
					+ getString(R.string.metadata_bitrate,
							currentMetadata.getBitrate());

		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.getDescription();
	}

	/**
	 * Clears the pending load, then posts PlayItemRunnable so the dialog is updated on the main
	 * thread once the current callback has returned.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		pendingLoader = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new PlayItemRunnable(this, item, metadata));
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updatePlaylistModeIndicator(PlaylistMode newMode) {

		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (newMode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's copy, redraws the indicator, stores
	 * the mode and shows an optional toast.
	 */
	private void setPlaylistMode(PlaylistMode newMode, String toastMessage) {

		if (playlist != null) {
			playlist.setPlaylistMode(newMode);
			if (newMode == PlaylistMode.SHUFFLE) {
				// Ensure the playlist is truly shuffled.
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist;

		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(newMode);
			if (newMode == PlaylistMode.SHUFFLE) {
				// Reshuffle the service's playlist unless it already has
				// the same order as this one.
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}

		updatePlaylistModeIndicator(newMode);

		SharedPreferences settings;

		// The same preferences file and key that getPlaylistMode reads; the mode is stored as its
		// enum name for valueOf to parse back.
		settings = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity",
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode newMode) {

		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (newMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sends the repeat mode to the service directly and to the local playlist, redraws the
	 * indicator and stores the mode under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode newMode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		updateRepeatIndicator(newMode);

		SharedPreferences settings;

		settings = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity",
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The pause button is shown only when playing is true and the service plays this playlist; in
	 * every other case the play button is shown. Both buttons are looked up on first use and
	 * cached.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean visible;

		visible = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the location is not empty and the file the cache
	 * service maps it to exists on disk.
	 */
	static boolean isCached(Audio113347 audio, String location) {
		return audio.audioCacheService != null && location != null && location.length() > 0
				&& new File(audio.audioCacheService.getFilePath(location)).exists();
	}

	/**
	 * A null value is never new; any other text that differs from lastHtml, including when
	 * lastHtml is null, is new.
	 */
	private boolean isNewTrackInfo(String newHtml) {
		return (newHtml != null && !newHtml.equals(lastHtml));
	}

	/**
	 * Marks index as current. Then, only if the adapter has an item there and the service is
	 * bound, it gives the playlist to the service with autoplay off and starts the play action for
	 * that index. If not connected it binds again; otherwise it refreshes the seek bar.
	 */
	private void playTrack(int index) {
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		if (getListAdapter().getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null
					,
			        this,
					audioService.getClass());
			intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes the next updateSeekBar look it up again and
			// rewrite the title from the service.
			trackTitleView = null;
			if (!connected) {
				bindRequested = true;
				bindService(intent, audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	static void showTrackInfo(Audio113347 audio, AudioItem item, StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	static void attachPlaylist(Audio113347 audio, Playlist newPlaylist) {
		adjustPlaylistAndCurrentTrack(audio, newPlaylist);
	}

	/**
	 * When the service is bound and a new playlist is given, makes the service use it. If the
	 * service's playlist is not identical to the activity's, the new one is handed over only when
	 * isSamePlaylist matches, and its current index is moved to the item the service is playing.
	 * Player state is copied from the service whenever the service has a playlist.
	 */
	private static void adjustPlaylistAndCurrentTrack(Audio113347 activity,
			Playlist newPlaylist) {

		Playlist servicePlaylist;

		if (activity.audioService != null && newPlaylist != null) {
			servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.isIdentical(activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index;
					AudioItem item;

					// Try to carry the current track over to the new playlist.
					index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it points, in the new playlist, at the
					// item the service is playing; otherwise the item is looked up in the new playlist, first by
					// identity and then by location.
					if (index == -1
							|| !AudioItem.isSame(
									newPlaylist.getItem(index),
									activity.audioService.getCurrentItem())) {
						item = activity.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								// Fall back to matching by location.
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}

					// An index still -1 or out of range leaves the new playlist's current index
					// unchanged. Example: the service is at index 3 playing X, and X sits at 5 in
					// the new list; the check at 3 fails, indexOf finds 5, and 5 becomes current.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Follow the service's player state.
				newPlaylist.setPlayerState(activity.audioService.getState());
			}
			// Force the service to use the updated playlist.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.syncPlaylist();
		}
	}

	static void updatePlayButtons(Audio113347 audio, boolean playing) {
		audio.updatePlayButtons(playing);
	}

	/**
	 * Reuses a single Toast and updates its text, instead of creating one per message; empty
	 * messages are ignored.
	 */
	private void showToast(String message) {

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	static boolean isNewTrackInfo(Audio113347 audio, String newHtml) {
		return audio.isNewTrackInfo(newHtml);
	}

	/**
	 * Any value other than the three TYPE constants throws IllegalArgumentException, so callers
	 * must pass one of them.
	 */
	private String getSoundTypeName(int soundType) {

		String soundTypeName;

		switch (soundType) {
		case TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		case TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	private void setTotalTimeText(String newText) {

		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(newText);
		}
	}

	static int resetTrackInfoScroll(Audio113347 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	final void setCurrentTimeText(String newText) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(newText);
		}
	}

	static boolean isAutoPlayEnabled() {
		return false;
	}

	static AudioItem clearPendingItem(Audio113347 audio) {
		audio.pendingItem = null;
		return null;
	}

	/**
	 * Builds a named playlist with the current modes but no tracks set, puts it in the manager's
	 * static slot, and asks the manager to fill it from the four track resource arrays and save it
	 * to the playlist file. A spinner shows until the expansion result arrives. If building fails,
	 * it shows a toast and rebinds the current playlist.
	 */
	final void expandPlaylist() {
		Intent intent;
		Playlist newPlaylist;

		intent = new Intent(
				"com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.action.EXPAND",
				null
				,
				getApplicationContext()
				,
				Audio113347_PlaylistManager.class);

		newPlaylist = new PlaylistBuilder(this)
				.setName(
						"Audio113347/playlist_565727_495624_113347")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();

		if (newPlaylist != null) {

			// Set before startService, so the slot already holds this playlist when the manager
			// handles the intent.
			Audio113347_PlaylistManager
					.setCurrentPlaylist(newPlaylist);

			intent.putExtra(
					"com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID",
							R.array.Audio113347_track_files);
			intent.putExtra(
					"com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Audio113347_track_titles);
			intent.putExtra(
					"com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Audio113347_track_descriptions);
			intent.putExtra(
					"com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Audio113347_track_types);

			intent.putExtra(
					"com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME",
							"Audio113347_playlist.json");

			intent.putExtra(
					"com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showProgressAction();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Records the text in statusText even when no title view is found, so it can still be saved
	 * and restored.
	 */
	final void setTrackTitle(String newText) {

		statusText = newText;

		if (trackTitleView == null) 
        {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) 
        {
			trackTitleView.setText(newText);
		}
	}

	static LoadTask clearLoadTask(Audio113347 audio) {
		audio.pendingLoader = null;
		return null;
	}

	/**
	 * The stored preference wins, with OFF when the key is missing. The playlist, service and OFF
	 * fallbacks apply only if no preferences object is returned. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode;

		repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity",
				MODE_PRIVATE);
		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default for a missing key.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode;

		mode = null;
		SharedPreferences settings = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity",
				MODE_PRIVATE);
		if (settings != null) {
			mode = PlaylistMode.valueOf(settings.getString(
					"PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first visible row and its pixel offset, which refreshList restores, plus the
	 * playlist's player state and current index. These go to the activity-private preferences, not
	 * the file that holds the modes.
	 */
	private void savePositionState() {
		int firstPosition, firstTop;
		View listItem;
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		firstPosition = getListView().getFirstVisiblePosition();
		listItem = getListView().getChildAt(0);
		// With no rows laid out, the offset is 0.
		firstTop = (listItem == null ? 0 : listItem.getTop());
		settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPosition);
				editor.putInt("listTop", firstTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service and a local playlist both exist and isSamePlaylist matches the
	 * service's playlist; the controls use it to choose between commanding the service and moving
	 * the local list.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Does nothing until the elapsed-time view has been found; otherwise it stops the blinking and
	 * leaves the label visible.
	 */
	static void stopBlinkingTime(Audio113347 audio) {
		if (audio.updateHandler != null && audio.timeCurrentView != null) {
			audio.updateHandler.stop();
			audio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing telephony service counts as a phone; otherwise any phone type except none does.
	 */
	private boolean isPhone() {
		TelephonyManager telephony;

		telephony = (TelephonyManager) getSystemService(
                    Context.TELEPHONY_SERVICE);
		return (telephony == null) ? true : telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Prefers the service's now-playing text (but not the no-track placeholder), followed by a
	 * remote item's location. Without a prepared service it describes the local current item. If
	 * the text is still empty, it says the user is listening to the app.
	 */
	private Intent createShareIntent() {
		String subject = "";
		Intent shareIntent;

		if (audioService != null && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				subject = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (subject.length() > 0) {
					subject += " ";
				}
				subject += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			subject = describeItem(playlist.getCurrentItem());
		}
		if (subject.length() == 0) {
			subject = getString(R.string.listening_to,
					ThemeHelper.getAppName(this, themeId));
		}
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
		return shareIntent;
	}

	/**
	 * If the refresh item does not exist yet, the request is kept in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void showProgressAction() {

		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Looks up the seek bar if onStop cleared it, then zeroes the bar and the elapsed label.
	 */
	static void resetProgress(Audio113347 audio) {
		if (audio.seekBar == null) {
			audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}
		audio.setCurrentTimeText("0:00");
	}

	/**
	 * Also clears progressPending, so a menu built later does not show a stale spinner.
	 */
	final void hideProgressAction() {

		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	// Update the seek bar and the time labels.
	final void updateSeekBar() {
		int currentTime;
		int totalTime;

		// Looked up again on every call; onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Seeking is enabled only for the playlist the service is playing; otherwise the bar
			// is disabled and its values are left as they are.
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					currentTime = audioService.getPosition();
					// A position of -1 from the service is shown as 0:00; a duration of -1 is
					// handled the same way for the total label.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					// Schedules seekUpdater one second ahead only while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarListener5(this));
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Passes the playlist through the manager's static slot and asks the manager to write it to
	 * the playlist file; the manager answers with PLAYLIST_SAVED.
	 */
	final void savePlaylist() {

		Intent intent = new Intent(
				"com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.action.SAVE",
				null
				,
				this
				,
				Audio113347_PlaylistManager.class);
		intent.putExtra(
				"com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME",
						"Audio113347_playlist.json");
		Audio113347_PlaylistManager
				.setCurrentPlaylist(playlist);
		startService(intent);
	}

	static void startBlinkingTime(Audio113347 audio) {
		if (audio.updateHandler != null) {
			audio.updateHandler.start();
		}
	}

	/**
	 * Redraws both indicators from the stored preferences.
	 */
	static void updateModeIndicators(Audio113347 audio) {
		audio.updatePlaylistModeIndicator(audio.getPlaylistMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	static void playFirstTrack(Audio113347 audio) {
		audio.playTrack(0);
	}

	static boolean clearNeedsRefresh(Audio113347 audio) {
		audio.needsRefresh = false;
		return false;
	}

	static CacheRefreshTask3 clearPlaylistLoader(Audio113347 audio) {
		audio.playlistLoader = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {

		LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Routes taps on the controls. Play, pause and stop are sent to the service as intents.
	 * Previous and next go to the service only when it plays this playlist, and otherwise just
	 * move the local current index. The two indicator boxes cycle the shuffle and repeat modes.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
                    // Start the streaming service.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null
							,
							this, audioService.getClass());
					// Plays the playlist's current index, or index 0 when there is no playlist.
					intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause the playing service.
					Intent intent = new Intent(
							audioService.getPauseAction(), null
							,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Stop the playing service.
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on another list, only the local current index moves and the
				// list redraws; nothing starts playing.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter;

						adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							// Force the list view to update.
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceMode.MANUAL);

						BaseAdapter adapter;

						adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							// Force the list view to update.
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
				// shuffle off.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode;

				repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
			}
		}
	}


	/**
	 * The item id is the list position set in onCreateContextMenu, shifted by listOffset to a
	 * playlist index; the group id chooses the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int index;
		AudioItem selectedItem;

		handled = false;
		selectedItem = null;

		index = item.getItemId();
		// AdapterView.INVALID_POSITION is -1; such items go to the superclass.
		if (index != AdapterView.INVALID_POSITION) {
			index += listOffset;
			handled = true;

			switch (item.getGroupId()) {
			case CONTEXT_MENU_SET_RINGTONE_ID:
				if (ringtoneEnabled) {
					setAsSound(index, TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_SET_NOTIFICATION_ID:
				if (notificationEnabled) {
					setAsSound(index, TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_SET_ALARM_ID:
				if (alarmEnabled) {
					setAsSound(index, TYPE_ALARM);
				}
				break;

			case CONTEXT_MENU_SHARE_ID:
				Intent shareIntent;

				// Shares the chosen row's description, not what the service is playing.
				shareIntent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem sharedItem;

						sharedItem = playlist.getItem(index);
						if (sharedItem != null) {
							String listenStatus;

							listenStatus = describeItem(sharedItem);

							if (listenStatus.length() == 0) {
								listenStatus = getString(R.string.listening_to,
										ThemeHelper.getAppName(this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									listenStatus);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case CONTEXT_MENU_TRACK_INFO_ID:
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {

						// The dialog starts the task that gets the track info.
						pendingItem = selectedItem;
						showDialog(DIALOG_GET_TRACK_INFO_ID);
					}
				}
				break;

			case CONTEXT_MENU_DOWNLOAD_ON_QUEUE_ID:
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.getTrackType().isLiveStream()) {

						// Downloads through the bound cache service when there is one; otherwise
						// an intent starts the cache service with the location and an autoplay
						// flag. Live streams and items that cannot be downloaded are skipped.
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(),
									false, true);

						} else {
							Intent intent = new Intent(
									"com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD",
									null
									,
									getApplicationContext()
									,
									AudioCacheService.class);
							intent.putExtra(
									"com.mivoro.KicauTengkekButo.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra(
									"com.mivoro.KicauTengkekButo.extra.AUTOPLAY",
									true);
							startService(intent);

						}
					}
				}
				break;

			// Same as the queued download, but with autoplay off.
			case CONTEXT_MENU_DOWNLOAD_ONLY_ID:
				if (playlist != null) {
					selectedItem = playlist.getItem(index);

					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.getTrackType().isLiveStream()) {

						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(),
									false, false);

						} else {
							Intent intent = new Intent(
									"com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD",
									null
									,
									getApplicationContext()
									,
									AudioCacheService.class);
							intent.putExtra(
									"com.mivoro.KicauTengkekButo.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra(
									"com.mivoro.KicauTengkekButo.extra.AUTOPLAY",
									false);
							startService(intent);

						}
					}
				}
				break;

			case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
				if (playlist != null && audioCacheService != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;

			case CONTEXT_MENU_PLAY:
				playTrack(index);
				break;

			case CONTEXT_MENU_PROBE_TRACK_FILE_ID:
				playTrack(index);
				break;

			case CONTEXT_MENU_PAUSE_TRACK:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack;

					// Pause, stop and progress reset reach the service only for the row the
					// service is currently on, in this same playlist.
					isCurrentTrack = (playlist.isSamePlaylist(audioService
							.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isCurrentTrack) {
						// Pause the playing service.
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_STOP_TRACK:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack;

					isCurrentTrack = (playlist.isSamePlaylist(audioService
							.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isCurrentTrack) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Resets a track's saved progress to zero; for the current track the service also
			// seeks to 0. The list redraws only when something was changed.
			case CHANGE_PROGRESS_FOR_TRACK:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack;
					boolean changed;

					isCurrentTrack = (playlist.isSamePlaylist(audioService
							.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isCurrentTrack) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUriAt(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUriAt(index), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter;

						adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached copy through the bound cache service or, when it is not bound,
			// through a DELETE intent.
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.mivoro.KicauTengkekButo.AudioCache.action.DELETE",
									null
									,
									getApplicationContext()
									,
									AudioCacheService.class);
							intent.putExtra(
									"com.mivoro.KicauTengkekButo.extra.FROM_URI",
									selectedItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the controls and listeners, restores saved state, then either starts loading or
	 * building the playlist or, when the manager is already busy, only restores the refresh action
	 * and spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBar actionBar;
		boolean showTrackInfoOnXmlLoad;
		LinearLayout contentLayout;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		/* Inflate the view stub for the music controls */
		ViewStub musicControls  = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);

			// -1 is View.NO_ID, so the inflated layout keeps its own id.
			musicControls.setInflatedId(-1);

			/* Inflate the actual layout resource */
			View inflatedMusicControls = musicControls.inflate();

			if (inflatedMusicControls != null) {
				TextView textView = (TextView) inflatedMusicControls.findViewById(R.id.track_title);

				if (textView != null) {
					try {

						textView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						/* ignore invalid colour request */
					}
				}
			} else {

				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button;

		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		View view;

		view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}

		// The theme id is resolved once per instance.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "list"));
			ThemeHelper.applyTheme(this, actionBar,
					themeId);
		}

		ListView listView;
		View background;

		listView = getListView();

		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio113347_background_image);
		}

		background = findViewById(R.id.background_frosting);
		if (background != null) {
			// Semi-transparent grey frosting: alpha 0x7F over colour 0x333333.
			background.setBackgroundColor(0x7F333333);
		}

		boolean restoredTrackInfo = false;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // Track info counts as restored if its load was in progress or its dialog was open.
            restoredTrackInfo = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {

				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Reset on each create so this flag does not trigger refreshList's auto-play of track 0.
		needsRefresh = false;

		// When the manager is idle, a playlist that can be expanded is loaded from the saved file;
		// any other is built straight from the resource arrays.
		if (!Audio113347_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio113347_track_types,
					R.array.Audio113347_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Use the cached playlist unless track info is being shown.
				showTrackInfoOnXmlLoad = (!showingTrackInfo && !restoredTrackInfo);
				// The age limit is one day, or 0 when track info is open or restored.
				loadPlaylist(showTrackInfoOnXmlLoad ? MAX_PLAYLIST_AGE_MILLISECS
						: 0L);
			} else {
				playlist = new PlaylistBuilder(this)
						.setName("Audio113347/playlist_565727_495624_113347")
						.setTracks(
								this,
								R.array.Audio113347_track_files,
								R.array.Audio113347_track_titles,
								R.array.Audio113347_track_descriptions,
								R.array.Audio113347_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// On a fresh start the expandable flag is worked out again; after recreation the saved
			// value is kept. An expansion still running gets its spinner back.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio113347_track_types,
						R.array.Audio113347_track_files);
				this.refreshNeeded = playlistExpandable;
			}
			if (Audio113347_PlaylistManager.isExpanding(this)) {
				showProgressAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

		LifecycleHelper.onCreate(this, contentLayout);

		LifecycleHelper.register(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

	}

	/**
	 * Each entry is added with the row position as its id and the action as its group; the
	 * ringtone entry appears only on phones. An index outside the playlist gives an empty menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		AudioItem item;

		super.onCreateContextMenu(menu, view, menuInfo);

		info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist
                    .getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				// Track info is offered only when the row has an item.
				menu.add(CONTEXT_MENU_TRACK_INFO_ID, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhone()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE_ID, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_ID, info.position,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM_ID, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE_ID, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The track info view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState
	 * can reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_ABOUT_ID:
			dialog = AboutDialogBuilder.createAboutDialog(this);
			break;

		case DIALOG_TRACK_INFO_ID:

			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(
					this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new ActionClickFlagListener(this))
					.setOnCancelListener(new ActionCancelFlagListener(this))
					.create();
			break;

		case DIALOG_GET_TRACK_INFO_ID:
			ProgressDialog progressDialog;

			progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(
						R.string.getting_track_info));
			    progressDialog.setIndeterminate(true);
			    progressDialog.setOnCancelListener(new TaskCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share intent is built with the menu, so it describes the track at that moment. The
	 * refresh item is kept only when refreshNeeded, and a spinner requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;
		boolean result;
		MenuItem item;

		inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider;
				shareActionProvider = (ShareActionProvider) item
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}


		inflater.inflate(R.menu.default_options_menu, menu);
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);

		}

		result = super.onCreateOptionsMenu(menu);
		return result;
	}

	/**
	 * Cancels any running metadata task and drops the item, the service and the background image.
	 */
	@Override
	protected void onDestroy() {

		LifecycleHelper.onDestroy(this);

		super.onDestroy();
		AudioService service;

		service = audioService;

		if (pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		pendingItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Indexes that are negative after the offset are ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		int itemIndex = position + listOffset;
		if (itemIndex >= 0) {
			playTrack(itemIndex);
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * The shuffle items leave handled false, so they also pass on to ThemeHelper and then to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null
						,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// Saves the scroll position first, so the expanded list can return to it.
		case R.id.refresh:
			savePositionState();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service;
				service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (!handled) {
			handled = ThemeHelper.handleOptionsItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * Saves the list position and track state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);

		super.onPause();
		savePositionState();
		retainingConfig = false;
	}

	/**
	 * For the info dialog, each optional field's heading, divider and text are shown when the
	 * field is not empty and hidden otherwise. For the progress dialog it starts the load: live
	 * streams use CachedTrackLoader unless already fetched, assets use MetadataTask on an asset
	 * descriptor, and other items use FileInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading, artistLine;
					TextView artistTextView;

					artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					artistTextView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading, albumLine;
					TextView albumTextView;

					albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					albumTextView = (TextView) trackInfoView
							.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading, yearLine;
					TextView yearTextView;

					yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					yearTextView = (TextView) trackInfoView
							.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {

						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading, shoutcastLine;
					TextView shoutcastTextView;

					shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					shoutcastTextView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {

						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading, descriptionLine;
					TextView descriptionTextView;

					descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					descriptionTextView = (TextView) trackInfoView
							.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has been laid out.
								scrollView.post(new ScrollToPositionTask3(
										this, scrollView));
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}


			}
		} else if (id == DIALOG_GET_TRACK_INFO_ID) {
			AudioItem item = pendingItem;

			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// A live stream whose location matches lastHtml is shown with empty metadata
					// instead of being fetched again.
					if (isNewTrackInfo(item.getUri())) {
						SecondAudioItemCallback callback;
						CachedTrackLoader loader;

						pendingItem = item;
						callback = new SecondAudioItemCallback(this, item);
						loader = new CachedTrackLoader(callback);
						pendingLoader = loader;
						loader.execute(new String[] { item.getUri() });

					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}

				} else {
					SecondTrackInfoCallback callback;

					pendingItem = item;
					callback = new SecondTrackInfoCallback(this, item);

					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callback);
						pendingLoader = metadataTask;

                        try {
                            String path = item.getUri();
                            String folder = (playlist != null ? playlist.getFolder() : null);

                            // Asset paths are relative to the playlist folder when one is set.
                            if (folder != null && !("".equals(folder))) {
                                path = folder + "/" + path;
                            }

                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {

                            // If the asset cannot be opened, the load is dropped and
                            // TrackInfoUpdater is posted with just the item.
                            e.printStackTrace();
                            pendingLoader = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoUpdater(this, item));
                            }
                        }

					} else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        pendingLoader = fileInfoTask;
						fileInfoTask.execute(new String[] { item.getUri() });


					}
				}
			} else {

				// With no pending item, an error toast is posted instead of starting a load.
				if (uiHandler != null) {

					uiHandler.post(new TrackInfoErrorToast2(this));
				}

			}

		}
	}

	/**
	 * Each time the menu opens, ticks the submenu entries that match the stored shuffle and repeat
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		MenuItem item;
		SubMenu submenu;
		RepeatMode repeatMode;
		PlaylistMode playlistMode;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				playlistMode = getPlaylistMode();
				item = submenu
						.findItem(playlistMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				int resourceId;

				repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					resourceId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resourceId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resourceId = R.id.repeat_mode_all;
					break;
				default:
					resourceId = R.id.repeat_mode_off;
					break;
				}

				item = submenu.findItem(resourceId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}


		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * For playlists that can be expanded, repeats the step the manager last recorded: EXPANDED
	 * expands again, and SAVED reloads the file with the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			PlaylistStatus playlistStatus;

			LifecycleHelper.onRestart();

			playlistStatus = Audio113347_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload the saved playlist.
				loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Applies the list state taken from the bundle once, then clears it.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys written here are read back in onCreate and onRestoreInstanceState. pendingItem is
	 * stored only when set, so a null on restore means no load was under way.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services unless a bind is pending, registers each of the three
	 * receivers that is missing, then refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);

		streamType = PodcastPreferences.getPlayerType(this);

		// Both services are bound under this one guard.
		if (!connected && !bindRequested) {

			bindRequested = true;
			Intent intent;

			intent = new Intent("com.mivoro.KicauTengkekButo.audio.action.START"
					, null,
					this, AudioService.class);
			intent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE",
					0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED");
			filter.addAction("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivoro.KicauTengkekButo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio113347$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}

		}


		if (setRingtoneReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter(
					"com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio113347$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}


		if (playlistManagerReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter(
					"com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivoro.KicauTengkekButo.Audio113347.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio113347$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}


		updateSeekBar();

	}

	/**
	 * Saves a playlist that can be expanded unless the manager is already saving or expanding,
	 * cancels pendingTask, unbinds only when connected, and unregisters each receiver, nulling it
	 * so onStart creates a new one.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable && !Audio113347_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		if (connected) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			connected = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {

			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}


		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View caches are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideProgressAction();

		LifecycleHelper.onStop(this);

	}

	@Override
    protected void onUserLeaveHint() {

            AudioService player = audioService;
    }
}
