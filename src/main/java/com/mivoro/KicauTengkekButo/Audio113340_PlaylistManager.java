/*
 * Runs playlist jobs one at a time on a background worker thread. LOAD reads a saved playlist file
 * and accepts it only if its timestamp is within a maximum age. EXPAND rebuilds the current
 * playlist with track data from four string-array resources and can then save it, and SAVE writes
 * the current playlist to a file. Results go into the static currentPlaylist, each step stores a
 * PlaylistStatus in a private SharedPreferences file for the static status queries, and outcomes
 * are sent as broadcasts. A CANCEL intent takes effect at once on the calling thread, ahead of
 * queued work.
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
public class Audio113340_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; broadcasts take their STATUS extra from it, while the
     * static getStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every caller of getPlaylist and setPlaylist and is not tied to
     * one service instance; LOAD and EXPAND replace it on success, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * File task of the current load or save, held in a field so onStartCommand and onDestroy,
     * which run on the main thread, can mark it cancelled while the worker thread uses it.
     */
    private volatile PlaylistFile playlistStore = null;
    /**
     * Builder of the current expand, held for the same reason so a cancel from the main thread can
     * reach it.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent on the main thread and read by LOAD and EXPAND on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    public Audio113340_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio113340_PlaylistManager");
    }

    /**
     * @return the current playlist that is operated on.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE works on; the stored status is left
     * unchanged.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return current status of playlist management
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // Falls back to UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                "com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager", Context.MODE_PRIVATE);
        // The stored value is only ever written by setStatus as an enum name, so valueOf maps it
        // back to the same constant.
        if (settings != null && settings.contains("STATUS")) {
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
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        // The persisted status is read once so both comparisons test the same value.
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true when playlist save or expand operation is in progress, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While saving, the file task is left to finish its write; otherwise a pending or running
        // load task is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread, not in onHandleIntent, because queued
            // intents run one at a time and a queued cancel would only run after the job it is
            // meant to stop.
            if ("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService to be queued;
        // onHandleIntent then ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME");
                // A missing extra gives a maximum age of 86400000 ms; zero or a negative value
                // turns the age check in loadPlaylist off.
                long maxAge = intent.getLongExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, so a playlist read just before a
                    // cancel is dropped and not published.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before sending, so a receiver that
                            // calls getPlaylist gets the loaded one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING, or
                        // LOADING when the file task failed without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty filename is reported at once without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the reference is used, so a setPlaylist call during the build
                // does not change the input.
                Playlist inputPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (inputPlaylist != null) {
                    String inputPlaylistId = inputPlaylist.getId();
                    // Each missing resource ID extra becomes 0 and is passed unchanged to
                    // getStringArray.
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
                    // True only when the boolean extra is set and the filename is not the empty
                    // string; a null filename passes this test and is then rejected by
                    // savePlaylist.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before the build reports CANCELLED_EXPANDING and
                    // nothing is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.getId());
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder(inputPlaylist.getId(), inputPlaylist.getName());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The input's tracks, playlist mode and repeat mode are carried
                                // into the builder, the four resource arrays are handed to
                                // withResources, and build returns the new playlist.
                                expandedPlaylist = expander
                                        .withTracks(inputPlaylist.getTracks())
                                        .setPlaylistMode(inputPlaylist.getPlaylistMode())
                                        .setRepeatMode(inputPlaylist.getRepeatMode())
                                        .withResources(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during the build takes precedence over any playlist the builder
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending so receivers calling getPlaylist get the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers get EXPANDED first
                            // and then SAVED or a save error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // The !cancelled test stops a second error broadcast after the
                        // CANCELLED_EXPANDING one already sent above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    // With no current playlist the error carries neither a filename nor a playlist
                    // ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME");
                // SAVE always uses the shared playlist; savePlaylist reports ERROR_SAVING when it
                // or the filename is missing.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.action.CANCEL".equals(action)) {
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
        // A new file task per load replaces the field so cancel and onDestroy act on this one.
        playlistStore = new PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                playlistStore.load(Audio113340_PlaylistManager.this, filename);
                // A cancelled or failed task leaves the status at LOADING and the method returns
                // null.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // With maxAge 86400000 and a playlist saved 3600000 ms ago the result is
                    // FRESH; at 90000000 ms it is STALE and null is returned; a timestamp after
                    // now gives a negative age, which also counts as STALE.
                    long playlistAge = (now - playlistStore.timestamp);
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        loadedPlaylist = playlistStore.toPlaylist(Audio113340_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // the reverse order does not compile.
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

        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING and nothing is
        // written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because EXPAND calls this method while the status is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see this task; while the status is SAVING it
            // leaves the task running.
            playlistStore = new PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(Audio113340_PlaylistManager.this,filename);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.PLAYLIST_SAVED");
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

        // The field feeds broadcastError and the NOT_LOADED broadcast; the preference feeds the
        // static status queries.
        this.status = status;

        SharedPreferences settings = getSharedPreferences(
                "com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously; every caller runs on the worker thread, and the
                // value is stored before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error which occurred in the current operation
     */
    private void broadcastError(String filename, String playlistId) {
        // Callers set the status first, because the STATUS extra is read from the field here.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivoro.KicauTengkekButo.Audio113340.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS", status.name());
        // Filename and playlist ID are added only when given, so receivers must handle either
        // being absent.
        if (filename != null) {
            errorIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
