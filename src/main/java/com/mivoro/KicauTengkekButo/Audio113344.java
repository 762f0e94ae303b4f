/*
 * Runs a playlist screen: a list of tracks with play, pause, stop, previous, next, shuffle and
 * repeat controls, a seek bar and elapsed and total times. Playback is done by a bound
 * AudioService, caching by AudioCacheService, and loading, expanding and saving of the playlist by
 * a separate manager service; the activity sends them start intents and hears back through three
 * broadcast receivers that write straight into its package-visible fields. onStart binds the
 * services and registers the receivers; onStop saves the playlist, unbinds and unregisters.
 * Shuffle and repeat modes live in shared preferences, which win over the playlist's own modes.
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

public class Audio113344 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids for showDialog: onCreateDialog builds each one once and onPrepareDialog fills it
     * every time it is shown.
     */
    private static final int                DIALOG_ABOUT            = 0;
    private static final int                DIALOG_TRACK_INFO       = 2;
    private static final int                DIALOG_TRACK_LOADING    = 3;
    /**
     * Static, so shared by every instance; it decides whether the action bar shows the home-as-up
     * arrow for the list screen.
     */
    private static HomeAsUpHelper          homeAsUpHelper          = new HomeAsUpHelper();
    private static boolean                 enabled                 = true;
    /**
     * Theme id, -1 until onCreate looks it up through ThemeHelper; used for the action bar and for
     * the app name in share text.
     */
    int                                    theme                   = -1;
    /**
     * The list shown on screen; replaced by the playlist manager receiver after each load or
     * expansion, and compared with the service's list by isPlaybackActive to decide whether
     * broadcasts and controls apply.
     */
    Playlist                               playlist;
    private PlayerType                     playerType              = PlayerType.STREAM;
    private final Handler                  handler                 = new Handler();
    private View                           trackInfoView;
    private MenuItem                       refreshItem;
    /**
     * True when the track resources need expanding by the manager; it enables saving in onStop and
     * reloading in onRestart, and is saved across recreation.
     */
    private boolean                        playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
     */
    private boolean                        needRefreshAction;
    /**
     * Set when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * shows it once the item is found.
     */
    private boolean                        showProgressWhenReady;
    /**
     * Added to list positions to turn them into playlist indexes; nothing in this class changes it
     * from 0.
     */
    private int                            listOffset;
    /**
     * Connections for the player and cache services; both are bound in onStart and unbound
     * together in onStop.
     */
    private ServiceConnection              playerConnection        = new PlayerServiceConnection(this);
    private ServiceConnection              cacheConnection         = new CacheServiceConnection3(this);
    AudioService                           audioService;
    /**
     * bindRequested stops onStart and playTrack from binding again while a bind is pending; onStop
     * resets both flags after unbinding.
     */
    boolean                                serviceBound            = false;
    private boolean                        bindRequested           = false;
    private Audio113344$AudioServiceReceiver     audioServiceReceiver;
    private Audio113344$SetRingtoneReceiver      ringtoneReceiver;
    private Audio113344$PlaylistManagerReceiver  playlistManagerReceiver;
    /**
     * Views looked up lazily through findViewById; onStop clears the seek bar and track title
     * references so they are found again after a restart.
     */
    TextView                               currentTimeView;
    private TextView                       totalTimeView;
    SeekBar                                seekBar;
    private Toast                          toast                   = null;
    /**
     * Started while the service is paused and stopped, with the time view made visible again, in
     * the other states; the task it runs is given this activity.
     */
    ProgressIndicator                      progressIndicator       = new ProgressIndicator(new SecondaryVisibilityToggleTask(this));
    AudioCacheService                      cacheService;
    CacheRefreshTask2                      playlistCache;
    private boolean                        ringtoneEnabled         = true;
    private boolean                        notificationEnabled     = true;
    private boolean                        alarmEnabled            = true;
    private boolean                        shareEnabled            = true;
    private boolean                        shareMenuEnabled        = true;
    private ImageView                      backgroundImage;
    private ImageButton                    playButton;
    private ImageButton                    pauseButton;
    boolean                                needsSync;
    private int                            displayRotation         = -1;
    /**
     * Posted on the seek bar one second after refreshSeekBar whenever the service is playing.
     */
    Runnable                               progressUpdater         = new SecondaryProgressUpdateTask(this);
    /**
     * Track info dialog state: whether the dialog is open and the texts it shows. All are saved in
     * onSaveInstanceState and read back in onCreate.
     */
    boolean                                showingTrackInfo;
    String                                 trackInfoTitle;
    String                                 trackInfoAlbum;
    String                                 trackInfoArtist;
    String                                 trackInfoYear;
    String                                 trackInfoShoutcast;
    String                                 trackInfoDescription;
    /**
     * Vertical scroll of the track info text, measured in onSaveInstanceState and applied by a
     * task posted from onPrepareDialog.
     */
    int                                    scrollY;
    boolean                                dirty                   = false;
    /**
     * Track whose info is being fetched; set before the loading dialog is shown, cleared by
     * showTrackInfo, a failed asset open or onDestroy, and saved across recreation.
     */
    AudioItem                              pendingTrack;
    private CacheRefreshTask2              refreshTask;
    /**
     * The running metadata task; showTrackInfo drops it and onDestroy cancels it.
     */
    LoadTask                               loadTask;
    private TextView                       trackTitleView;
    /**
     * Compared by isNewHtml with a live stream URI to decide whether its info is fetched; saved
     * across recreation, and volatile so a write from another thread is seen on the main thread.
     */
    volatile String                        lastBad7Html;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume.
     */
    private Parcelable                     listState;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean                        retainingConfig;
    /**
     * The last text passed to setTrackTitle; the receivers compare it with the no-track string,
     * and it is saved across recreation.
     */
    String                                 statusText;
    boolean                                hasPendingLoad;

    // The auto play setting that the service connections hand to AudioService: off.
    static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Builds the "listening to" text for one item: the title with year, album and artist in
     * parentheses, comma-separated and with empty parts skipped. Example: year "1999" and artist
     * "Band" with no album give "Title (1999, Band)".
     */
    private String buildListeningText(AudioItem item) {
        String artist;
        String result;
        boolean hasYear;
        boolean hasBits;

        artist = "";

        if (item != null) {
            artist = item.getTitle();
            if (artist != null && artist.length() > 0) {
                // Title is present - append the extra details in parentheses
                String x = item.getYear();
                String y = item.getAlbum();
                String z = item.getArtist();
                hasYear = x != null && x.length() > 0;
                hasBits = y != null && y.length() > 0;
                boolean hasStereo = z != null && z.length() > 0;
                if(hasYear || hasBits || hasStereo) {
                    result = artist + " (";
                    if(hasYear) {
                        result += x;
                        if(hasBits) {
                            result += ", " + y;
                        }
                        if(hasStereo) {
                            result += ", " + z;
                        }
                    } else if(hasBits) {
                        result += y;
                        if(hasStereo) {
                            result += ", " + z;
                        }
                    } else if(hasStereo) {
                        result += z;
                    }
                    result += ")";
                    artist = result;
                }
                // A remote item also gets its URI after a space, so the text becomes the title
                // part, a space, then the URI; a title with no details is followed by the URI
                // alone after the space.
                if(item.isRemote()) {
                    if(artist.length() > 0) {
                        artist += " ";
                    }
                    artist += item.getUri();
                }
            } else {
                // No title, so use the URI instead
                String x = item.getUri();
                if (x != null && x.length() > 0) {
                    artist = item.getUri();
                }
                else {
                    artist = "";
                }
            }
        }

        // Whatever was built, even an empty string when the item or its title and URI are missing,
        // is passed through the listening_to format.
        return getString(R.string.listening_to, artist);
    }

    /**
     * Asks SetRingtoneService to make the playlist item at itemId a ringtone, notification or
     * alarm sound, where type is a RingtoneManager constant; the outcome returns as a broadcast to
     * the ringtone receiver. A toast refuses the request when external storage is not mounted,
     * there is no playlist, the index gives no item, the item is a live stream, or a ringtone is
     * asked for on a device without a phone. getSoundTypeName throws for any other type once a
     * toast needs it.
     */
    private void setAsSound(int itemId, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            if (playlist != null) {
                AudioItem item;
                // An index outside the playlist becomes null here and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    boolean isLiveStream = item.getTrackType().isLiveStream();
                    if (isLiveStream) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Something else is wrong - it may be one of many other states, but
            // all we need to know is we don't have external storage to set ringtone
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as the
     * MAX_AGE_MILLISECS extra; callers pass one day, 1000*60*60*24 = 86,400,000, or 0. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.action.LOAD",
                null, this, Audio113344_PlaylistManager.class);
        intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME",
                "Audio113344_playlist.json");
        intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Binds the list to the current playlist, creating a PlaylistAdapter the first time and
     * pointing it at the new list afterwards, then restores the scroll position saved by
     * saveListState. When needsSync is set and the service is connected it may start the first
     * track, and it then clears the flag. A null list view makes it do nothing.
     */
    void updateListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio113344);
                setListAdapter(adapter);
            }
            else {
                // Point the existing adapter at the current playlist
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // Row index and pixel offset come from saveListState; with nothing saved the list
                // goes to row 0 at offset 0.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // needsSync is consumed here once: it is cleared whether or not a track starts, but
            // only when both the playlist and the service exist.
            if (needsSync && playlist != null && audioService != null) {
                boolean isInCurrentPlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                // Starts the first track when the service is idle, or when it is stopped on a
                // different playlist.
                if (audioService.isIdle() ||
                        (audioService.isStopped() && !isInCurrentPlaylist)) {
                    playTrack(0);
                }
                needsSync = false;
            }
        }
    }

    /**
     * Fills the track info fields from an item and optional stream metadata. With metadata the
     * title gains the song title after a blank line when one exists, and the status block lists
     * online state, current and unique listeners, peak, maximum and bitrate on separate lines;
     * without it the status block is empty. Artist, year and album are set empty, so
     * onPrepareDialog hides their sections, and the description comes from the item. The item must
     * not be null, since its title is read on every path.
     */
    void updateTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Compared by identity with StreamMetadata.empty(), so only the instance that call returns
        // is treated like null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String br = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + br + br +
                                 metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            // A status of 0 reads as offline and any other value as online; line.separator puts
            // each line on its own row.
            trackInfoShoutcast = (metadata.getStatus() != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + br +
                    getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners()) + br +
                    getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners()) + br +
                    getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners()) + br +
                    getString(R.string.metadata_bitrate,
                            metadata.getBitrate());
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoAlbum = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Ends a track info fetch: drops the task and the pending track, then posts a PlayTrackTask2
     * holding the item and metadata to the activity's handler, so the dialog work runs on the
     * thread that created the activity.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        loadTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new PlayTrackTask2(this, item, metadata));
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon; a null mode throws, because switching on an
     * enum reads its ordinal.
     */
    void updateShuffleIcon(PlaylistMode playlistMode) {
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's, stores it under
     * PLAYLIST_MODE, updates the icon and shows a non-empty message. Turning shuffle on reshuffles
     * the screen list; the service list is reshuffled only when hasSameOrder says it differs from
     * the screen list, or when there is no screen list.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                boolean isSame = playlist != null ? serviceList.hasSameOrder(playlist) : false;
                if (!isSame) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        playlistMode.name());
                // commit writes before returning, so a getPlaylistMode call straight after sees
                // the new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Any mode that is not one of the three named ones shows the off icon; a null mode throws.
     */
    void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Puts the repeat mode on the service and the screen's playlist, updates the icon, stores it
     * under REPEAT_MODE and shows a non-empty message; unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows pause in place of play only when the caller says playback is on and the screen's
     * playlist is the service's; otherwise play shows. For example updatePlayPause(true) while the
     * service plays another playlist still shows play. Both buttons are looked up on first use.
     */
    void updatePlayPause(boolean useParam) {
        boolean playing = useParam && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * path the service gives for that URI.
     */
    boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
               new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null string that differs from lastBad7Html; a null string is never new.
     */
    boolean isNewHtml(String html) {
        boolean result;
        result = html != null && !html.equals(lastBad7Html);
        return result;
    }

    /**
     * Starts the track at itemId: marks it current, hands the playlist to the service, syncs it
     * and sends the play action with TRACK_INDEX. If the service is not bound yet it is bound with
     * the same intent; otherwise the seek bar is refreshed at once. A list adapter must already be
     * set, since the item is read from it, and nothing is sent when that item is null or the
     * service is not connected.
     */
    void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        // The adapter is read at the playlist index, which equals the list position while
        // listOffset is 0.
        AudioItem item = (AudioItem) getListAdapter().getItem(itemId);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            // Auto play is turned off before the explicit play request is sent.
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", itemId);
            startService(startIntent);
            // Dropping the cached title view makes refreshSeekBar set the title from the service
            // again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the shown text instead of queueing a second
     * toast; null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * The total time view is looked up on first use and kept.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Package-visible so the receivers can set the elapsed time; the view is looked up on first
     * use and kept.
     */
    final void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Builds a playlist with the usual name and current modes but no tracks, publishes it as the
     * manager's current playlist and asks the manager to expand it from the four track resource
     * arrays, saving it to the JSON file afterwards. The result arrives as PLAYLIST_EXPANDED or an
     * ERROR broadcast, and the refresh spinner shows meanwhile. If the builder returns null, a
     * toast appears and the list is rebound to the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio113344_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setName("Audio113344/playlist_565727_495624_113344")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if (newPlaylist != null) {
            // Published before the service is started, so it is in place when the EXPAND request
            // is handled.
            Audio113344_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio113344_track_files);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio113344_track_titles);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio113344_track_descriptions);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio113344_track_types);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME",
                    "Audio113344_playlist.json");
            intent.putExtra(
                    "com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it is saved in
     * onSaveInstanceState and compared by the receivers.
     */
    final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reads REPEAT_MODE from the activity's shared preferences, giving OFF when nothing is stored;
     * a stored name that is not a RepeatMode constant makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode result = null;
        // If our preferences say something, use that mode
        SharedPreferences prefs = getSharedPreferences(
                "com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        // Otherwise take the mode from the playlist, the service or the default
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Reads PLAYLIST_MODE from the same preferences, giving SEQUENTIAL when nothing is stored; a
     * stored name that is not a PlaylistMode constant makes valueOf throw.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode result = null;
        // If our preferences say something, use that mode
        SharedPreferences prefs = getSharedPreferences(
                "com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = PlaylistMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        // Otherwise take the mode from the playlist, the service or the default
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                result = audioService.getPlaylistMode();
            }
            else {
                result = PlaylistMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first visible row and its pixel offset, which updateListView restores, plus the
     * playlist's player state and current index. For example, row 5 scrolled 12 pixels above the
     * top stores listIndex 5 and listTop -12.
     */
    private void saveListState() {
        ListView listView = getListView();
        int currentIndex = listView.getFirstVisiblePosition();
        View item = listView.getChildAt(0);
        // An empty list has no child views, so the offset is 0.
        int top = (item == null) ? 0 : item.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentIndex);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The gate used by the receivers and controls: true only when the service is connected, the
     * screen has a playlist, and isSamePlaylist matches it with the service's list.
     */
    final boolean isPlaybackActive() {
        return audioService != null &&
               playlist != null &&
                 playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A device without a TelephonyManager counts as having a phone; otherwise every phone type but
     * NONE counts.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephony != null) {
            result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Builds a plain text send intent describing what plays. A prepared service gives its
     * now-playing text, wrapped in listening_to unless empty or the no-track string, with a remote
     * item's URI added after a space; otherwise the playlist's current item is described by
     * buildListeningText. When both give nothing, listening_to wraps the app name for the theme.
     */
    private Intent createShareIntent() {
        // Describe the track that is playing or selected
        String artistText = "";
        if (audioService != null && audioService.isPrepared()) {
            String titleText = audioService.getNowPlayingText();
            if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                artistText = getString(R.string.listening_to, titleText);
            }
            AudioItem item = audioService.getCurrentItem();
            if(item != null && item.isRemote()) {
                if(artistText.length() > 0) {
                    artistText += " ";
                }
                artistText += item.getUri();
            }
        }
        else if(playlist != null && playlist.getCurrentIndex() != -1) {
            // Reached only when the service is missing or not prepared and the playlist has a
            // current index.
            artistText = buildListeningText(playlist.getCurrentItem());
        }

        // Nothing to report, so fall back to the theme's title
        if (artistText.length() == 0) {
            artistText = getString(R.string.listening_to, ThemeHelper.getAppName(this, theme));
        }

        // Create an intent to share the result
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, artistText);

        return sendIntent;
    }

    /**
     * The refresh menu item may not exist yet when a load or expansion starts in onCreate, so the
     * request is remembered in showProgressWhenReady and onCreateOptionsMenu shows it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            showProgressWhenReady = false;
        }
        else {
            showProgressWhenReady = true;
        }
    }

    /**
     * Also drops a remembered request, so a later menu creation does not show a spinner for work
     * that has ended.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        showProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and, when this playlist is the service's, enables it, sets its
     * range to the track duration and its position, updates both time labels and attaches a seek
     * listener; otherwise it disables it. A position or duration of -1 shows 0:00, and a track not
     * yet prepared leaves the bar at 0. While the service plays, progressUpdater is posted one
     * second later.
     */
    final void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // The title is set only when its view was dropped, as playTrack and onStop
                        // do.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener4(this));
                // Uses the service's own playing flag, so a prepared but paused track shows the
                // play button.
                updatePlayPause(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the screen's playlist as the manager's current one, then asks the manager to save
     * it to the JSON file; completion arrives as PLAYLIST_SAVED.
     */
    final void savePlaylistToFile() {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.action.SAVE",
                null, this, Audio113344_PlaylistManager.class);
        intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME",
                "Audio113344_playlist.json");

        Audio113344_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The helper runs before the default back handling.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and plays its current
     * index; pause and stop send the matching service actions. Previous and next go through the
     * service while this playlist is the service's, and otherwise only move the playlist's current
     * index and redraw the list. The shuffle box toggles sequential and shuffle, and the repeat
     * box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Buttons that need the service do
     * nothing while it is not connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Index 0 is sent when there is no playlist.
                    startIntent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE",
                            0);
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        // AdvanceMode.MANUAL is passed for a button press.
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle_box) {
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles context menu picks. The item id carries the list position and the group id the
     * action, and the position is shifted by listOffset into a playlist index. Groups 1 to 4 and 6
     * are the ones onCreateContextMenu adds; 11 to 19 handle downloads, cached files, progress and
     * playback. An unknown group goes to the superclass, and so does an item id of -1.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        int position = item.getItemId();
        if(position != -1) {
            result = true;
            // For example position 3 with listOffset 0 selects playlist index 3.
            position += listOffset;
            int id = item.getGroupId();
            switch(id) {
                // Set as ringtone
                case 1:
                    if(ringtoneEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                // Set as notification sound
                case 2:
                    if(notificationEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                // Set as alarm sound
                case 3:
                    if(alarmEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Share
                case 4:
                    // Describes the chosen row's item, not the one playing as createShareIntent
                    // does; the send starts only when an item was found.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String artistText = buildListeningText(audioItem);

                                // Nothing to report, so fall back to the theme's title
                                if (artistText.length() == 0) {
                                    artistText = getString(R.string.listening_to, ThemeHelper.getAppName(this, theme));
                                }

                                // Create an intent to share the result
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, artistText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Track info
                case 6:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The loading dialog picks the live or file branch in onPrepareDialog.
                            pendingTrack = audioItem;
                            // onPrepareDialog starts the fetch for pendingTrack when this dialog
                            // is shown.
                            showDialog(DIALOG_TRACK_LOADING);
                        }
                    }
                    break;

                // Download and play
                case 11:
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        // Live streams and items not marked downloadable are skipped.
                        if(selected != null && selected.isDownloadable() &&
                           !selected.getTrackType().isLiveStream())
                        {
                            // With the cache service bound it is called directly; otherwise the
                            // DOWNLOAD action starts the service with the URI and AUTOPLAY true.
                            if(cacheService != null) {
                                cacheService.download(selected.getUri(), false, true);
                            } else {
                                Intent intent = new Intent(
                                    "com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", selected.getUri());
                                intent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Download
                case 12:
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if(selected != null && selected.isDownloadable() &&
                           !selected.getTrackType().isLiveStream())
                        {
                            if(cacheService != null) {
                                cacheService.download(selected.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                    "com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", selected.getUri());
                                intent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancel download
                case 13:
                    // Cancelling needs the bound cache service; there is no start intent for it.
                    if(playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if(selected != null) {
                            cacheService.cancelDownload(selected.getUri());
                        }
                    }
                    break;

                // Play
                case 14:
                    playTrack(position);
                    break;

                // Play
                case 15:
                    playTrack(position);
                    break;

                // Pause
                case 16:
                    if(audioService != null) {
                        // Pause acts only when this row is the current track of the playlist the
                        // service holds.
                        boolean current = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) : false;
                        if(current) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                // Stop
                case 17:
                    if(audioService != null) {
                        boolean current = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) : false;
                        if(current) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Clear bookmark
                case 18:
                    if(audioService != null && playlist != null) {
                        boolean clear = false;
                        // For the row that is playing, the service seeks to 0 and the cached
                        // progress is reset when the cache service is bound; for other rows only
                        // the cached progress is reset, which needs that service. The list redraws
                        // only when something was cleared.
                        boolean restart = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if(restart) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(position), 0);
                            }
                            clear = true;
                        } else if(cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(position), 0);
                            clear = true;
                        }

                        if(clear) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete cached file
                case 19:
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if(selected != null) {
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(selected.getUri());
                            } else {
                                Intent intent = new Intent(
                                    "com.mivoro.KicauTengkekButo.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", selected.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        // Every handled group sets result, so the superclass is reached here only when the item id
        // was -1.
        return result ? result : (super.onContextItemSelected(item));
    }

    /**
     * Inflates the layout and control stub, wires the buttons to onClick, applies the theme and
     * background, restores track info and refresh state from the saved bundle, and then gets a
     * playlist. When the manager is idle, a playlist that needs no expanding is built straight
     * from the track arrays, while an expandable one is loaded from file, accepting a day-old copy
     * unless a track info fetch or dialog was open, in which case 0 is passed. When the manager is
     * busy, only the expandable flag and spinner are set and the running job's broadcast supplies
     * the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids of the inflated layout, so the findViewById calls below find
            // play, pause and the other controls.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitle = (TextView) stubView
                        .findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A colour string the parser rejects leaves the title in its default
                        // colour.
                        trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // Ignore
                    }
                }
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
        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        View boxView = findViewById(R.id.indicator_shuffle_box);
        if (boxView != null) {
            boxView.setOnClickListener(this);
        }
        boxView = findViewById(R.id.indicator_repeat_box);
        if (boxView != null) {
            boxView.setOnClickListener(this);
        }

        if (theme == -1) {
            theme = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, theme);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.audio113344_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB with alpha 0x7F, about half opaque, dark grey laid over the background image.
            frosting.setBackgroundColor(0x7F333333);
        }

        boolean justExpanded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog counts as just expanded, which makes the load
            // below pass a max age of 0.
            justExpanded = pendingTrack != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState
                    .getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            showProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        needsSync = false;
        if (!Audio113344_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Audio113344_track_types,
                            R.array.Audio113344_track_files);
            if (!playlistExpandable) {
                playlist = new PlaylistBuilder(this)
                        .setName("Audio113344/playlist_565727_495624_113344")
                        .setTracks(this,
                                R.array.Audio113344_track_files,
                                R.array.Audio113344_track_titles,
                                R.array.Audio113344_track_descriptions,
                                R.array.Audio113344_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();

                updateListView(listView);
            }
            else {
                needRefreshAction = true;
                if(!showingTrackInfo && !justExpanded) {
                    // One day in milliseconds: 1000*60*60*24 = 86,400,000.
                    loadPlaylist(1000 * 60 * 60 * 24 * 1);
                } else {
                    loadPlaylist(0);
                }
            }
        }
        else {
            // With a saved bundle the expandable and refresh flags were restored above, so they
            // are worked out here only on a fresh start.
            if (savedInstanceState == null) {
                // Activity was created just then, so read the playlist config
                // from the XML array resource
                playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Audio113344_track_types,
                                R.array.Audio113344_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio113344_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set up the activity to change the media volume by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this,
                (LinearLayout) findViewById(R.id.contentLayout));

        LifecycleHelper.register(this);

        // Get the current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // displayRotation stays -1 when no display is returned.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the menu for a long-pressed row. Each entry's item id is the raw list position and
     * its group id selects the action in onContextItemSelected. A row whose index the playlist
     * rejects gets no entries at all; the track info entry needs an item, and the ringtone entry
     * also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Group 6: track info
                menu.add(6,
                        info.position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(1,
                        info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2,
                        info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3,
                        info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                        info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates each dialog once: the about dialog, the track info dialog with an OK button and
     * cancel listener, and an indeterminate loading dialog with its own cancel listener. The
     * inflated track info view is kept in trackInfoView so onPrepareDialog can fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = AboutDialogBuilder.createAboutDialog(this);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater
                        .from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                        this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new SecondaryDialogClickListener(this))
                        .setOnCancelListener(new SecondaryDialogCancelListener(
                                this));
                dialog = alertBuilder.create();
                break;

            case DIALOG_TRACK_LOADING:
                ProgressDialog progress = new ProgressDialog(
                        this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new SecondaryLoadCancelListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, giving the share provider an intent built now, then the default
     * menu. The refresh item is kept only when needRefreshAction is set, and a spinner asked for
     * before the menu existed is shown at this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item
                        .getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(menu);
        return result;
    }

    /**
     * Cancels a running metadata task, allowing interruption, drops the pending track and the
     * service reference, and clears the background image's drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A tap plays the row; a negative index is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles menu items. Refresh saves the scroll position, then expands the playlist anew; share
     * starts a send built now. The shuffle items change the mode but leave result false, so the
     * item also goes on to ThemeHelper and the superclass. Repeat items count as handled only when
     * a playlist exists. Anything unhandled goes to ThemeHelper, then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                result = true;
                break;

            // Respond to the action bar's Share button
            case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (!result) {
            if (ThemeHelper.handleOptionsItem(this, item)) {
                result = true;
            }
            else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Saves the list scroll position and player state on each pause.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills dialogs each time they are shown. For track info, artist, album, year, status and
     * description each show their heading, line and text only when the text is non-empty, and the
     * description also restores the saved scroll. For the loading dialog, a live stream URI unlike
     * lastBad7Html is fetched by CachedTrackLoader, a matching one is shown at once with empty
     * metadata, an asset is read by MetadataTask, and any other file by FileInfoTask; with no
     * pending track an error toast is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Add the track title, if we have it
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        // An empty or missing title shows the track_has_no_title string.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View lineView = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView
                        .findViewById(R.id.album_heading);
                lineView = trackInfoView
                        .findViewById(R.id.album_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView
                        .findViewById(R.id.year_heading);
                lineView = trackInfoView
                        .findViewById(R.id.year_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView
                        .findViewById(R.id.description_heading);
                lineView = trackInfoView
                        .findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so it runs after the text is laid out, when the saved scrollY
                            // can be reached.
                            scrollView.post(new SecondaryScrollToPositionTask(this, scrollView));
                        }
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_TRACK_LOADING) {
            AudioItem item = pendingTrack;
            if(item != null) {
                if(item.getTrackType().isLiveStream()) {
                    // A URI equal to lastBad7Html skips the fetch and shows empty metadata
                    // straight away.
                    if(isNewHtml(item.getUri())) {
                        pendingTrack = item;
                        SecondaryPlaybackErrorListener infoListener = new SecondaryPlaybackErrorListener(this, item);
                        CachedTrackLoader task = new CachedTrackLoader(infoListener);
                        loadTask = task;
                        task.execute(item.getUri());
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrack = item;
                    SecondaryMetadataLoadedListener loadedListener = new SecondaryMetadataLoadedListener(this, item);
                    if(item.isAsset()) {
                        MetadataTask task = new MetadataTask(loadedListener);
                        loadTask = task;

                        try {
                            String filePart = item.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // For example folder music and file a.mp3 give music/a.mp3; a null or
                            // empty folder leaves the file name as it is.
                            String path = ((folder != null && !"".equals(folder)) ?
                                folder + "/" + filePart :
                                filePart);
                            // AssetManager.openFd works only on assets stored uncompressed; an
                            // IOException ends the fetch and posts SecondaryTrackLoadTask.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Both are cleared so the failed fetch is not saved and restarted
                            // after recreation.
                            loadTask = null;
                            pendingTrack = null;
                            if(handler != null) {
                                handler.post(new SecondaryTrackLoadTask(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(loadedListener);
                        loadTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                if(handler != null) {
                    handler.post(new SecondaryTrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the modes read from preferences; a
     * repeat mode outside the three named ones checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu
                        .findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, repeats the manager's last step: an EXPANDED status starts a new
     * expansion, a SAVED one a load that accepts a day-old file, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus readStatus = Audio113344_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24 * 1);
            }
        }
    }

    /**
     * Stores the list state here; onResume hands it to the list view.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * The saved list state is applied once and then dropped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(listState != null) {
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
     * Saves the list scroll, pending fetch, track info texts and dialog scroll, refresh flags and
     * title so onCreate and onRestoreInstanceState can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is measured only while the info dialog is open; otherwise the key is left out
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                showProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services unless already bound or requested, registers each of the
     * three receivers not yet registered, and refreshes the seek bar. The player bind uses the
     * START action with player type 0.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);

        ThemeHelper.updateActionBar(getSupportActionBar(), theme);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivoro.KicauTengkekButo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // Both binds share one request flag, and onStop unbinds both together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED");
            filter.addAction("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivoro.KicauTengkekButo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio113344$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio113344$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivoro.KicauTengkekButo.Audio113344.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio113344$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * refresh task, unbinds, unregisters the receivers and drops cached views, so broadcasts stop
     * reaching the activity until the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio113344_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // Both connections are unbound only when serviceBound is set; resetting both flags lets
        // the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}
