/*
 * Handles playlist commands on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * appends string-array resources to the in-memory playlist, and SAVE writes it back, each chosen
 * by the intent action. Results go out as broadcasts with CATEGORY_DEFAULT. Each step's
 * PlaylistStatus is written to private SharedPreferences, so the static is... helpers can read it
 * from any ContextWrapper. The loaded or expanded playlist is held in a static field, so EXPAND
 * works only after a LOAD or setPlaylist has filled it, and SAVE writes whatever it holds. CANCEL
 * is acted on in onStartCommand, on the main thread, so it can flag the running task instead of
 * waiting in the queue behind it.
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
 * IntentService handles one intent at a time, in arrival order, on one worker thread, so LOAD,
 * EXPAND and SAVE never overlap within an instance; CANCEL and onDestroy touch the task fields
 * from the main thread, which is why those fields are volatile.
 */
public class Audio113345_PlaylistManager extends IntentService {

    /**
     * Store of the latest load or save; replaced by each loadPlaylist or savePlaylist call, and
     * its state is set to CANCELLED to stop a running load.
     */
    private volatile PlaylistFile playlistStore;
    /**
     * Builder of the latest expansion; kept in a field so a cancel can reach it while build() runs
     * and so the result check can ask whether it was cancelled.
     */
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Static so it stays readable through getPlaylist after this service instance is
     * destroyed. It is shared by every caller in the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
     * handled by this instance ends as a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus keeps it and the stored preference in step, and
     * broadcastError sends it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each action selects one branch of onHandleIntent, except CANCEL, whose work is done in
     * onStartCommand.
     */
    private final static String ACTION_LOAD = "com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.action.LOAD";
    private final static String ACTION_SAVE = "com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.action.SAVE";
    private final static String ACTION_EXPAND = "com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.action.EXPAND";
    private final static String ACTION_CANCEL = "com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.action.CANCEL";

    /**
     * LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries EXTRA_PLAYLIST_ID, NOT_LOADED
     * carries EXTRA_STATUS and EXTRA_FILENAME, and ERROR carries EXTRA_STATUS plus whichever of
     * file name and playlist id is known.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = "com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ERROR = "com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.ERROR";

    /**
     * These keys serve both the incoming command intents and the outgoing broadcasts; the *_RES_ID
     * extras name string-array resources read during EXPAND.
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
     * Name of the preferences file that holds the last status, stored under
     * SHARED_PREFS_STATUS_KEY as an enum constant name.
     */
    private final static String SHARED_PREFS_KEY = "com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager";
    private final static String SHARED_PREFS_STATUS_KEY = "STATUS";

    public Audio113345_PlaylistManager()
    {
        // IntentService uses this name for the worker thread it creates.
        super("Audio113345_PlaylistManager");
    }

    /*
        Helper Methods
    */

    // Returns the playlist currently loaded in the module
    // If none loaded, returns null
    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Only a complete, uncancelled and fresh load builds a Playlist; a missing, unreadable,
     * cancelled, failed or too-old file gives null.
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
                // Taken before reading, so the file's age is measured from the moment the load
                // started.
                long timestamp = System.currentTimeMillis();
                // Blocks the worker thread while reading; onStartCommand may set this store's
                // state to CANCELLED during the call, and the check below then discards the
                // result.
                playlistStore.load(this, fileName);

