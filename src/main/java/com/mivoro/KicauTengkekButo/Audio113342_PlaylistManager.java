package com.mivoro.KicauTengkekButo;

import static com.mivoro.KicauTengkekButo.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio113342_PlaylistManager extends IntentService {

	/**
	 * An optional extra provided to various PlaylistManager actions, which
	 * specifies the filename of a playlist.
	 */
	static final String EXTRA_FILENAME
		= "com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME";

	/**
	 * A broadcast extra which specifies the ID of a playlist.
	 */
	static final String EXTRA_PLAYLIST_ID
		= "com.mivoro.KicauTengkekButo.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * An optional extra provided to {@link #ACTION_LOAD}, which specifies the
	 * maximum age in milliseconds that a playlist's data is to be considered
	 * "fresh". The default value is {@code 86400000} (24 hours). A value of 0
	 * or less means that the data is never considered stale.
	 */
	static final String
		EXTRA_MAX_AGE_MILLISECS =
			"com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * An extra provided to {@link #ACTION_EXPAND}, which specifies the ID of a
	 * string-array resource of track files.
	 */
	static final String EXTRA_FILES_RES_ID
		= "com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An extra provided to {@link #ACTION_EXPAND}, which specifies the ID of a
	 * string-array resource of track titles.
	 */
	static final String EXTRA_TITLES_RES_ID
		= "com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An extra provided to {@link #ACTION_EXPAND}, which specifies the ID of a
	 * string-array resource of track descriptions.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An extra provided to {@link #ACTION_EXPAND}, which specifies the ID of a
	 * string-array resource of track types.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * A broadcast extra sent with {@link #ACTION_ERROR} and
	 * {@link #ACTION_PLAYLIST_NOT_LOADED} to indicate the status of the
	 * PlaylistManager. A {@code String} label representing one of the
	 * {@link PlaylistStatus} values.
	 */
	static final String EXTRA_STATUS
		= "com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS";

	/**
	 * An optional extra provided to {@link #ACTION_EXPAND}, which specifies
	 * whether the expanded playlist is to be saved to the file named by
	 * {@link #EXTRA_FILENAME} after it has been broadcast. The default value
	 * is {@code false}.
	 */
	static final String
		EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// IntentService actions

	/**
	 * An action for this service, which loads an existing playlist from a file
	 * for use with subsequent {@link #ACTION_EXPAND} calls. Broadcasts
	 * {@link #ACTION_PLAYLIST_LOADED} or {@link #ACTION_PLAYLIST_NOT_LOADED},
	 * or {@link #ACTION_ERROR} if no filename was given or the task was
	 * cancelled.
	 * <p />Extras to this Intent are {@link #EXTRA_FILENAME} (mandatory) and
	 * {@link #EXTRA_MAX_AGE_MILLISECS} (optional).
	 */
	static final String ACTION_LOAD =
		"com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.action.LOAD";

	/**
	 * An action for this service, which expands the current playlist into a
	 * set of tracks and broadcasts {@link #ACTION_PLAYLIST_EXPANDED}, or
	 * {@link #ACTION_ERROR} on failure. <p />Extras {@link #EXTRA_FILES_RES_ID},
	 * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
	 * {@link #EXTRA_TRACK_TYPES_RES_ID} are mandatory. {@link #EXTRA_FILENAME}
	 * and {@link #EXTRA_SAVE_AFTER_EXPANDING} are optional.
	 */
	static final String ACTION_EXPAND =
		"com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.action.EXPAND";

	/**
	 * An action for this service, which saves the current playlist to the file
	 * named by {@link #EXTRA_FILENAME} and broadcasts
	 * {@link #ACTION_PLAYLIST_SAVED}, or {@link #ACTION_ERROR} on failure.
	 */
	static final String ACTION_SAVE =
		"com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.action.SAVE";

	// IntentService actions

	/**
	 * An action to cancel any running {@code PlaylistManager} tasks and stop
	 * the service.
	 */
	static final String ACTION_CANCEL =
		"com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager.action.CANCEL";

	// Broadcast actions

	/**
	 * A broadcast action from this service. Sent once a playlist has been
	 * loaded. <p>Extras are {@link #EXTRA_FILENAME}.
	 */
	static final String
		ACTION_PLAYLIST_LOADED = "com.mivoro.KicauTengkekButo.Audio113342"
		+ ".PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * A broadcast action from this service. Sent when a playlist has
	 * <em>not</em> been loaded. <p>Extras are {@link #EXTRA_FILENAME} and
	 * {@link #EXTRA_STATUS}.
	 */
	static final String
		ACTION_PLAYLIST_NOT_LOADED = "com.mivoro.KicauTengkekButo.Audio113342" +
		".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * A broadcast action from this service. Sent once a {@link Playlist} has
	 * been expanded. <p>Extras are {@link #EXTRA_PLAYLIST_ID}.
	 */
	static final String
		ACTION_PLAYLIST_EXPANDED = "com.mivoro.KicauTengkekButo.Audio113342" +
		".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * A broadcast action from this service. Sent once a {@link Playlist} has
	 * been saved. <p>Extras are {@link #EXTRA_FILENAME}.
	 */
	static final String
		ACTION_PLAYLIST_SAVED = "com.mivoro.KicauTengkekButo.Audio113342" +
		".PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * A broadcast action from this service. Sent when any operation from {@link
	 * #ACTION_LOAD}, {@link #ACTION_EXPAND} or {@link #ACTION_SAVE} fails or is
	 * cancelled. <p>Mandatory extras are {@link #EXTRA_STATUS}. Optional
	 * extras are {@link #EXTRA_PLAYLIST_ID} or {@link #EXTRA_FILENAME}.
	 */
	static final String
		ACTION_ERROR = "com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager" +
		".broadcast.ERROR";

	/**
	 * The {@link SharedPreferences} name used to retrieve {@link PlaylistStatus}
	 * info.
	 */
	static final String
		SHARED_PREFERENCES_NAME =
		"com.mivoro.KicauTengkekButo.Audio113342.PlaylistManager";

	/**
	 * Shared Preference key used to retrieve and store the current {@link
	 * PlaylistStatus}.
	 */
	static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Shared by every instance of this class, so a playlist loaded or expanded here outlives the
	 * service and is what later expand and save requests work on.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the value last written to shared preferences; broadcasts read this field, so
	 * setStatus must run before any broadcast that reports it.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile PlaylistFile fileStore;
	private volatile PlaylistBuilder builder;
	/**
	 * Set only by a cancel request and never reset, so once set every later expand on this
	 * instance ends as cancelled until the service is recreated.
	 */
	private volatile boolean cancelled;

	public Audio113342_PlaylistManager() {
		super("Audio113342_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale; the status
	 * left in preferences says which of these happened.
	 */
	private Playlist loadPlaylist(String firstChoice, long maxPlaylistAge) {
		Playlist playlist = null;
		fileStore = new PlaylistFile();
		if (fileStore != null) {
			try {
				// The time is taken before loading so that slow reads do not make the file look
				// older than it was at request time.
				long now = System.currentTimeMillis();
				fileStore.load(this, firstChoice);
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					long age = now - fileStore.timestamp;
					// With a max age of 0 or less the age is never checked. A timestamp in the
					// future (negative age) counts as stale, e.g. max 86400000 and age 90000000
					// gives STALE.
					if ((maxPlaylistAge > 0) && ((age < 0) || (age > maxPlaylistAge))) {
						setStatus(STALE);
					} else {
						// Only reached for a fresh file; a stale file is never read, so the caller
						// gets null and reports PLAYLIST_NOT_LOADED with STALE.
						playlist = fileStore.toPlaylist(this);
						setStatus(FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status another component last stored; any context of the same app sees the value
	 * written by setStatus. An unknown stored name makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus loadStatus = UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(
			SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(SHARED_PREFERENCES_KEY_STATUS))
			loadStatus = PlaylistStatus.valueOf(sp.getString(
				SHARED_PREFERENCES_KEY_STATUS, UNKNOWN.name()));
		return loadStatus;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING with
	 * whatever filename was given.
	 */
	private void savePlaylist(Playlist playlist, String intentFilename) {
		String filename = intentFilename;
		if ((playlist != null) &&
			filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFile(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				// SAVED is stored before the broadcast so receivers that call getStatus already
				// see the final state.
				setStatus(SAVED);
				//  Create an Intent to broadcast the result to anyone
				Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(resultIntent);
				return; // success
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply so the value is on disk before the next step, since other
	 * components poll it through getStatus.
	 */
	private void setStatus(PlaylistStatus loadStatus) {
		status = loadStatus;
		SharedPreferences sp = getSharedPreferences(
			SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_KEY_STATUS, loadStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current field value, so callers must set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		//  Create an Intent to broadcast the result to anyone
		Intent resultIntent = new Intent();
		resultIntent.setAction(Audio113342_PlaylistManager.ACTION_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(resultIntent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == EXPANDING);
	}

	static boolean isBusy(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == LOADING) || (status == EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == SAVING) || (status == EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A file store that is saving is left to finish so a write is not cut off halfway; loads
		// and builds still running are cancelled.
		if (status != SAVING) {
			if (fileStore != null) {
				if ((fileStore.isPending() || fileStore.isRunning()))
					fileStore.state = TaskState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning())
				builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAge);
					// Cancellation is checked after loading, so a cancel that arrives mid-load
					// turns even a successful read into CANCELLED_LOADING.
					if (!cancelled && (fileStore == null || !fileStore.isCancelled()) &&
						(builder == null || !builder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								//  Create an Intent to broadcast the result to anyone
								Intent resultIntent = new Intent();
								resultIntent.setAction(ACTION_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful load;
								// failed loads leave the previous one in place.
								currentPlaylist = playlist;
								resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
								sendBroadcast(resultIntent);
							}
						} else {
							//  Create an Intent to broadcast the result to anyone
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set inside loadPlaylist, such as STALE or
							// NOT_FOUND.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							sendBroadcast(resultIntent);
						}
					} else {
						setStatus(CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist, workPlaylist;
				setStatus(EXPANDING);
				// Expanding needs a playlist from an earlier load or setPlaylist; without
				// one it reports ERROR_EXPANDING with no extras.
				if ((workPlaylist = currentPlaylist) != null) {
					// Captured before building so error broadcasts can name the playlist even if
					// the build yields nothing.
					String playlistTitle = workPlaylist.getId();
					// these 4 extras are mandatory
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still lets the flag through; savePlaylist later rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding =
						"".equals(filename)
						? false // default is not to save
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
												 false);
					if (cancelled) {
						playlist = null;
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, workPlaylist.getId());
					} else if (workPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new PlaylistBuilder(
								workPlaylist.getId(), workPlaylist.getName());
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
								playlist =
									builder.withTracks(workPlaylist.getTracks())
									.setPlaylistMode(workPlaylist.getPlaylistMode())
									.setRepeatMode(workPlaylist.getRepeatMode())
									.withResources(files, titles, descriptions, types)
									.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Checked before the result, so a build cancelled midway is reported as
					// cancelled even if it returned a playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistTitle);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							//  Create an Intent to broadcast the result to anyone
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a second expand
							// works on already expanded data.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID,
												  playlist.getId());
							sendBroadcast(resultIntent);
						}
						// Saving happens only after the expanded broadcast, so receivers learn of
						// the playlist before the file is written.
						if (saveAfterExpanding) {
							savePlaylist(
								playlist,
								intent.getStringExtra(EXTRA_FILENAME));
						}
					} else if (!cancelled) {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistTitle);
					}
				} else { // workPlaylist is null
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING, reporting failure
				// on null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
							 intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests take effect at once instead of waiting for the worker thread
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while onHandleIntent may be busy on the worker thread,
				// which is why these fields are volatile.
				Audio113342_PlaylistManager.this.cancelled = true; // always, and never cleared
				if (fileStore != null) {
					fileStore.state = TaskState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping here triggers onDestroy, which cancels any running build; queued
				// requests are dropped.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
