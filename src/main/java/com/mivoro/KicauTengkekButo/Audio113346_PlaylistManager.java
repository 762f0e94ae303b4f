/*
 * Runs playlist requests one at a time on an IntentService worker: LOAD reads a file and checks
 * its age, EXPAND appends string-array resources to the held playlist, and SAVE writes that
 * playlist to a file. Each outcome is broadcast with CATEGORY_DEFAULT, and each status change is
 * committed to private SharedPreferences, where the static is... helpers read it. The current
 * playlist is a static field exposed by getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND
 * replace it only on success, and EXPAND and SAVE both start from it. CANCEL is caught in
 * onStartCommand on the main thread and flags the in-flight task and this instance before stopping
 * the service.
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
 * Intents are handled one at a time on a single worker thread; only CANCEL and onDestroy reach the
 * task fields from the main thread, hence the volatile fields.
 */
public class Audio113346_PlaylistManager extends IntentService {

    /**
     * Holds the latest load or save; each loadPlaylist or savePlaylist call makes a new one, and a
     * cancel marks its state CANCELLED.
     */
    private volatile PlaylistFile playlistStore;
    /**
     * Holds the latest expansion so that cancel() can reach it during build() and the outcome
     * check can see whether it was cancelled.
     */
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives this service instance and is shared by every caller in the process,
     * including code that never starts the service.
     */
    private static Playlist currentPlaylist;
    /**
     * Raised by CANCEL and never lowered, so after it, every LOAD or EXPAND on this instance ends
     * as a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value setStatus stored; broadcastError reports it, and onDestroy reads it
     * to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each of these actions picks one branch of onHandleIntent; CANCEL is handled in
     * onStartCommand instead.
     */
    private final static String ACTION_LOAD = "com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.action.LOAD";
    private final static String ACTION_SAVE = "com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.action.SAVE";
    private final static String ACTION_EXPAND = "com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.action.EXPAND";
    private final static String ACTION_CANCEL = "com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.action.CANCEL";

    /**
     * LOADED and SAVED carry the file name, EXPANDED the playlist id, NOT_LOADED the status and
     * file name, and ERROR the status plus any known file name or id.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = "com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ERROR = "com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.ERROR";

    /**
     * Shared by incoming commands and outgoing broadcasts; the *_RES_ID extras name string-array
     * resources used by EXPAND.
     */
    private final static String EXTRA_PLAYLIST_ID = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_FILENAME = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_TITLES_RES_ID = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_STATUS = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours

    /**
     * Preferences file in which setStatus keeps the last status as an enum constant name.
     */
    private final static String SHARED_PREFS_KEY = "com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager";
    private final static String SHARED_PREFS_STATUS_KEY = "STATUS";

    public Audio113346_PlaylistManager()
    {
        // This name is given to the IntentService worker thread.
        super("Audio113346_PlaylistManager");
    }

    /*
        Helper Methods
    */

    // Returns the playlist currently loaded in the module
    // If none loaded, returns null
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Yields a Playlist only for a complete, uncancelled and fresh file; every other outcome gives
     * null with a status describing it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;

        // Load the playlist from file
        playlistStore = new PlaylistFile();
        if (playlistStore != null)
        {
            try
            {
                // Read before loading, so the age counts from when the load began.
                long timestamp = System.currentTimeMillis();
                // onStartCommand can mark this store CANCELLED while the call runs, in which case
                // the check below drops the result.
                playlistStore.load(this, fileName);

                // So long as the loading wasn't cancelled and didn't fail
                if ((playlistStore.isCancelled() == false)
                    && (playlistStore.isFailed() == false))
                {
                    // Check it against max age
                    long age = timestamp - playlistStore.timestamp;
                    // Age checking is skipped when maxAge is zero or negative; a saved time ahead
                    // of now is treated as stale. Example: maxAge 86400000 with a file saved
                    // 90000000 ms earlier gives STALE.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // Only fresh files are converted; stale ones return null.
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN if no status was ever committed. valueOf would throw IllegalArgumentException
     * for text that is not a constant name, but setStatus stores only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(SHARED_PREFS_STATUS_KEY))
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Sets the playlist that EXPAND extends and SAVE writes; null makes them end in
     * ERROR_EXPANDING and ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist playlistToSet)
    {
        currentPlaylist = playlistToSet;
    }

    /**
     * Builds a PlaylistFile from the playlist and writes it; success sets SAVED and broadcasts the
     * file name, while a null playlist, null or empty name, or IOException ends in ERROR_SAVING
     * plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            // Needed here too because EXPAND calls this without going through the SAVE branch, and
            // onDestroy relies on SAVING to leave the write alone.
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new PlaylistFile(playlist);
            if (playlistStore != null)
                try
                {
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() is synchronous, so the stored value is on disk before the next step or broadcast
     * and readStatus sees it at once.
     */
    private void setStatus(PlaylistStatus statusToSet)
    {
        status = statusToSet;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREFS_STATUS_KEY, statusToSet.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field as it stands, so the status must be set before calling; null
     * arguments are omitted from the intent.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcastIntent);
    }