                // So long as the loading wasn't cancelled and didn't fail
                if ((playlistStore.isCancelled() == false)
                    && (playlistStore.isFailed() == false))
                {
                    // Check it against max age
                    long age = timestamp - playlistStore.timestamp;
                    // A non-positive maxAge turns the age check off. A negative age means the saved
                    // timestamp is in the future, and that is also treated as stale. Example: maxAge
                    // 86400000 with a file saved 90000000 ms ago gives STALE.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // Reached only for a fresh file, so a stale file is never converted into a
                        // Playlist.
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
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
     * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
     * for text that is not a PlaylistStatus name, but setStatus writes only name() values to this
     * key.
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
     * Replaces the shared playlist that EXPAND starts from and SAVE writes; with null, the next
     * EXPAND reports ERROR_EXPANDING and the next SAVE reports ERROR_SAVING.
     */
    static void setPlaylist(Playlist playlistToSet)
    {
        currentPlaylist = playlistToSet;
    }

    /**
     * Writes through a new PlaylistFile, then sets SAVED and broadcasts the file name; a null
     * playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            // Set here as well because EXPAND calls this method directly; onDestroy reads SAVING
            // to leave the write running.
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
     * Updates the field and then the preferences file; commit() writes synchronously, so a
     * readStatus call made right after sees the new value.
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
     * Sends the current status field, so callers set the status first; a null file name or id is
     * left out of the intent.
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
     * Lets other components poll the stored status without binding to the service; these helpers
     * read preferences, not the in-memory field.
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
     * Also reached after the stopSelf in onStartCommand. The SAVING test reads the in-memory
     * status, which savePlaylist sets before it creates its store.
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
            // A null intent is ignored; the other intents run here one at a time.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                String fileName;
                long maxAge;

                // Set before the file name is checked, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                // Get file argument
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Load and verify the playlist
                if ((fileName != null) && (!"".equals(fileName)))
                {
                    // A CANCEL handled on the main thread during this call flips the flags that
                    // are checked next.
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Broadcast result so long it wasn't cancelled
                    if ((cancelled == false)
                        && ((playlistStore == null) || (playlistStore.isCancelled() == false))
                        && ((playlistExpander == null) || (playlistExpander.isCancelled() == false)))
                    {
                        // The same intent object serves both outcomes; only its action and extras
                        // differ.
                        Intent broadcastIntent = new Intent();

                        if (playlist != null)
                        {
                            if (playlist != null)
                            {

                                // Only a fresh load replaces the shared playlist; a stale, missing
                                // or failed file leaves the previous one in place.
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
                            // Carries the status set by loadPlaylist (STALE, NOT_FOUND or
                            // ERROR_LOADING) so receivers can tell why no playlist was loaded.
                            // After a load that was cancelled inside the store, this is
                            // still LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Reached whenever the cancel flag or a task's state says cancelled, even
                        // if the file was read in full; no LOADED broadcast is sent.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else
                {
                    // A null or empty file name is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;
                String playlistId = null;
                // Set first, so isExpanding and both combined checks are true while the resources
                // are read.
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the playlist by adding data from resources to it
                Playlist sourcePlaylist = currentPlaylist;
                // The shared playlist was read once into a local, so every later use here sees one
                // value even if setPlaylist runs on another thread.
                if (sourcePlaylist != null)
                {
                    playlistId = sourcePlaylist.getId();

                    // A missing id extra gives 0, which is never a valid resource id, so
                    // getStringArray would then throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // With a null file name the flag is still read; if it is true, savePlaylist
                    // rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(fileName))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent started skips the build entirely.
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
                                // Stored in the field before build() runs, so a CANCEL can reach
                                // it through cancel() during the build.
                                playlistExpander = new PlaylistBuilder(sourcePlaylist.getId(), sourcePlaylist.getName());
                                if (playlistExpander != null)
                                {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The source playlist's modes and tracks are copied first.
                                    // The resource arrays are appended after them.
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

                    // Checked before the result, so a build that was cancelled midway reports
                    // CANCELLED_EXPANDING even if it still returned a playlist.
                    if ((playlistExpander != null)
                        && (playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED lasts only until the optional save below moves the status to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast the updated playlist
                        if (playlist != null)
                        {
                            // The shared playlist is replaced before the save, so savePlaylist and
                            // later SAVE intents write the expanded version.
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
                        // The build yielded no playlist without any cancel, for example because no
                        // Resources object was available.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so there is nothing to expand; the error
                    // carries neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Writes the shared playlist as it stands, whether it came from a load, an
                // expansion or setPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // No extra work needed.  See onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while onHandleIntent is busy with an earlier intent. The CANCEL intent is still
     * passed to super and later reaches onHandleIntent, where it does nothing.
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

                // Stops the service; IntentService then quits its worker loop, so intents still
                // waiting in the queue are not handled.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
