/*
 * Runs a queued background service that loads a playlist from a file, extends the current playlist
 * with tracks taken from string-array resources, and saves it back, handling one request at a time
 * on a worker thread. Each step records its progress through setStatus, which keeps the status
 * field and a private preferences entry in step, so other components can poll it through
 * readStatus and the isExpanding-style helpers. Results go out as broadcasts, and every failure
 * shares one error action whose STATUS extra says what happened. The loaded or expanded playlist
 * lives in a static field that callers read and replace directly. A cancel is acted on when it is
 * delivered, in onStartCommand, by flagging the instance and cancelling whichever file task or
 * builder is live.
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
 * onHandleIntent runs on the IntentService worker thread, while onStartCommand and onDestroy run
 * on the main thread, which is why the instance fields they share are volatile.
 */
public class Audio113343_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with callers; the service
     * replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the status must be set before those sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and never cleared on this instance; the worker
     * checks it after a load and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * The file task of the current load or save, replaced by each one and reached from the main
     * thread to mark it cancelled.
     */
    private volatile PlaylistFile storage;
    /**
     * The builder of the last expand; it stays assigned after the expand ends, so later
     * cancellation checks on this instance can still see it.
     */
    private volatile PlaylistBuilder expander;

    public Audio113343_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio113343_PlaylistManager");
    }

    // Loads a playlist from the given file. A file older than maxAgeMSeconds (when positive)
    // sets status to STALE and yields null; it is up to the caller to decide what to do then.
    private Playlist loadPlaylist(String filename, long maxAgeMSeconds) {
        Playlist playlist;
        playlist = null;
        // A fresh task per load means a cancel from onStartCommand reaches this load and not an
        // earlier one.
        storage = new PlaylistFile();
        if (storage != null) {
            try {
                long now;
                long diff;
                // The time is taken before reading, so the age is measured from when the load
                // started, not from when it finished.
                now = System.currentTimeMillis();
                // A cancelled load returns null without changing status, so the caller
                // still sees LOADING.
                storage.load(this, filename);
                // A failed task, like a cancelled one, yields null here without touching status;
                // if the caller finds no cancel, its PLAYLIST_NOT_LOADED broadcast carries
                // LOADING.
                if (storage.isCancelled() || storage.isFailed()) {
                    playlist = null;
                } else {
                    diff = now - storage.timestamp;
                    // A positive limit checks both ways: with the one-day default 86400000, a
                    // stamp 90000000 ms before now gives diff 90000000 and is STALE, and a stamp
                    // later than now gives a negative diff and is STALE too; a limit of zero or
                    // less skips the check.
                    if (maxAgeMSeconds > 0L && (diff < 0L || diff > maxAgeMSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Reads the last stored status from the shared preferences; UNKNOWN if none is stored.
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The preferences name matches the one setStatus writes and carries this class's own
        // prefix, so this manager's status is kept apart.
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf needs an exact constant name; setStatus only ever stores name(), so
                // values written by this class read back unchanged.
                playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Returns the shared playlist, null until a load or expand succeeds or a caller sets one.
     */
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    /**
     * Replaces the playlist that the next EXPAND or SAVE request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    /**
     * Writes the playlist through a new file task and sends PLAYLIST_SAVED with the filename; a
     * null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent broadcast;
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage makes this save the task that a cancel or onDestroy sees;
            // onDestroy leaves it alone while status is SAVING.
            storage = new PlaylistFile(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcast = new Intent();
                broadcast.setAction("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // Returning here keeps the success path from falling through to the error lines
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the preferences entry; commit writes synchronously, so a
     * readStatus issued after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus decision) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        status = decision;
        prefs = getSharedPreferences("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", decision.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the shared error action with the current status field as STATUS, so callers set the
     * failure status first; the filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    // Non-blocking check to see whether the PlaylistManager is expanding a playlist. The
    // status will not be accurate if the service finished (or threw an uncaught exception) without
    // resetting the status to a non-expanding value.
    static boolean isExpanding(ContextWrapper wrapper) {
        // Reads the preferences entry rather than the field, so any component holding a
        // ContextWrapper can ask without reaching the service instance.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    // Non-blocking check to see whether the PlaylistManager is either loading or expanding a
    // playlist. The status will not be accurate if the service finished (or threw an
    // uncaught exception) without resetting the status to a non-loading, non-expanding value.
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    // Non-blocking check to see whether the PlaylistManager is either saving or expanding a
    // playlist. The status will not be accurate if the service finished (or threw an
    // uncaught exception) without resetting the status to a non-saving, non-expanding value.
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {super.onCreate();}

    @Override
    public void onDestroy() {
        // Runs on the main thread; a pending or running file task is marked cancelled only when
        // status is not SAVING, leaving a save to finish, while a pending or running builder is
        // cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (storage != null)) {
            if (storage.isPending() || storage.isRunning()) {
                storage.state = TaskState.CANCELLED;
            }
        } if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests arrive here one at a time in the order they were started, and each action sets
        // a starting status before its work so pollers see it at once.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String inputFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; a value of zero or less turns the age
                // check off in loadPlaylist.
                long maxAgeMSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((inputFilename == null) || ("".equals(inputFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(inputFilename, null);
                } else {
                    Playlist loaded = loadPlaylist(inputFilename, maxAgeMSeconds);
                    // Checked after loading because a cancel lands on the main thread while the
                    // load runs; a cancelled builder left from an earlier expand on this instance
                    // also counts.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(inputFilename, null);
                    } else {
                        if (loaded != null) {
                                if (loaded != null) {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The static playlist is replaced before the broadcast is
                                    // sent, so a receiver that calls getCurrentPlaylist sees the
                                    // new one.
                                    currentPlaylist = loaded;
                                    broadcast.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", inputFilename);
                                    sendBroadcast(broadcast);
                                }
                        } else {
                            // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if the file task itself was
                            // cancelled.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", inputFilename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                 Resources resources;
                 Playlist playlist;
                 String outputFilename;
                 int filesResId;
                 int titlesResId;
                 int descriptionsResId;
                 int trackTypesResId;
                 String[] files;
                 String[] titles;
                 String[] descriptions;
                 String[] tracktypes;
                 boolean saveAfterExpanding;
                 // EXPANDING holds for the whole build, and the result replaces currentPlaylist
                 // only on success.
                 setStatus(PlaylistStatus.EXPANDING);
                 playlist = currentPlaylist;
                 saveAfterExpanding = false;
                 if (playlist != null) {
                     // The id is kept apart because playlist is set to null on failure paths, and
                     // the error broadcasts still need it.
                     String playlistId = playlist.getId();
                     // Each id must name a string-array resource; a missing extra reads as 0.
                     filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                     titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                     descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                     trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                     outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                     // getStringExtra gives null when the extra is absent, and null does not equal
                     // the empty string, so the save flag is still read and savePlaylist then
                     // reports ERROR_SAVING for the null name.
                     if (!("".equals(outputFilename))) {
                         saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                     }
                     // A cancel that arrived before the build starts skips it, leaving
                     // CANCELLED_EXPANDING and a null playlist for the checks below.
                     if (cancelled) {
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, playlist.getId());
                         playlist = null;
                     } else if (playlist != null) {
                         resources = getResources();
                         if (resources != null) {
                             expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
                             if (expander != null) {
                                 files = resources.getStringArray(filesResId);
                                 titles = resources.getStringArray(titlesResId);
                                 descriptions = resources.getStringArray(descriptionsResId);
                                 tracktypes = resources.getStringArray(trackTypesResId);
                                 // The builder starts from the current tracks, playlist mode and
                                 // repeat mode and appends the resource arrays, so the existing
                                 // tracks are kept.
                                 playlist = expander
                                         .withTracks(playlist.getTracks())
                                         .setPlaylistMode(playlist.getPlaylistMode())
                                         .setRepeatMode(playlist.getRepeatMode())
                                         .withResources(files, titles, descriptions, tracktypes)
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
                     // The builder's own cancel flag is tested first, so a build cancelled midway
                     // reports CANCELLED_EXPANDING even when build returned a playlist.
                     if ((expander != null) && (expander.isCancelled())) {
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, playlistId);
                     }
                     else if (playlist != null) {
                         setStatus(PlaylistStatus.EXPANDED);
                         if (playlist != null) {
                             Intent broadcast = new Intent();
                             broadcast.setAction("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                             broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                             // As with a load, the static playlist is replaced before the
                             // broadcast goes out.
                             currentPlaylist = playlist;
                             broadcast.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                             sendBroadcast(broadcast);
                         }
                         // The save runs in the same worker call, so the final status becomes
                         // SAVED or ERROR_SAVING rather than EXPANDED.
                         if (saveAfterExpanding) {
                             savePlaylist(playlist, outputFilename);
                         }
                     }
                     else if (!cancelled) {
                         // Reached when the build yielded no playlist; the !cancelled test keeps a
                         // CANCELLED_EXPANDING set by the early cancel check from being
                         // overwritten.
                         setStatus(PlaylistStatus.ERROR_EXPANDING);
                         broadcastError(null, playlistId);
                     }
                } else {
                     // With no current playlist there is nothing to expand, so the error broadcast
                     // carries neither filename nor id.
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, null);
                 }
            } else if (ACTION_SAVE.equals(action)) {
                 // SAVING is set even when savePlaylist will reject its arguments, so pollers see
                 // the save begin; a null currentPlaylist or a missing filename then ends in
                 // ERROR_SAVING.
                 setStatus(PlaylistStatus.SAVING);
                 savePlaylist(
                         currentPlaylist,
                         intent.getStringExtra(EXTRA_FILENAME)
                 );
            } else if (ACTION_CANCEL.equals(action)) {
                 // The cancel was already handled in onStartCommand; the intent still reaches this
                 // queue because super.onStartCommand is called for it too.
                 ;
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // This runs when the intent is delivered, ahead of any queued work, so a cancel can
            // reach a load, expand or save already running on the worker.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {storage.state = TaskState.CANCELLED;}
                if (expander != null) {expander.cancel();}
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action strings carry this class's own prefix, while the extra keys below have no
     * class-specific part.
     */
    private static final String ACTION_LOAD = "com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // MILLISECONDS IN A DAY
}
