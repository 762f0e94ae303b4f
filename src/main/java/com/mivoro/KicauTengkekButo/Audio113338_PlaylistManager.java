/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying the file name, the playlist id or the status.
 * The working playlist sits in a static field: callers put it there with setPlaylist before
 * sending EXPAND or SAVE, and a successful LOAD or EXPAND replaces it before its broadcast goes
 * out. Every step goes through setStatus, which also writes the status to private shared
 * preferences, so the static helpers such as isBusy can read progress from any context. CANCEL is
 * acted on in onStartCommand on the main thread, where it can stop the PlaylistFile or
 * PlaylistBuilder that the worker thread is using.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 * - Manages background tasks related to Playlists.
 * - Manages Playlist instance.
 * - Holds Playlist instance in memory.
 * - Knows how to save and load Playlist instances to and from files.
 * - Knows how to expand playlists from string array resources.
 */
public class Audio113338_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus. broadcastError and the not-loaded broadcast send its name,
     * so setStatus must run before them, and onDestroy reads it to decide whether to leave a
     * running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty, and stays reachable through getPlaylist and setPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * PlaylistFile of the latest load or save. It is volatile because onStartCommand and onDestroy
     * mark it cancelled from the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile PlaylistFile playlistStore = null;
    /**
     * Builder of the latest expand, kept so that a CANCEL or onDestroy can cancel it while build()
     * runs on the worker thread.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so later LOAD and EXPAND
     * requests handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio113338_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio113338_PlaylistManager");
    }

    /**
     * @return the current playlist that is operated on.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPAND and SAVE read this field rather than an intent extra, so it has to be set before
     * those intents are sent.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return current status of playlist management
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and "STATUS" key that setStatus writes, which lets any component
        // read the progress without holding the service.
        SharedPreferences settings = context.getSharedPreferences(
                "com.mivoro.KicauTengkekButo.Audio113338.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // The stored value is always a name written by setStatus; valueOf would throw
            // IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return true when playlist expand operation is in progress, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {

        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true when playlist load or expand operation is in progress, false otherwise
     */
    static boolean isBusy(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        // A load or an expand counts as busy; a save alone does not.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true when playlist save or expand operation is in progress, false otherwise
     */
    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        // An expand counts as saving too, since it can end in a save when SAVE_AFTER_EXPANDING is
        // set.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While a save is running its PlaylistFile is left alone; otherwise a pending or running
        // load is marked CANCELLED through its state field.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stops a build that may still be running on the worker thread.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent can be null, so it is checked before its action is read.
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs on the main thread at once,
            // whereas onHandleIntent would only see it after the queued work ahead of it.
            if ("com.mivoro.KicauTengkekButo.Audio113338.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // Queues the intent, CANCEL included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivoro.KicauTengkekButo.Audio113338.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is stored first, so isBusy reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit is 86,400,000 ms, that is 24 hours.
                long maxAge = intent.getLongExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty file name skips the load and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any cancel flag takes precedence over the result, so a playlist read before
                    // a CANCEL arrived is discarded.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivoro.KicauTengkekButo.Audio113338.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // that calls getPlaylist on PLAYLIST_LOADED sees the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // No playlist came back; the STATUS extra tells why, for example STALE
                        // when the file is older than the max age, or NOT_FOUND.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivoro.KicauTengkekButo.Audio113338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivoro.KicauTengkekButo.Audio113338.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPANDING makes both isBusy and isSaving true until the expand and any follow-up
                // save end.
                setStatus(PlaylistStatus.EXPANDING);

                // The caller must have placed a playlist with setPlaylist; the expanded result
                // keeps its id, name, tracks and modes.
                Playlist inputPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (inputPlaylist != null) {
                    String inputPlaylistId = inputPlaylist.getId();
                    // Each resource id must name a string array, because getStringArray below
                    // throws Resources.NotFoundException for an id that does not exist, such as
                    // the default 0.
                    int filesResourceId = intent.getIntExtra(
                            "com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResourceId = intent.getIntExtra(
                            "com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResourceId = intent.getIntExtra(
                            "com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResourceId = intent.getIntExtra(
                            "com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME");
                    // Only a non-empty file name together with SAVE_AFTER_EXPANDING asks for a
                    // save; a missing file name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.getId());
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder goes into the field before build(), so onStartCommand or
                            // onDestroy can cancel it while it runs.
                            expander = new PlaylistBuilder(inputPlaylist.getId(), inputPlaylist.getName());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The existing tracks and modes are copied first, then the four
                                // parallel resource arrays add the tracks.
                                expandedPlaylist = expander
                                        .withTracks(inputPlaylist.getTracks())
                                        .setPlaylistMode(inputPlaylist.getPlaylistMode())
                                        .setRepeatMode(inputPlaylist.getRepeatMode())
                                        .withResources(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A build cancelled midway is reported as CANCELLED_EXPANDING even if it
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivoro.KicauTengkekButo.Audio113338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so a PLAYLIST_EXPANDED receiver that
                            // reads getPlaylist gets the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    // With no playlist to expand, the error carries neither a file name nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivoro.KicauTengkekButo.Audio113338.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist the caller put in place with setPlaylist; a null
                // playlist or file name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivoro.KicauTengkekButo.Audio113338.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing here
            }
        }
    }

    /**
     * Loads a previously saved set of tracks from the given file.
     *
     * @param filename
     * @param maxAge
     * @return loaded playlist instance.
     */

    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist loadedPlaylist = null;
        playlistStore = new PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                // On a cancelled or failed read this returns without an exception, and the status
                // stays LOADING.
                playlistStore.load(Audio113338_PlaylistManager.this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: a file saved 25 hours ago gives an age of 90,000,000 ms, which is
                    // over the default 86,400,000, so it is STALE and null is returned.
                    long playlistAge = (now - playlistStore.timestamp);
                    // A max age of zero or less turns the check off; a negative age, from a
                    // timestamp later than now, counts as stale.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        loadedPlaylist = playlistStore.toPlaylist(Audio113338_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Saves the given playlist to the given file.
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Nothing is written without both a playlist and a non-empty file name.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a CANCEL or onDestroy can reach this save.
            playlistStore = new PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(Audio113338_PlaylistManager.this,filename);
                    // PLAYLIST_SAVED is sent only after save returns without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivoro.KicauTengkekButo.Audio113338.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the manager's new status
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {

        // The field is set first, so broadcasts built right after this call carry the new status.
        this.status = status;

        SharedPreferences settings = getSharedPreferences(
                "com.mivoro.KicauTengkekButo.Audio113338.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus called from another component right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error which occurred in the current operation
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivoro.KicauTengkekButo.Audio113338.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status stored last, which is why callers call setStatus before this.
        errorIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
