/*
 * Runs playlist jobs as an IntentService whose onHandleIntent processes LOAD, EXPAND and SAVE
 * intents in turn on a worker thread: it loads a playlist file if it is fresh enough, expands the
 * shared playlist with tracks from string-array resources, or saves it to a file. Outcomes reach
 * callers only through broadcasts. A static currentPlaylist is the state that links the actions,
 * so EXPAND and SAVE work on what LOAD, an earlier EXPAND or setCurrentPlaylist left there. Every
 * status change is kept in a field and in shared preferences for the static readStatus helpers.
 * CANCEL is handled in onStartCommand on the main thread, flagging whatever task is in progress.
 */
package com.mivoro.KicauTengkekButo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * a service that loads a playlist, expands it and saves it to a file
 *
 */
public class Audio113348_PlaylistManager extends IntentService {

	/**
	 * Preferences file that readStatus and setStatus share; both must use this name for the stored
	 * status to be found.
	 */
	private static final String SHARED_PREFS_NAME =
			"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD =
			"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions for results; every broadcast also carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.mivoro.KicauTengkekButo.Audio113348.PlaylistManager.broadcast.ERROR";

	/**
	 * The same keys are used on incoming intents and on outgoing broadcasts, so a receiver can
	 * match a result to the file or playlist it asked about.
	 */
	private static final String EXTRA_FILENAME =
			"com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivoro.KicauTengkekButo.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86,400,000 ms = 24 h × 3,600 s × 1,000 ms, the max age used when a LOAD intent sets none.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread assigns these while the main thread reads them in
	 * onStartCommand and onDestroy to cancel the current task.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared across intents and service instances; LOAD and EXPAND write it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Raised by CANCEL on the main thread and polled by LOAD and EXPAND on the worker thread.
	 */
	private volatile boolean cancelled;

	public Audio113348_PlaylistManager() {
		super("Audio113348_PlaylistManager");
	}
	
	/**
	 * Static access to the shared playlist, for example to set one up before sending EXPAND or
	 * SAVE.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Recording LOADING up front lets readStatus and isLoadingOrExpanding report the
				// load while it runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of zero or below makes loadPlaylist accept a file of any age.
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist =
							loadPlaylist(filename, maxAgeMillis);
					// After loading, the service flag or either task's cancelled state turns the
					// outcome into CANCELLED_LOADING, discarding any playlist that was read.
					if (!cancelled &&
							((playlistFile == null) || !playlistFile
									.isCancelled()) &&
							((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a fresh, uncancelled load replaces the shared playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							sendBroadcast(broadcastIntent);
						}
						} else {
							// loadPlaylist gave null, so receivers get NOT_LOADED with the status
							// as the reason, such as STALE or NOT_FOUND.
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// No filename, or an empty one, means nothing to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The base is whatever was stored last; if nothing is there, the else branch
				// reports ERROR_EXPANDING with no playlist id.
				final Playlist basePlaylist = currentPlaylist;
				String logId = null;
				Playlist root = null;
				if (basePlaylist != null) {
					logId = basePlaylist.getId();
					// Absent extras give a resource id of 0.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
									0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename leaves the save flag false; any other value, null
					// included, reads it, and savePlaylist later rejects a null name.
					if (!"".equals(filename)) {
						saveAfterExpanding =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
										false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.getId());
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before build so a CANCEL or onDestroy arriving
							// mid-build can call cancel on it.
							expander =
											new PlaylistBuilder(
													basePlaylist
															.getId(),
													basePlaylist
					.getName()
							);
							if (expander != null) {
								// The four resource arrays are given to the builder with the base
								// playlist's tracks, playlist mode and repeat mode.
								String[] files =
										resources
												.getStringArray(filesResId);
								String[] titles =
										resources
												.getStringArray(titlesResId);
								String[] descriptions =
										resources
												.getStringArray(descriptionsResId);
								String[] trackTypes =
										resources
												.getStringArray(trackTypesResId);
								root =
										expander
												.withTracks(
														basePlaylist
														.getTracks()
												)
												.setPlaylistMode(
														basePlaylist
														.getPlaylistMode()
												)
												.setRepeatMode(
														basePlaylist
														.getRepeatMode()
												)
												.withResources(
														files,
														titles,
														descriptions,
														trackTypes
												)
												.build();
							}
						}
					}
					// A cancel during build is checked before the result, so a root built by a
					// cancelled builder is not used.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								logId);
					} else if (root != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (root != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before broadcasting so receivers that
							// read getCurrentPlaylist get the expanded one.
							currentPlaylist = root;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									root.getId());
							sendBroadcast(broadcastIntent);
						}
						// The optional save follows the EXPANDED broadcast on the same thread and
						// sends its own SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(root, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, logId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, logId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The shared playlist at this moment is what gets written; validation happens in
				// savePlaylist.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				 * cancelling is handled in onStartCommand
				 */
			}
		}
	}

	/**
	 * Writes the given playlist under filename, broadcasting SAVED on success; a missing playlist
	 * or name, or an IOException, gives ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist root, final String filename) {
		if ((root == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a CANCEL can mark it; onDestroy does not touch it while
			// status is SAVING.
			playlistFile = new PlaylistFile(root);
			if (playlistFile != null) {
				try {
					playlistFile.save(
							this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME,
							filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					// Status must be set before broadcastError, which reads the field for its
					// extra.
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled or failed, and is within
	 * maxAgeMillis; every other path returns null with status giving the reason.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before load so the file's age is measured from when loading began.
				final long now = System.currentTimeMillis();
				playlistFile
						.load(this,
								filename);
				if (!playlistFile.isCancelled() &&
						!playlistFile
								.isFailed()) {
					// Example with a one-hour limit (3,600,000 ms): a file saved 30 minutes ago
					// gives len = 1,800,000, so FRESH; one saved 2 hours ago gives 7,200,000, so
					// STALE.
					final long len = now - playlistFile.timestamp;
					if ((maxAgeMillis > 0) && ((len < 0) || (len > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist =
								playlistFile
										.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException catch, or a missing file would be
				// reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Requests shutdown; the CANCEL intent is still handed to the superclass below and
			// ignored by onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Unless status is SAVING, a file task still running or pending is marked cancelled; a
		// running or pending builder is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
				(playlistFile
						.isRunning() ||
						playlistFile
								.isPending())) {
			playlistFile.state = TaskState.CANCELLED;
		}
		if ((expander != null) &&
				(expander
						.isRunning() ||
						expander
								.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Callable from any component with a context; falls back to UNKNOWN when the key has never
	 * been written.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
						Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Each of these tests the stored status against one or two in-progress states.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * The field is set before writing preferences, and commit() writes synchronously, so both
	 * views agree once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
				getSharedPreferences(SHARED_PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every failure path uses this one ERROR broadcast; status is always included, filename and
	 * playlist id only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

}
