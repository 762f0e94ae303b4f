/*
 * Shows a fixed audio playlist in a list screen with transport controls, and binds to the playback
 * and cache services while visible. The playlist is either built directly from resource arrays or,
 * when expandable, loaded or expanded by a playlist manager service. The manager's broadcasts are
 * handled by receiver classes that write back into this activity's package-private fields. onStart
 * binds the services and registers the receivers, and onStop saves the playlist and undoes both.
 * User actions become intents to the audio, cache and ringtone services. Shuffle and repeat
 * choices live in shared preferences and are read back whenever needed.
 */
package com.mivoro.KicauTengkekButo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio113348 extends SherlockListActivity implements
	android.view.View.OnClickListener {

	/**
	 * The file name is passed to the playlist manager with every load, save and expand request, so
	 * all three work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio113348_playlist.json";

	private static boolean restoreEnabled = true;

	/**
	 * Decides whether the Action Bar "home" button shows the "up" indicator.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * Created and registered in onStart, then unregistered and nulled in onStop; the null check in
	 * onStart prevents a second registration.
	 */
	private Audio113348$PlaylistManagerReceiver playlistManagerReceiver;

	private CacheRefreshWorker trackInfoLoader;

	private View trackInfoView;
	/**
	 * These fields feed the track info dialog (id 2). setTrackInfo fills them, onSaveInstanceState
	 * writes them, and onCreate reads them back, so the dialog can be rebuilt after a
	 * configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose details dialog 3 is loading. It is set from the context menu before
	 * showDialog(3) and cleared by postTrackInfo or by a failed asset open. It is saved across
	 * restarts so onCreate can tell that a lookup was in progress.
	 */
	AudioItem pendingItem;

	/**
	 * The background lookup started for pendingItem in onPrepareDialog; onDestroy cancels it.
	 */
	LoadTask trackLoadTask;

	/**
	 * differsFromLastError compares a live stream's URI against this value to skip a lookup.
	 * Because the field is volatile, a write from another thread is visible to the UI thread.
	 */
	volatile String lastErrorHtml;

	/**
	 * Indicates whether the audio list is capable of being
	 * expanded.
	 */
	private boolean playlistExpandable;

	/**
	 * When this is true and the service is idle, or is stopped on another playlist, refreshList
	 * starts track 0 and then clears the flag. onCreate always resets it to false.
	 */
	boolean needsInitialScroll;

	private boolean configChanging;

	/**
	 * The list scroll state is captured in onRestoreInstanceState, applied once in onResume, and
	 * then cleared.
	 */
	private Parcelable listState;

	/**
	 * This is null until the menu is built, or when the refresh action was removed. In either case
	 * showRefreshProgress only records the request in progressPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu applies
	 * it, and it is saved across restarts.
	 */
	private boolean progressPending;

	/**
	 * Indicates that the activity is displaying a refresh
	 * Action Bar item.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 is showing. onPrepareDialog fills the dialog only when this is set, and
	 * onCreate passes a max age of 0 to loadPlaylist while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Offset added to a list position to get the playlist position.
	 */
	private int listOffset;

	/**
	 * The activity's playlist. The playlist manager receiver replaces it after a load or expand,
	 * and playTrack and the play button hand it to the service.
	 */
	Playlist playlist;

	CacheRefreshWorker cacheTask;

	/**
	 * updateSeekBar looks this up again on every call, and onStop nulls it; the receivers check it
	 * for null before use.
	 */
	SeekBar seekBar;

	/**
	 * setTimeCurrent looks this up lazily; stopProgressIndicator does nothing until the lookup has
	 * happened.
	 */
	TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * The view that currently displays the track title or status.
	 */
	private TextView trackTitleView;

	/**
	 * onDestroy releases its drawables and nulls the field.
	 */
	private ImageView backgroundImage;
	/**
	 * updatePlayPauseButtons keeps only one of these visible at a time.
	 */
	private ImageButton playButton, pauseButton;

	/**
	 * The text shown in the track title area.
	 */
	String statusText;

	/**
	 * The audio service handles sound playback for the app.
	 * Whenever the app is in the foreground, it binds to the
	 * service in order to control the service.
	 */
	AudioService audioService;

	/**
	 * Receiver that handles messages sent by the AudioService
	 * to report on the status of the audio player.
	 */
	private Audio113348$AudioServiceReceiver audioServiceReceiver;

	boolean initialized;

	/**
	 * The bound cache service, or null. When it is null, download and delete fall back to
	 * startService intents, and cancel and progress reset are skipped.
	 */
	AudioCacheService audioCacheService;

	private Audio113348$SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Resource ID of current theme; -1 until it has been looked up.
	 */
	int themeId = -1;

	/**
	 * Refreshed from the podcast preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * showToast reuses this single toast, so repeated messages update one toast instead of
	 * creating new ones.
	 */
	private Toast statusToast = null;

	/**
	 * Indicates whether AudioService is bound to this activity.
	 */
	boolean serviceBound = false;

	/**
	 * Indicates whether we have requested a binding to
	 * AudioService, but the service has not yet connected.
	 */
	private boolean bindingRequested = false;

	/**
	 * Indicates that the user can set this audio as the
	 * phone's ringtone.
	 */
	private boolean ringtoneEnabled = true;

	/**
	 * Indicates that the user can set this audio as the
	 * phone's notification sound.
	 */
	private boolean notificationEnabled = true;

	/**
	 * Indicates that the user can set this audio as the
	 * phone's alarm sound.
	 */
	private boolean alarmEnabled = true;

	/**
	 * Indicates that the user can share a particular selection
	 * from the audio list.
	 */
	private boolean shareEnabled = true;

	/**
	 * Indicates that the user can share the audio using the
	 * ActionBar Share button.
	 */
	private boolean shareActionEnabled = true;

	boolean playbackStopped = false;

	/**
	 * The handler is created in the activity's constructor on the main thread, so runnables posted
	 * here with track info results run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Rotation of the display when the activity was created;
	 * -1 before it's initialized.
	 */
	private int displayRotation = -1;

	/**
	 * Both connections are bound together in onStart and unbound together in onStop.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection4(this);

	private ServiceConnection cacheServiceConnection = new CacheServiceConnection6(this);

	/**
	 * The receiver starts this indicator while playback is paused and stops it in the other
	 * states.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new VisibilityToggleTask2(this));

	/**
	 * Runnable that updates the elapsed time display.
	 */
	Runnable progressUpdater = new ProgressUpdateTask2(this);

	// The auto play setting that the service connections hand to AudioService: off.
	static boolean isAutoPlayEnabled() {
		return false;
	}

	/**
	 * Builds a message describing a desired track based on titles
	 * and other metadata in the audio item.
	 * @return Message describing the specified item.
	 */
	private String buildTrackLabel(AudioItem track) {
		String trackName = "";
		
		if (track != null) {
			trackName = track.getTitle();
			if (trackName != null
					&& trackName.length() > 0) {
				String album = track.getAlbum();
				String artist = track.getArtist();
				String date = track.getYear();
				
				boolean hasAlbum = album != null
						&& album.length() > 0;
				boolean hasArtist = artist != null
						&& artist.length() > 0;
				boolean hasDate = date != null
						&& date.length() > 0;
				
				// Example: title "Song", album "A", no artist and year "1999" give "Song (A,
				// 1999)". With only artist "B" set, the result is "Song (B)".
				if (hasAlbum
						|| hasArtist
						|| hasDate) {
					trackName = trackName + " (";
					if (hasAlbum) {
						trackName = trackName + album;
						if (hasArtist) {
							trackName = trackName + ", " + artist;
						}
						if (hasDate) {
							trackName = trackName + ", " + date;
						}
					} else if (hasArtist) {
						trackName = trackName + artist;
						if (hasDate) {
							trackName = trackName + ", " + date;
						}

					} else if (hasDate) {
						trackName = trackName + date;
					}
					trackName = trackName + ")";
				}

				// Remote tracks also get their URI appended after a space, for example "Song (A) "
				// followed by the URI.
				if (track.isRemote()) {
					if (trackName.length() > 0) {
						trackName = trackName + " ";
					}
					trackName = trackName + track.getUri();
				}
			} else {
				// The track name is not specified, so use the file URL.
				String trackFile = track.getUri();
				if (trackFile != null
						&& trackFile.length() > 0) {
					trackName = track.getUri();
				} else {
					trackName = "";
				}
			}
		}
		// The name, which may be empty, is formatted into the listening_to resource string.
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Asks the SetRingtoneService to use the track at the given
	 * playlist position as ringtone, notification or alarm sound.
	 */
	private void setAsSound(int index, int soundType) {
		// Setting a sound requires mounted external storage; otherwise the user only sees a toast
		// that names the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				// An out-of-range index becomes null and ends in the could-not-get-item toast
				// rather than an exception.
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					// Live streams are refused, and a ringtone additionally requires the device to
					// have telephony.
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder and the
						// RingtoneManager type; its results come back as broadcasts that
						// SetRingtoneReceiver listens for.
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						serviceIntent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager TYPE_ constant to a display string; any other value throws
	 * IllegalArgumentException, and setAsSound passes only the three handled types.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}
	
	/**
	 * OnContextItemSelected event handler. Android
	 * calls this method after the user selects a context
	 * menu item.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean retval = true;
		// Each menu item uses the list position as its item id and the action as its group id, as
		// set up in onCreateContextMenu.
		int index = item.getItemId();
		if (index == -1) {
			retval = super.onContextItemSelected(item);
		} else {
			// Convert list position to playlist position.
			index += listOffset;
			
			// Groups 1 to 4 match the items added in onCreateContextMenu, and 6 opens the details
			// dialog. Groups 11 to 19 are cache and transport actions, and any other group goes to
			// the superclass.
			switch(item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			// A plain-text share is built from the item's label. startActivity runs only when an
			// intent was built, so a missing playlist or item ends with a toast.
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						
						if (trackItem != null) {
							String body = buildTrackLabel(trackItem);
							
							// If we don't have anything to say about the message, then say
							// something that's interesting.
							if (body.length() == 0) {
								body = getString(R.string.listening_to,
										ThemeHelper.getAppName(Audio113348.this, themeId));
							}

							sendIntent = new Intent(android.content.Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// pendingItem has to be set before showDialog(3), because onPrepareDialog
						// reads it to start the lookup.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable items that are not live streams qualify. Case 11 requests
					// autoplay and case 12 below does the same without it.
					if (audioItem != null
						&& audioItem.isDownloadable()
						&& ! audioItem.getTrackType().isLiveStream()) {
						// A bound cache service is called directly. Otherwise an explicit DOWNLOAD
						// intent starts the service with the URI and an AUTOPLAY extra.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent serviceIntent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", audioItem.getUri());
							serviceIntent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null
						&& audioItem.isDownloadable()
						&& ! audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent serviceIntent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", audioItem.getUri());
							serviceIntent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service; there is no intent fallback
				// here.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			case 16:
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track. syncPlaylist and disabling autoplay come before the
				// service intent.
				if (audioService != null && playlist != null
						&& (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// Restarting the current track seeks the player to 0 and zeroes its cached
					// progress. For any other track only the cached progress is zeroed, which
					// needs the cache service. The list is redrawn only if something was reset.
					boolean resetTrackPosition = false;
					/*
					 * If the user restarts the current track, go to the
					 * beginning of the track.
					 */
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUriAt(index), 0);
						}
						resetTrackPosition = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUriAt(index), 0);
						resetTrackPosition = true;
					}
					if (resetTrackPosition) {
						// Update the display.
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete uses the bound cache service, or else a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent serviceIntent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", audioItem.getUri());
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		return retval;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
		// The music controls layout is inflated into the stub. Passing NO_ID to setInflatedId lets
		// the inflated view keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// ColorParser may throw IllegalArgumentException, in which case the title
						// keeps its layout colour.
						titleView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Do nothing
					}
				}
			}
		}
		// Buttons are looked up only if still null, and the activity is the click listener for
		// every control; onClick dispatches on the view id.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffleBox != null) {
			indicatorShuffleBox.setOnClickListener(this);
		}
		View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeatBox != null) {
			indicatorRepeatBox.setOnClickListener(this);
		}

		/*
		 * Pull the current theme from preferences so we can
		 * change the Action Bar to match.
		 */
		if (themeId == -1) {
			// The theme id is looked up only once; later code reuses the cached value.
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar,
					false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage,
					getResources(),
					R.drawable.audio113348_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}
		// gettingState records that a details lookup was in progress when the state was saved; it
		// makes the playlist load below use a max age of 0.
		boolean gettingState = false;
		if (savedInstanceState != null) {
			// The values are restored under the same keys that onSaveInstanceState writes.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingState = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restoring through setTrackTitle puts the text back on screen as well as into
				// statusText.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsInitialScroll = false;
		
		// If the manager is already loading or expanding, its pending broadcast will supply the
		// playlist, so no new request is made here; only the refresh flags and spinner are set up.
		if (! Audio113348_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist arrives later from the manager service. Otherwise the
			// playlist is built here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio113348_track_types,
					R.array.Audio113348_track_files);
			if (playlistExpandable) {
				// The max age is 1000*60*60*24 = 86,400,000 ms, which is one day. 0 is passed
				// instead while track info is showing or being fetched.
				needRefreshAction = true;
				/*
				 * Only accept a recently saved playlist if we're not
				 * showing or looking up track info.
				 */
				loadPlaylist(! showingTrackInfo && ! gettingState ? 1000 * 60 * 60 * 24 : 0);
			} else {
				playlist = new PlaylistBuilder(this)
					.setName("Audio113348/playlist_565727_495624_113348")
					.setTracks(this,
						R.array.Audio113348_track_files,
						R.array.Audio113348_track_titles,
						R.array.Audio113348_track_descriptions,
						R.array.Audio113348_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(this.getClass().getName())
					.build();
				refreshList(listView);
			}
		} else {
			// Only a fresh start recomputes these flags; a restart keeps the values read from the
			// saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio113348_track_types,
						R.array.Audio113348_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows the spinner, which is deferred through
			// progressPending until the menu exists.
			if (Audio113348_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this,
				(LinearLayout)findViewById(R.id.contentLayout));

		LifecycleHelper.register(this);
		/*
		 * Grab the current display rotation so we can spot
		 * configuration changes.
		 */
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because list views supply AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo contextInfo =
				(AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// Items carry the raw list position as their id, and onContextItemSelected adds listOffset
		// to it again.
		int index = contextInfo.position + listOffset;
		if (playlist != null
				&& playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				// The details entry (group 6) is offered only when the item exists. The sound and
				// share entries depend on the enable flags, and the ringtone entry also on
				// telephony.
				menu.add(6,
						contextInfo.position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled
					&& hasTelephony()) {
				menu.add(1,
						contextInfo.position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2,
						contextInfo.position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3,
						contextInfo.position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4,
						contextInfo.position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Dialog ids: 0 is the about dialog, 2 is track info, and 3 is the progress dialog shown
		// while info loads.
		switch (id) {
		case 0:
			dialog = AboutDialogBuilder.createAboutDialog(this);
			break;
		case 2:
			// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
			// child views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
				null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogClickFlagListener(this))
			.setOnCancelListener(new DialogCancelFlagListener(this))
			.create();
			break;
		case 3:
			ProgressDialog loadTrackDialog = new ProgressDialog(this);
			dialog = loadTrackDialog;
            loadTrackDialog.setMessage(getString(R.string.getting_track_info));
            loadTrackDialog.setIndeterminate(true);
            loadTrackDialog.setOnCancelListener(new TaskCancelDialogListener(this));
            break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * This is called to do the initial creation of the menu.
	 * We just inflate the menu from XML resources.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share provider gets its intent only once, when the menu is built, so it describes
		// the track that was current at that moment.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider =
						(ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			// Remove the Share item, since we don't support Share actions.
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshMenuItem is captured only when the refresh action is wanted, and a pending
		// spinner request is applied now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				/*
				 * A refresh was requested before the action item
				 * existed, so show the progress now.
				 */
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;

		// Any running track lookup is cancelled, and the references to the service and pending
		// item are dropped.
		if (trackLoadTask != null) {
			trackLoadTask.cancel(true);
			trackLoadTask = null;
		}
		pendingItem = null;
		audioService = null;

		// Release the background image resources.
		if (backgroundImage != null) {
			// Clearing the drawables lets the background bitmap be collected after the activity is
			// gone.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * onListItemClick event handler. Android calls
	 * this method after the user hits a list item.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// listOffset maps list positions to playlist positions, and negative results are ignored.
		int playlistPosition = position + listOffset;
		if (playlistPosition >= 0) {
			playTrack(playlistPosition);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * This is called when the user presses a button
	 * in the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// The shuffle items don't set handled, so they also reach ThemeHelper and the superclass.
		// The repeat items count as handled only when a playlist exists.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding so that refreshList can restore it
			// when the new playlist arrives.
			saveListPosition();

			expandPlaylist();

			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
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
		// This item always ends with the no-current-track toast.
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		
		// Items not handled here go to ThemeHelper first, then to the superclass.
		return handled
				|| ThemeHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// The list position is saved on every pause so that refreshList can restore it.
		saveListPosition();

		configChanging = false;
	}

	/**
	 * Prepare the dialog box before it's displayed. This gets called every time the
	 * dialog gets displayed, so make sure it's all set up and ready.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 2:
			// This runs on every show. The title falls back to track_has_no_title. For each
			// optional field, the heading, line and text are hidden when the value is null or
			// empty, and shown otherwise.
			if (showingTrackInfo
					&& trackInfoView != null) {
				TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleText != null) {
					if (trackInfoTitle == null
						|| trackInfoTitle.length() <= 0) {
						trackInfoTitleText.setText(getString(R.string.track_has_no_title));
					} else {
						trackInfoTitleText.setText(trackInfoTitle);
					}
				}

				View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null
					|| trackInfoArtist.length() <= 0) {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.GONE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.GONE);
					}
					if (trackInfoArtistText != null) {
						trackInfoArtistText.setVisibility(View.GONE);
					}
				} else {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistText != null) {
						trackInfoArtistText.setText(trackInfoArtist);
						trackInfoArtistText.setVisibility(View.VISIBLE);
					}
				}

				View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null
					|| trackInfoAlbum.length() <= 0) {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.GONE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.GONE);
					}
					if (trackInfoAlbumText != null) {
						trackInfoAlbumText.setVisibility(View.GONE);
					}
				} else {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumText != null) {
						trackInfoAlbumText.setText(trackInfoAlbum);
						trackInfoAlbumText.setVisibility(View.VISIBLE);
					}
				}

				View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null
					|| trackInfoYear.length() <= 0) {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.GONE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.GONE);
					}
					if (trackInfoYearText != null) {
						trackInfoYearText.setVisibility(View.GONE);
					}
				} else {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearText != null) {
						trackInfoYearText.setText(trackInfoYear);
						trackInfoYearText.setVisibility(View.VISIBLE);
					}
				}

				View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null
					|| trackInfoShoutcast.length() <= 0) {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastText != null) {
						trackInfoShoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastText != null) {
						trackInfoShoutcastText.setText(trackInfoShoutcast);
						trackInfoShoutcastText.setVisibility(View.VISIBLE);
					}
				}

				View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null
					|| trackInfoDescription.length() <= 0) {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionText != null) {
						trackInfoDescriptionText.setVisibility(View.GONE);
					}
				} else {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionText != null) {
						trackInfoDescriptionText.setText(trackInfoDescription);
						trackInfoDescriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted to the scroll view, so it runs on a later pass
							// of the UI queue rather than during dialog preparation.
							scrollView.post(new ScrollToOffsetTask(this, scrollView));
						}
					}
				}
			}
			break;
		case 3:
			// Dialog 3 starts the lookup for pendingItem; with no item, an error notifier is
			// posted instead.
			AudioItem audioItem = pendingItem;
			
			if (audioItem != null) {
				if (audioItem.getTrackType().isLiveStream()) {
					// For a live stream, metadata is fetched unless the URI matches lastErrorHtml;
					// in that case empty metadata is posted straight away.
					if (differsFromLastError(audioItem.getUri())) {
						pendingItem = audioItem;
						TrackErrorCallback callback = new TrackErrorCallback(this, audioItem);
						CachedTrackLoader task = new CachedTrackLoader(callback);
						trackLoadTask = task;
						task.execute(audioItem.getUri());
					} else {
						// Don't get track info again, since it already failed.
						postTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					pendingItem = audioItem;
					TrackInfoCallback5 callback = new TrackInfoCallback5(this, audioItem);
					// Assets are opened under the playlist folder when the folder is non-empty.
					// For example, folder "audio" and file "a.mp3" open "audio/a.mp3", and an
					// empty folder opens "a.mp3".
					if (audioItem.isAsset()) {
						/*
						 * Extract the track metadata from the asset file
						 * in the background.
						 */
						MetadataTask task = new MetadataTask(callback);
						trackLoadTask = task;
						try {
							String filePath = audioItem.getUri();
							String assetFolder = (playlist != null) ? playlist.getFolder() : null;
							String assetResource = assetFolder != null
									&& ! "".equals(assetFolder)?
									assetFolder + "/" + filePath
									: filePath;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetResource) });
						} catch (IOException e) {
							e.printStackTrace();
							trackLoadTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoDisplayer(this, audioItem));
							}
						}
					} else {
						/*
						 * Extract the track metadata in the background.
						 */
						FileInfoTask task = new FileInfoTask(callback);
						trackLoadTask = task;
						task.execute(audioItem.getUri());
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorNotifier(this));
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Refresh the top-level menu states.
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				// The submenu item matching the stored shuffle mode is checked. Any mode other
				// than SEQUENTIAL maps to shuffle_mode_on.
				subMenuItem = subMenu.findItem(
						getShuffleMode() == PlaylistMode.SEQUENTIAL?
								R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// The default covers the case where the switch below matches no value.
				int repeatModeId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				}
				subMenuItem = subMenu.findItem(repeatModeId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. An EXPANDED status asks for a new
		// expansion, and a SAVED status reloads the file with a max age of 86,400,000 ms (one
		// day).
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Audio113348_PlaylistManager.readStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload the playlist whenever the user reactivates the app.
				loadPlaylist(1000 /* millisec */ * 60 /* sec */ * 60 /* min */ * 24 /* hrs */);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			// Only restore the list state once.
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Preserve the list view position and state.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		/*
		 * Save the item whose track info is being looked up, if any.
		 */
		AudioItem audioItem = pendingItem;
		if (audioItem != null) {
			outState.putParcelable("GettingTrackInfo", audioItem);
		}
		// These keys must match the ones read in onCreate; both sides use the same literal
		// strings.
		outState.putString("LastBad7Html", lastErrorHtml);

		/*
		 * Save the current state of the track info dialog, if
		 * it happens to be displaying when the configuration
		 * changes.
		 */
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo
				&& trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live view only while the dialog is showing.
				// Otherwise the key is left out and onCreate falls back to 0.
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Save the activity's status text so we restore it when it restarts.
		outState.putString("StatusText", statusText);
	}
	
	/**
     * onStart() handler. Binds to the Audio Service and
     * registers the broadcast receivers.
     */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);

		// bindingRequested prevents a second bind while the first connection is still pending.
		// Both services are bound here and unbound together in onStop.
		if (! serviceBound
			&& ! bindingRequested) {
			bindingRequested = true;
			Intent serviceIntent = new Intent("com.mivoro.KicauTengkekButo.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		/*
		 * Register our broadcast listeners to handle state changes from the
		 * audio service.
		 */
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new Audio113348$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			setRingtoneReceiver = new Audio113348$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio113348$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// This runs even if the service hasn't connected yet; in that case updateSeekBar just
		// disables the bar.
		updateSeekBar();
	}
	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable
				&& ! Audio113348_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		// Both services are unbound and both flags cleared, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			bindingRequested = false;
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

		// The view references are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;

	}

	/**
	 * Saves the current list position and playlist state
	 * in the activity's preferences.
	 */
	private void saveListPosition() {
		ListView lview = getListView();
		// Saves the first visible row and its pixel offset; for example, row 5 scrolled 12 px up
		// gives listIndex 5 and listTop -12. refreshList restores them with setSelectionFromTop.
		int index = lview.getFirstVisiblePosition();
		View v = lview.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences listPreferences = getPreferences(Context.MODE_PRIVATE);
		if (listPreferences != null) {
			SharedPreferences.Editor editor = listPreferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// The player state and current track are stored next to the scroll position in
					// the activity's private preferences.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Indicates whether the audio service is using this
	 * activity's playlist.
	 * 
	 * @return true if AudioService is playing or is wanting to
	 * play this playlist.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean retval = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());

		return retval;
	}
	
	/**
	 * Indicates whether the device has a phone, so that
	 * setting a ringtone makes sense.
	 * @return true if there is no telephony information or the
	 * phone type is not "none".
	 */
	private boolean hasTelephony() {
		TelephonyManager tmgr = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		
		boolean retval = tmgr == null
				|| tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return retval;
	}

	/**
	 * Builds the Share Intent, using the currently playing
	 * track or the playlist's current track.
	 */
	private Intent buildShareIntent() {
		Intent sendIntent = null;
		String body = "";
		
		// A prepared service supplies the now-playing text, which is skipped when it equals
		// no_track, plus the URI for remote items. Without one, the playlist's current item is
		// labelled through buildTrackLabel.
		if (audioService != null
				&& audioService.isPrepared()) {
			String audioName = audioService.getNowPlayingText();
			if (audioName != null
					&& audioName.length() > 0
					&& ! audioName.equals(getString(R.string.no_track))) {
				body = getString(R.string.listening_to, audioName);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null
					&& audioItem.isRemote()) {
				if (body.length() > 0) {
					body = body + " ";
				}
				body = body + audioItem.getUri();
			}
		} else {
			if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				body = buildTrackLabel(playlist.getCurrentItem());
			}
		}
		
		if (body.length() == 0) {
			/*
			 * If we don't have anything to say about the message,
			 * then say something that's interesting.
			 */
			body = getString(R.string.listening_to,
					ThemeHelper.getAppName(this, themeId));
		}

		sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		return sendIntent;
	}

	/**
	 * Displays the indeterminate progress indicator
	 * in the refresh item of the ActionBar, or remembers
	 * to do so once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			// The progress layout takes the place of the refresh icon; hideRefreshProgress sets
			// the action view back to null.
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Removes any action-bar progress that may be there.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Updates the seek bar from the current playback position of the
	 * AudioService.
	 */
	final void updateSeekBar() {
		// The seek bar is looked up on every call, so the method still works after onStop has
		// nulled the field.
		seekBar = ((SeekBar)findViewById(R.id.seekbar));
		
		if (seekBar != null) {
			// The bar is disabled unless the service is bound and is playing this playlist.
			if (audioService == null
				|| ! isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					// A value of -1 from getPosition or getDuration means unknown and is shown as
					// 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					
					int trackDuration = audioService.getDuration();
					if (trackDuration != -1) {
						setTimeTotal(TimeFormatter.format(trackDuration));
					} else {
						setTimeTotal("0:00");
					}
					// While playing, progressUpdater runs one second later to advance the display.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is attached again on every call, and SeekBarListener6 receives this
				// activity.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener6(this));				// Update play/pause button states.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Resets the seek bar and the elapsed time display.
	 */
	final void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Stops the progress indicator and shows the elapsed time.
	 */
	final void stopProgressIndicator() {
		// This needs timeCurrentView; until setTimeCurrent has looked it up, nothing is stopped.
		if (progressIndicator != null && timeCurrentView != null) {
			progressIndicator.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	final void startProgressIndicator() {
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist; it
	 * sends a broadcast when it's done.
	 */
	final void expandPlaylist() {
		Intent serverIntent = new Intent(
				"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio113348_PlaylistManager.class);
		// A playlist with the current modes, but no tracks set, is registered with the manager
		// before the request is sent. The intent carries the resource array ids and asks for a
		// save after expanding.
		Playlist expandedPlaylist = new PlaylistBuilder(this)
				.setName("Audio113348/playlist_565727_495624_113348")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		// If the builder returns null, the user gets a toast and the existing playlist is redrawn.
		if (expandedPlaylist != null) {
			Audio113348_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			serverIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio113348_track_files);
			serverIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio113348_track_titles);
			serverIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio113348_track_descriptions);
			serverIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio113348_track_types);
			serverIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			serverIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serverIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * Asks the playlist manager to save the playlist.
	 */
	final void savePlaylist() {
		Intent serverIntent = new Intent(
				"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.action.SAVE",
				null,
				this,
				Audio113348_PlaylistManager.class);
		serverIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The playlist is passed through the manager's static setter rather than in the intent,
		// and it is set before startService.
		Audio113348_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serverIntent);
	}
	
	/**
	 * Asynchronously requests that the playlist manager
	 * load the saved playlist, sending out a broadcast
	 * when it's done.
	 */
	private void loadPlaylist(long maxAgeMillisec) {
		Intent serverIntent = new Intent(
				"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.action.LOAD",
				null,
				this,
				Audio113348_PlaylistManager.class);
		serverIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// maxAgeMillisec is passed on unchanged; the callers use either one day or 0.
		serverIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
		startService(serverIntent);
	}
	
	/**
	 * Shows the playlist in the list view and restores the
	 * saved list position.
	 */
	void refreshList(ListView lview) {
		if (lview != null) {
			// The first call creates the adapter, and later calls swap the playlist into it, so
			// from then on getListAdapter returns a PlaylistAdapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio113348));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences listPreferences;
			listPreferences = getPreferences(Context.MODE_PRIVATE);
			if (listPreferences != null) {
				int index = listPreferences.getInt("listIndex",
						0);
				int top = listPreferences.getInt("listTop",
						0);
				// The scroll is restored from the values written by saveListPosition, defaulting
				// to row 0 with offset 0.
				getListView().setSelectionFromTop(index, top);
			}
			if (needsInitialScroll
					&& playlist != null
					&& audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 is played automatically only if the service is idle, or is stopped on
				// another playlist; the flag is cleared either way.
				if (audioService.isIdle()
					|| (audioService.isStopped()
							&& ! playingThisPlaylist)) {
					// Start the first track playing.
					playTrack(0);
				}
				needsInitialScroll = false;
			}
		}
	}

	/**
	 * Fills in the track info fields from the item and the stream
	 * metadata, if any.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Metadata is compared with StreamMetadata.empty() by identity, so the shared empty
		// instance counts as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// Example: title "Radio" and song "Hit" give "Radio", two line separators, then
				// "Hit".
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Builds the stream details block one line each: online or offline status (a status of
			// 0 means offline), current and unique listeners, peak listeners, maximum listeners
			// and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied here, so their dialog rows are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Indicates whether the audio cache has a file for the given URI.
	 */
	boolean isCached(String uri) {
		// Checks whether the cache service's file path for the URI exists on disk. It returns
		// false when the service is unbound or the URI is null or empty.
		return audioCacheService != null
				&& uri != null
				&& uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, carrying
	 * over the current track and player state where the playlists match.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist is identical to the activity's, only the player state is
		// copied. If the service holds a different playlist, nothing changes. Otherwise the
		// service's current index is kept when the new playlist has the same item there; if not,
		// the track is found by item, then by URI. Example: the service is at index 3, but the new
		// list moved that track to 5, so indexOf finds 5 and makes it current.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (! servicePlaylist.isIdentical(playlist)) {
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						// The service keeps its own playlist when the playlists differ.
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| ! AudioItem.isSame(newPlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						// Look for the service's current track in the new playlist.
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied whenever the service already had a playlist.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// This is also reached when the service had no playlist, so the new playlist becomes
			// the service's playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	final void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTimeTotal(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Has the audio service play the track at the
	 * specified position in the playlist.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			// The index is set on the playlist before the service is told, so the service syncs to
			// the chosen track.
			playlist.setCurrentIndex(position);
		}
		// The adapter must be set, and the item at the same position must be non-null, for
		// playback to start.
		AudioItem track = (AudioItem)getListAdapter().getItem(position);
		if (track != null
			&& audioService != null) {
			// Deliver the AudioService a reference to our playlist.
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
			
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			
			// Dropping trackTitleView makes the next updateSeekBar take the title from the
			// now-playing text again.
			trackTitleView = null;
			// If the service isn't bound yet, it is bound with the same intent; otherwise the seek
			// bar is updated immediately.
			if (! serviceBound) {
				bindingRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	private void showToast(String message) {
		if (message != null
				&& message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing with the service on this playlist, and play shows
		// otherwise. When both buttons exist, exactly one is visible.
		boolean showPauseButton = playing
				&& isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	boolean differsFromLastError(String message) {
		// False for null; true when the value differs from the last recorded error.
		return message != null
				&& ! message.equals(lastErrorHtml);
	}

	void postTrackInfo(AudioItem item, StreamMetadata metadata) {
		// The lookup state is cleared before posting, so onSaveInstanceState stops saving the
		// item.
		trackLoadTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new TrackLoadedRunnable2(this, item, metadata));
		}
	}
	
	private void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	private void setShuffleMode(PlaylistMode shuffleMode, String message) {
		if (playlist != null) {
			// Switching to shuffle reshuffles the activity's playlist on every call.
			playlist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = (audioService != null
				? audioService.getPlaylist()
				: null);
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					// The service's playlist is shuffled only when its order differs from the
					// activity's playlist.
					if (! audioPlaylist.hasSameOrder(playlist)) {
						audioPlaylist.shuffle();
					}
				} else {
					audioPlaylist.shuffle();
				}
			}
		}
		
		// Show the user the current status.
		updateShuffleIndicator(shuffleMode);
		
		// The choice is stored under PLAYLIST_MODE, where getShuffleMode reads it back.
		SharedPreferences preferences =
				getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity",
						MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null
				&& message.length() > 0) {
			showToast(message);
		}
	}

	final PlaylistMode getShuffleMode() {
		PlaylistMode shuffleMode = null;

		// Try to retrieve the user's last selection.
		SharedPreferences preferences =
				getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity",
						MODE_PRIVATE);
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name());

			// valueOf throws on an unknown stored name. When preferences are available the result
			// is never null, so the fallbacks below run only if the preferences are null.
			shuffleMode = PlaylistMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The service, the playlist, the indicator and then the REPEAT_MODE preference are updated
		// in that order.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences =
				getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity",
						MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null
				&& message.length() > 0) {
			showToast(message);
		}
	}
	
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		// Try to retrieve the user's last selection.
		SharedPreferences preferences =
				getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity",
				MODE_PRIVATE);
		if (preferences != null) {
			String modeName = preferences.getString("REPEAT_MODE",
					RepeatMode.OFF.name());

			// The same pattern as getShuffleMode: an unknown name throws, and the fallbacks run
			// only without preferences.
			repeatMode = RepeatMode.valueOf(modeName);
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
	 * Handles onClick events on the controls below the list view.
	 * This includes the indicators and the media player controls.
	 */
	@Override
	public void onClick(View targetView) {
		if (targetView != null) {
			int viewId = targetView.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Deliver the AudioService a reference to our playlist.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

					// Play always sends the activity's playlist again with its current index, or 0
					// when there is no playlist.
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX",
							(playlist != null? playlist.getCurrentIndex() : 0));
					serviceIntent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service.
				// Otherwise only the playlist's current index moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					// Have the service move to the previous track.
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						// Show the updated status of current and playing tracks.
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// Have the service move to the next track.
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						// Show the updated status of current and playing tracks.
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode newRepeatMode = getRepeatMode();

				// Each tap advances the repeat mode from OFF to ONE_TRACK, then to ALL_TRACKS,
				// then back to OFF, and shows a toast for each step.
				switch (newRepeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	/** 
	 * Sets the text in the track title view and remembers it
	 * as the status text.
	 * 
	 * @param trackTitle Title to be displayed. Pass in an empty
	 * string to remove the title from the screen.
	 */
	final void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	@Override
	protected void onActivityResult (int requestCode,
			int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

}