    /**
     * Polling helpers for other components; they read the stored preference, not this instance's
     * field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /*
        Android Lifecycle Methods
    */

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs after stopSelf as well. A store created by savePlaylist is spared because SAVING is set
     * before the store exists.
     */
    @Override
    public void onDestroy()
    {
        // Signal any running threads to stop working
        // File save operations are not interrupted
        if (status != PlaylistStatus.SAVING)
            if (playlistStore != null)
                if (((playlistStore.isPending()) || (playlistStore.isRunning())))
                    playlistStore.state = TaskState.CANCELLED;
        if (playlistExpander != null)
            if ((playlistExpander.isPending() || ((playlistExpander.isRunning()))))
                playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Null intents are skipped; each remaining one is handled to completion before the
            // next.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                String fileName;
                long maxAge;

                // Set before validation, so LOADING is visible for the whole request.
                setStatus(PlaylistStatus.LOADING);

                // Get file argument
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Load and verify the playlist
                if ((fileName != null) && (!"".equals(fileName)))
                {
                    // While this runs, a CANCEL on the main thread can raise the flags tested just
                    // below.
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Broadcast result so long it wasn't cancelled
                    if ((cancelled == false)
                        && ((playlistStore == null) || (playlistStore.isCancelled() == false))
                        && ((playlistExpander == null) || (playlistExpander.isCancelled() == false)))
                    {
                        // Used for either outcome; only the action and extras differ.
                        Intent broadcastIntent = new Intent();

                        if (playlist != null)
                        {
                            if (playlist != null)
                            {

                                // The shared playlist changes only here, on a fresh load; other
                                // outcomes keep the previous one.
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Update the Playlist so people know it's available
                                currentPlaylist = playlist;

                                // Add the file name
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING. If the load was cancelled inside the store,
                            // the status is still LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Any cancel flag wins, even after a complete read, and no LOADED
                        // broadcast goes out.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else
                {
                    // A null or empty file name fails before touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;
                String playlistId = null;
                // Set at once so isExpanding, isLoadingOrExpanding and isSavingOrExpanding all
                // report true during the work.
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the playlist by adding data from resources to it
                Playlist sourcePlaylist = currentPlaylist;
                // The static field was copied into a local once, so this request uses one source
                // even if setCurrentPlaylist runs elsewhere.
                if (sourcePlaylist != null)
                {
                    playlistId = sourcePlaylist.getId();

                    // An absent extra yields 0, never a valid resource id, so getStringArray would
                    // throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // A null name still passes and reads the flag; savePlaylist then refuses the
                    // null name with ERROR_SAVING.
                    if (!"".equals(fileName))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this intent began means nothing is built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, sourcePlaylist.getId());
                    }
                    else
                    {
                        if (sourcePlaylist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // Assigned to the field before build(), so a CANCEL can call
                                // cancel() on it mid-build.
                                playlistExpander = new PlaylistBuilder(sourcePlaylist.getId(), sourcePlaylist.getName());
                                if (playlistExpander != null)
                                {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copies the source's modes and tracks first, then appends the
                                    // four resource arrays after them.
                                    playlist = playlistExpander.setPlaylistMode(sourcePlaylist.getPlaylistMode())
                                            .setRepeatMode(sourcePlaylist.getRepeatMode())
                                            .withTracks(sourcePlaylist.getTracks())
                                            .withResources(files,
                                                    titles,
                                                    descriptions,
                                                    trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Tested before the result, so a build cancelled partway reports
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if ((playlistExpander != null)
                        && (playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED may be followed right away by SAVING and then SAVED or
                        // ERROR_SAVING if a save was requested.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast the updated playlist
                        if (playlist != null)
                        {
                            // The shared playlist is swapped before the save, so both this save
                            // and later SAVE intents write the expanded one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update the Playlist so people know it's available
                            currentPlaylist = playlist;

                            // Add the playlist id
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

                            sendBroadcast(broadcastIntent);
                        }

                        // Resave the playlist to update the file
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                    }
                    else if (!cancelled)
                    {
                        // No playlist was built and nothing was cancelled, for example when no
                        // Resources object was available.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Nothing has been loaded or set yet, so the error names neither file nor
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Writes the shared playlist as it currently stands, from a load, an expansion or
                // setCurrentPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // No extra work needed.  See onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before IntentService queues it, so CANCEL
     * can flag a task that onHandleIntent is still running. The intent then goes on to super and
     * reaches onHandleIntent, where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistStore != null)
                    playlistStore.state = TaskState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Ends the service; IntentService then quits its worker loop, so queued intents
                // are never handled.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
