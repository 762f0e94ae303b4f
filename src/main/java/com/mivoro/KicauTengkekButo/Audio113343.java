/*
 * Drives the playlist screen of an audio player. It builds or loads a playlist from resource
 * arrays and shows it in a list. It sends play, pause, stop, skip, seek, ringtone and download
 * requests to AudioService, AudioCacheService, SetRingtoneService and the playlist manager, as
 * intents or direct calls. onStart binds both services and registers three broadcast receivers,
 * and onStop undoes both. Results come back through those receivers and the service connections,
 * which call the package-private methods here. The local playlist field is kept in step with the
 * service's playlist, and most controls act on the service only while isPlayingPlaylist holds.
 */
package com.mivoro.KicauTengkekButo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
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
import android.os.IBinder;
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

public class Audio113343 extends SherlockListActivity implements
        View.OnClickListener {
    /**
     * Created when the activity is constructed, so the runnables posted to it run on the UI thread
     * that creates activities.
     */
    private final Handler handler = new Handler();

    /**
     * Dialog ids passed to showDialog and removeDialog and routed by onCreateDialog and
     * onPrepareDialog.
     */
    private static final int ABOUT_DIALOG = 0;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int LOAD_TRACK_INFO_DIALOG = 3;
    /**
     * Set by StreamInfoRunnable when the track info dialog opens. onPrepareDialog fills that
     * dialog only while this is true, and the flag is carried across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the track info dialog sections. setTrackInfo fills them, they survive recreation
     * through the saved state, and an empty or null one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the track info text. It is captured in onSaveInstanceState and set to 0 for
     * each newly shown dialog.
     */
    int trackInfoScrollY;
    /**
     * Kept from onCreateDialog so that onPrepareDialog and onSaveInstanceState can reach the
     * dialog's child views.
     */
    private View trackInfoView;

    /**
     * One connection object serves both the bind in onStart and the bind in playTrackAt, and the
     * same object is released in onStop.
     */
    private ServiceConnection audioConnection = new AudioConnection(this);

    /**
     * The item whose info is loading. It is saved under GettingTrackInfo, and once restored it
     * makes onCreate request the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info loader. onDestroy cancels it, and postTrackInfo or a failed asset open
     * clears it.
     */
    LoadTask infoLoadTask;
    /**
     * Compared with a live stream's URI by hasNewMetadata and kept in saved state. Being volatile,
     * a write made on one thread is visible to reads on another.
     */
    volatile String lastBad7Html;

    /**
     * Added to every list row index before the index is used as a playlist position, in
     * onListItemClick and in both context menu methods.
     */
    private int positionOffset;

    /**
     * -1 until onCreate resolves the theme through ThemeHelper.
     */
    int themeId = -1;
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * List view state written in onSaveInstanceState, applied once in onResume and then cleared.
     */
    private Parcelable listState;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, so each new message replaces the text of the one
     * Toast.
     */
    private Toast toast = null;

    /**
     * True from AudioConnection's connect callback until onStop or a disconnect.
     */
    boolean isServiceConnected = false;
    /**
     * Set when a bind is issued, so onStart does not bind a second time before the connect
     * callback arrives. It is cleared in onStop together with the unbind.
     */
    private boolean bindRequested = false;

    /**
     * Whether the track resource arrays describe an expandable playlist. It decides whether the
     * playlist goes through the playlist manager or is built directly. It also decides whether
     * onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, set only while needRefreshAction holds; the progress spinner is shown
     * as its action view.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a spinner request made before the options menu exists, so that onCreateOptionsMenu
     * can show the spinner later.
     */
    private boolean progressOnReady;

    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Switches that decide which context menu entries are added and acted on, and whether the
     * share action provider is set up.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    boolean debugLogging = false;

    /**
     * When true, track 0 starts as soon as both the list and the service are ready, in
     * updateListAdapter or AudioConnection, and the flag is then cleared.
     */
    boolean shouldAutoPlay;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    private ServiceConnection cacheConnection = new CacheConnection2(this);
    /**
     * Cache actions test audioCacheService itself, not this flag. When it is null they fall back
     * to intents where an intent path exists.
     */
    boolean isCacheServiceConnected;
    AudioCacheService audioCacheService;

    /**
     * Null until AudioConnection connects, and null again after onDestroy.
     */
    AudioService audioService;

    /**
     * Looked up again on every updateSeekBar call and cleared in onStop, so it can be null between
     * those points.
     */
    SeekBar seekBar;

    /**
     * The time labels are looked up on first use by setTimeTotal and setTimeCurrent and then
     * cached.
     */
    private TextView timeTotalView;
    TextView timeCurrentView;

    private ImageView backgroundImage;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared in onStop and in playTrackAt, so the next setTrackTitle looks the view up again.
     * updateSeekBar sets the title from the service only while this is null.
     */
    private TextView trackTitleView;
    /**
     * The last title text set. The receivers compare it with no_track, and it is saved and
     * restored across recreation.
     */
    String statusText;

    /**
     * Blinks the current-time label while playback is paused. startProgressBlink starts it and
     * showCurrentTime stops it.
     */
    ProgressIndicator progressTimer;
    /**
     * Posted on the seek bar to run one second after updateSeekBar, while the service is playing.
     */
    Runnable seekUpdater;
    /**
     * Cleared when the cache service disconnects.
     */
    CacheSyncTask currentTask;

    /**
     * The screen's playlist. It can become the very object the service holds, once AudioConnection
     * or PlaylistManagerReceiver shares it.
     */
    Playlist playlist;

    private static boolean enableAnimations = true;
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    private Audio113343$AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask infoTask;

    private Audio113343$SetRingtoneReceiver ringtoneReceiver;

    private Audio113343$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The blink timer and the seek updater both hold this activity, so they are built once per
     * instance.
     */
    public Audio113343() {
        progressTimer = new ProgressIndicator(new VisibilityToggleTask(this));
        seekUpdater = new ProgressUpdateTask(this);
    }

    /**
     * Builds share text for an item. It takes the title, then a parenthesised list of whichever of
     * artist, album and year are non-empty, then the URI for remote items, and wraps the result in
     * listening_to. Example: title Song, artist Band and album Live give "Song (Band, Live)". With
     * no title only the URI is used, if any, and the other parts are skipped. A null item gives an
     * empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";

        if (item != null) {
            s = item.getTitle();

            if (s == null || s.length() <= 0) {
                s = item.getUri();

                if (s != null && s.length() > 0) {
                    s = item.getUri();
                } else {
                    s = "";
                }
            } else {
                String awc = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean awcValid = awc != null && awc.length() > 0;
                boolean albumValid = album != null && album.length() > 0;
                boolean yearValid = year != null && year.length() > 0;

                if (awcValid || albumValid || yearValid) {
                    s += " (";

                    if (awcValid) {
                        s += awc;

                        if (albumValid) {
                            s += ", " + album;
                        }

                        if (yearValid) {
                            s += ", " + year;
                        }
                    } else if (albumValid) {
                        s += album;

                        if (yearValid) {
                            s += ", " + year;
                        }
                    } else if (yearValid) {
                        s += year;
                    }

                    s += ")";
                }

                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.getUri();
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Checks a request and starts SetRingtoneService, or shows a long toast at the first check
     * that fails. The checks run in this order: external storage mounted, a playlist present, a
     * valid position, not a live stream, and the ringtone type allowed. The outcome arrives later
     * as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range position becomes null here and leads to the could-not-get-item
                // toast rather than an exception.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position)
                        : null;

                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isWifiOnly() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Reached when isWifiOnly is false, that is, when a TelephonyManager
                        // exists and reports PHONE_TYPE_NONE. Notification and alarm types are not
                        // affected.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);

                        intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeLabel throws for any type other than ringtone, notification or alarm, the
            // only three passed in by onContextItemSelected.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver. The
     * maximum age travels as an extra and is interpreted by the manager.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.action.LOAD", null, this,
                Audio113343_PlaylistManager.class);

        intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113343_playlist.json");
        intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Shows the current playlist. The first call creates a PlaylistAdapter, and later calls only
     * swap its playlist. A null listView makes the whole method do nothing.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio113343));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the scroll position that savePlaylistState wrote to the activity's own
            // preferences. With nothing saved, the list starts at row 0 with offset 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Autoplay starts track 0 only when the service is idle, or stopped on a different
            // playlist. A service stopped on this same list is left alone. The flag is cleared
            // either way, so one request plays at most once.
            if (shouldAutoPlay && playlist != null && audioService != null) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isIdle() || (audioService.isStopped() && !isSameList)) {
                    playTrackAt(0);
                }

                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Fills the track info fields. With real stream metadata, the title becomes the item title,
     * two line separators and the stream's song title. Example: Radio and Tune give "Radio", a
     * blank line, "Tune". The stream section then lists status (online when getStatus is
     * non-zero), current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are always emptied, so their sections stay hidden.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The identity test against StreamMetadata.empty() treats that shared instance the same as
        // null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }

            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Called once stream info is ready. Clearing pendingTrackItem first stops onSaveInstanceState
     * from storing it, so a recreated screen does not load again. The dialog work runs later
     * through StreamInfoRunnable on the handler's thread.
     */
    void postTrackInfo(AudioItem item, StreamMetadata metadata) {
        infoLoadTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new StreamInfoRunnable(this, item, metadata));
        }
    }

    /**
     * Any mode other than SHUFFLE, including unexpected ones, shows the off icon.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));

                break;
            case SHUFFLE:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));

                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));

                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode for getShuffleMode and shows an optional toast. The local list is
     * reshuffled every time SHUFFLE is chosen. The service list is reshuffled only when there is
     * no local list or when hasSameOrder reports a different order from the local one.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService
                .getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                boolean differentList = playlist != null ? !servicePlaylist
                        .hasSameOrder(playlist) : true;

                if (differentList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the next getShuffleMode call already reads the new
        // value.
        SharedPreferences prefs = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator clicks pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Each RepeatMode has its own icon, and the default branch shows the off icon for anything
     * else.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));

                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));

                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));

                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));

                break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, updates the icon, and
     * stores the mode under REPEAT_MODE for getRepeatMode. Unlike shuffle, the service gets the
     * mode through its own setter rather than through its playlist.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is made visible. Pause shows only when playing is true and the
     * service holds this screen's playlist; play shows otherwise. Each button is looked up on
     * first use, and a missing one is skipped.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean isPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the file path the
     * service gives for it exists on disk.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the string is non-null and differs from lastBad7Html. onPrepareDialog passes a
     * live stream's URI here and fetches statistics only when this holds.
     */
    boolean hasNewMetadata(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBad7Html));
    }

    /**
     * Plays a list row. The local cursor moves to position, the service receives this playlist
     * with autoplay off, and a play intent carries the index. The item is read through the list
     * adapter, so the adapter must already be set, and a null item sends nothing. If the service
     * is not bound yet, the same intent is used to bind; otherwise the seek bar is refreshed.
     */
    void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(position);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", position);
                startService(intent);

                // Makes setTrackTitle and updateSeekBar look the title view up again.
                trackTitleView = null;

                if (!isServiceConnected) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the track it is currently on.
    void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or a null list, nothing changes. When the service holds no playlist,
        // newPlaylist is handed over without the index and state copy below.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepareComparison();

                // Identity is tested against the current local playlist field. When it holds, the
                // index search is skipped and only the player state is copied.
                if (!serviceList.isIdentical(playlist)) {
                    // A list that isSamePlaylist rejects stays in the service: the method returns
                    // without handing newPlaylist over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service is at index 2 playing item X, and X is at index 4 of
                    // newPlaylist. The item at index 2 is not X, so indexOf returns 4 and
                    // newPlaylist's cursor moves there.
                    int currentIndex = serviceList.getCurrentIndex();

                    // The service's index is kept if it points, in the new list, at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first as an item
                    // and then by URI. The result is -1 when nothing is playing.
                    if (currentIndex == -1
                            || !AudioItem.isSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newPlaylist's own cursor as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's player state whether or not the index was
                // remapped.
                newPlaylist.setPlayerState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the one cached Toast gets the new text and is
     * shown again.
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
     * Routes the control buttons. Play, pause and stop go to the service as intents and need a
     * bound service. Prev and next go through the service while it plays this playlist; otherwise
     * they only move the local cursor and redraw the list. The two indicator boxes cycle the
     * shuffle and repeat modes. Clicks from other views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Before playing, the service gets this playlist. The index sent is the local
                // cursor, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", playlist != null ? playlist
                            .getCurrentIndex() : 0);

                    intent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);

                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on.
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(
                            PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));

                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));

                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Handles the list context menu. The menu item id carries the list row set in
     * onCreateContextMenu, positionOffset turns it into a playlist position, and the group id
     * picks the action. An id of -1 and unknown groups go to the superclass. Every known group
     * returns true even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;
        int position = menuItem.getItemId();

        if (position != -1) {
            position += positionOffset;

            switch (menuItem.getGroupId()) {
            // The three sound entries share setRingtone and differ only in the RingtoneManager
            // type. Each is also gated by its own menu flag.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case CONTEXT_MENU_ALARM:
                if (alarmMenuEnabled) {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                }

                break;
            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            // The share text is built from the chosen row's item, not from the
                            // playing track, and sent as plain text through ACTION_SEND.
                            String text = buildNowPlayingText(item);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    ThemeHelper.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {

                        // The item is kept so that onPrepareDialog, which runs as part of
                        // showDialog, knows which item to load.
                        pendingTrackItem = item;
                        showDialog(LOAD_TRACK_INFO_DIALOG);
                    }
                }

                break;
            case CONTEXT_MENU_PLAY:
                // Play and resume both start the row through playTrackAt.
                playTrackAt(position);
                break;
            case CONTEXT_MENU_RESUME:
                playTrackAt(position);
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                break;
            case CONTEXT_MENU_CLEAR_HISTORY_ITEM:
                if (audioService != null && playlist != null) {
                    boolean listChanged;

                    // For the service's current track, playback also seeks to 0. In both branches
                    // the cached progress for the row's URI is reset when the cache service is
                    // bound. If neither branch applies, the list is not redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(position), 0);
                        }

                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(position), 0);
                        listChanged = true;
                    } else {
                        listChanged = false;
                    }

                    if (listChanged) {
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case CONTEXT_MENU_DOWNLOAD_TO_DEVICE_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    // Only downloadable, non-live items are fetched. A bound cache service is
                    // called directly; otherwise an intent starts the service with the URI and the
                    // AUTOPLAY extra set to true for this entry.
                    if (item != null && item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.getUri(), false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.mivoro.KicauTengkekButo.extra.FROM_URI",
                                    item.getUri());

                            intent.putExtra(
                                    "com.mivoro.KicauTengkekButo.extra.AUTOPLAY",
                                    true);

                            startService(intent);
                        }
                    }
                }

                break;
            case CONTEXT_MENU_DOWNLOAD_TO_DEVICE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    // Same path as download-and-play, but the AUTOPLAY extra is false and the
                    // direct call's last argument is false.
                    if (item != null && item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.getUri(), false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.mivoro.KicauTengkekButo.extra.FROM_URI",
                                    item.getUri());

                            intent.putExtra(
                                    "com.mivoro.KicauTengkekButo.extra.AUTOPLAY",
                                    false);

                            startService(intent);
                        }
                    }
                }

                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; no intent is sent when it is not bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.getUri());
                    }
                }

                break;
            case CONTEXT_MENU_REMOVE_FROM_DEVICE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        // Deletion falls back to a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.getUri());
                        } else {
                            Intent intent = new Intent(
                                    "com.mivoro.KicauTengkekButo.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.mivoro.KicauTengkekButo.extra.FROM_URI",
                                    item.getUri());

                            startService(intent);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);

            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);

            break;
        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);

            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeLabel;
    }

    /**
     * The label is looked up on first use; if the layout has no such view, the text is dropped.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    final void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the track resources into a playlist. A named playlist
     * with the stored modes and owner, built without setTracks, is registered with the manager
     * first. The intent carries the four resource array ids and the save filename. The result
     * comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which hides the spinner
     * started here. If the builder returns null, a toast appears and the list is refreshed with
     * the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio113343_PlaylistManager.class);

        Playlist newList = new PlaylistBuilder(this)
                .setName("Audio113343/playlist_565727_495624_113343")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

        if (newList != null) {
            Audio113343_PlaylistManager.setCurrentPlaylist(newList);

            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio113343_track_files);

            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio113343_track_titles);

            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio113343_track_descriptions);

            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio113343_track_types);

            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113343_playlist.json");
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            showProgressAction();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();

            updateListAdapter(getListView());
        }
    }

    /**
     * The text is stored in statusText even when the view is absent, so it still reaches the saved
     * state.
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
     * Reads the mode stored under REPEAT_MODE, with OFF as the default. Enum.valueOf never returns
     * null, so the playlist and service fallbacks run only when getSharedPreferences returns null.
     * A stored name that is not a RepeatMode constant throws IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name()));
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
     * Records the first visible row and its pixel top, which updateListAdapter later passes to
     * setSelectionFromTop. Example: row 7 scrolled 20 pixels above the list top stores 7 and -20.
     * When a playlist exists, the player state and current track are stored with them.
     */
    private void savePlaylistState() {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);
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
     * True when the service holds a list that isSamePlaylist accepts against the local one. Most
     * service actions and every AudioServiceReceiver update depend on this check.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the pause blink and leaves the label visible. It does nothing until the current-time
     * view has been looked up.
     */
    void showCurrentTime() {
        if (progressTimer != null && timeCurrentView != null) {
            progressTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports any phone type
     * other than PHONE_TYPE_NONE; it is false only for a reported PHONE_TYPE_NONE.
     */
    private boolean isWifiOnly() {
        TelephonyManager telphonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telphonyManager == null
                || telphonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the share intent. With a prepared service, the text is the now-playing text (unless
     * it is empty or equals no_track), plus the URI for remote items. Otherwise the local current
     * item goes through buildNowPlayingText. An empty result falls back to listening_to with the
     * app name.
     */
    private Intent buildShareIntent() {
        String text = "";

        if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();

            if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();

            if (item != null) {
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.getUri();
                }
            }
        } else if (playlist != null) {
            // A cursor of -1 means the local playlist has no current track, so the text stays
            // empty.
            if (playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
        }

        if (text.length() == 0) {
            text = getString(R.string.listening_to,
                    ThemeHelper.getAppName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        return intent;
    }

    /**
     * Puts the spinner on the refresh item. Before the options menu exists, it sets
     * progressOnReady instead, so that onCreateOptionsMenu shows the spinner later.
     */
    private void showProgressAction() {
        if (refreshItem != null) {
            refreshItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);

            progressOnReady = false;
        } else {
            progressOnReady = true;
        }
    }

    /**
     * Unlike updateSeekBar, this keeps an existing seekBar reference and looks it up only when
     * null.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeCurrent("0:00");
    }

    /**
     * Also drops any pending request, so a later menu creation does not show the spinner.
     */
    final void hideProgressAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        progressOnReady = false;
    }

    /**
     * Refreshes the seek bar from the service; the bar is enabled only while the service holds
     * this playlist. When the service is prepared, the maximum is the duration, and a position or
     * duration of -1 shows as 0:00. While playing, seekUpdater is posted to run one second later.
     * The listener and the play/pause buttons are refreshed on every enabled call.
     */
    final void updateSeekBar() {
        // Looked up on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only while the view is not yet cached,
                    // as after playTrackAt or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int totalDuration = audioService.getDuration();

                    if (totalDuration != -1) {
                        setTimeTotal(TimeFormatter.format(totalDuration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The save intent carries only the filename; the manager works from the playlist registered
     * through setCurrentPlaylist, which happens before startService.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.action.SAVE", null, this,
                Audio113343_PlaylistManager.class);
        intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113343_playlist.json");
        Audio113343_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Paired with showCurrentTime, which stops the same timer.
     */
    void startProgressBlink() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

    /**
     * The icons follow the stored preference modes, not the playlist's own fields.
     */
    void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the screen. It inflates the player controls, wires the click listeners, applies the
     * theme and background, and restores saved fields. It then obtains a playlist: built directly
     * from the resource arrays when not expandable, otherwise requested from the playlist manager,
     * which answers by broadcast. When the manager is already busy, nothing new is requested, and
     * the spinner is shown if the manager is expanding. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Set up player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View controlsLayout = stub.inflate();

            // With no inflated layout the stub is hidden. The lookups below then find nothing, and
            // each one is guarded.
            if (controlsLayout == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleText = (TextView) controlsLayout
                        .findViewById(R.id.track_title);

                if (titleText != null) {
                    // A color string that ColorParser rejects leaves the default text color.
                    try {
                        titleText.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        // Do nothing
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        View indicator = findViewById(R.id.indicator_shuffle_box);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = findViewById(R.id.indicator_repeat_box);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false,
                    homeAsUpHelper.shouldUseHomeAsUp(this, "list"));

            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

        boolean handlePlaylist = false;

        ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.audio113343_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);

        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7f333333);
        }

        // The fields restored here use the same keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");

            lastBad7Html = savedInstanceState
                    .getString("LastBad7Html");

            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");

            // A pending info request sets the maximum age of the load below to 0.
            if (pendingTrackItem != null) {
                handlePlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressOnReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        shouldAutoPlay = false;

        // When the manager is neither loading nor expanding, expandability is worked out from the
        // track type and file arrays.
        if (!Audio113343_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio113343_track_types,
                    R.array.Audio113343_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: with no track info showing or pending, the age is 1000*60*60*24 =
                // 86,400,000 ms, one day; otherwise it is 0.
                long delay = (showingTrackInfo || handlePlaylist) ? 0
                        : 1000 * 60 * 60 * 24;

                loadPlaylist(delay);
            } else {
                // A non-expandable list is built directly from the four resource arrays, takes its
                // modes from preferences, and is shown at once.
                playlist = new PlaylistBuilder(this)
                        .setName("Audio113343/playlist_565727_495624_113343")
                        .setTracks(this, R.array.Audio113343_track_files,
                                R.array.Audio113343_track_titles,
                                R.array.Audio113343_track_descriptions,
                                R.array.Audio113343_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();

                updateListAdapter(listView);
            }
        } else {
            // After recreation the saved expandability is kept; only a fresh start works it out
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio113343_track_types,
                        R.array.Audio113343_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio113343_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        LifecycleHelper.register(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the row menu, but only for a valid playlist position. Entries use the raw row as
     * their id and their action as their group, which onContextItemSelected decodes. The ringtone
     * entry appears only when isWifiOnly is true, the same check setRingtone applies. The track
     * info entry appears only when the row has an item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + positionOffset;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                menu.add(CONTEXT_MENU_TRACK_INFO, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (isWifiOnly()) {
                    menu.add(CONTEXT_MENU_RINGTONE, info.position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates each dialog once per id, and onPrepareDialog fills it on every show. The track info
     * view is kept in trackInfoView for that purpose.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case ABOUT_DIALOG:
            dialog = AboutDialogBuilder.createAboutDialog(this);

            break;
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogClickListener(this))
                    .setOnCancelListener(new DialogCancelListener(this))
                    .create();

            break;
        case LOAD_TRACK_INFO_DIALOG:
            // Cancelling the progress dialog is handled by LoadCancelListener.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new LoadCancelListener(this));

            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu and then the default menu. The share provider gets an intent built
     * now, so it describes the track as it was at menu creation. The refresh item is kept only
     * while needRefreshAction holds, and a spinner requested earlier is shown on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            com.actionbarsherlock.view.MenuItem shareItem = menu
                    .findItem(R.id.share);

            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem
                        .getActionProvider();

                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressOnReady) {
                showProgressAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any info load, drops the pending item and the service reference, and clears both
     * drawables of the background image.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService service = audioService;

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A tap plays the row; a position that is negative after the offset is added is ignored.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position,
            long id) {
        int seekPosition = position + positionOffset;

        if (seekPosition >= 0) {
            playTrackAt(seekPosition);
        }

        super.onListItemClick(list, view, position, id);
    }

    /**
     * Handles action bar items; anything left unhandled goes to ThemeHelper and then to the
     * superclass. The shuffle entries change the mode but leave handled false, so they also reach
     * that fallback. The repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(
            com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }

            handled = true;

            break;
        case R.id.refresh:
            // The list position is saved before expansion replaces the playlist, so that
            // updateListAdapter can restore it afterwards.
            savePlaylistState();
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
        // The no_current_track toast is shown whether or not a playlist exists.
        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService service = audioService;
            }

            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

            handled = true;

            break;
        }

        if (!handled) {
            if (!ThemeHelper.handleOptionsItem(this, item)) {
                handled = super.onOptionsItemSelected(item);
            } else {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves the list position and current track each time the screen leaves the foreground, and
     * closes the retainingConfig window opened by onRetainNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Fills a dialog just before it shows. In track info, the artist, album, year, stream and
     * description sections each have a heading, line and text, shown only when the matching field
     * is non-empty. The title falls back to track_has_no_title. For the loading dialog, the method
     * starts the loader that suits pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled until StreamInfoRunnable has set showingTrackInfo.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText
                                .setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);

                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);

                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);

                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);

                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);

                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);

                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);

                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted to the scroll view's queue, so it runs after this
                        // method has returned.
                        ScrollView scroller = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scroller != null) {
                            scroller.post(new ScrollToPositionTask2(
                                this, scroller));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == LOAD_TRACK_INFO_DIALOG) {
            AudioItem item = pendingTrackItem;

            // A live stream fetches statistics through CachedTrackLoader only when hasNewMetadata
            // accepts its URI; otherwise the dialog opens at once with empty metadata. Other items
            // go through MetadataTask for assets and FileInfoTask otherwise.
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    if (hasNewMetadata(item.getUri())) {
                        pendingTrackItem = item;

                        PlaybackErrorListener listener = new PlaybackErrorListener(
                            this, item);

                        CachedTrackLoader loader = new CachedTrackLoader(
                            listener);

                        infoLoadTask = loader;
                        loader.execute(new String[]{item.getUri()});
                    } else {
                        postTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    MetadataLoadedListener listener = new MetadataLoadedListener(
                        this, item);

                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        infoLoadTask = metadataTask;

                        try {
                            String fileName = item.getUri();
                            // Example: folder audio and URI a.mp3 open the asset audio/a.mp3; a
                            // null or empty folder opens the URI as given.
                            String folder = playlist != null ? playlist.getFolder() : null;

                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(
                                fileName);

                            metadataTask
                                    .execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and
                            // TrackLoadTask is posted instead of a loader.
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new TrackLoadTask(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        infoLoadTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no pending item, an error toast runnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Each time the menu is shown, the submenu entries that match the stored shuffle and repeat
     * modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuItem shuffleItem = menu
                .findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            com.actionbarsherlock.view.SubMenu shuffleMenu = shuffleItem
                    .getSubMenu();

            if (shuffleMenu != null) {
                int itemId = getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                com.actionbarsherlock.view.MenuItem item = shuffleMenu
                        .findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        com.actionbarsherlock.view.MenuItem repeatItem = menu
                .findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            com.actionbarsherlock.view.SubMenu repeatMenu = repeatItem
                    .getSubMenu();

            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }

                com.actionbarsherlock.view.MenuItem item = repeatMenu
                        .findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, continues from the manager's last status. EXPANDED expands again,
     * SAVED loads the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            LifecycleHelper.onRestart();

            PlaylistStatus status = Audio113343_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Only the list state is read here; every other saved field was already restored in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * The saved list state is applied once and then cleared, so later resumes leave the list where
     * the user left it.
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

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate and onRestoreInstanceState read back. The dialog scroll offset
     * is written only while the track info dialog shows and has a scroll view; otherwise onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Written only while an info load is pending, which makes the recreated screen request the
        // playlist with a maximum age of 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService once, guarded by isServiceConnected and
     * bindRequested. Registers each of the three receivers that is not yet registered, then
     * refreshes the seek bar. onStop unbinds and unregisters, so each start and stop pair stays
     * balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ThemeHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);

        if (!isServiceConnected && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivoro.KicauTengkekButo.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED");
            filter.addAction("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivoro.KicauTengkekButo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio113343$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio113343$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivoro.KicauTengkekButo.Audio113343.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio113343$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs even before the service connects, in which case the bar is simply disabled.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding. It then cancels
     * infoTask, unbinds both services, unregisters the receivers, drops the cached views and hides
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio113343_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Both services are unbound under the audio connection's flag, since onStart binds them
        // together.
        if (isServiceConnected) {
            unbindService(audioConnection);
            unbindService(cacheConnection);

            isServiceConnected = false;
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

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideProgressAction();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Group ids of the context menu entries; onContextItemSelected switches on them.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CLEAR_HISTORY_ITEM = 18;
    private static final int CONTEXT_MENU_DOWNLOAD_TO_DEVICE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TO_DEVICE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_REMOVE_FROM_DEVICE = 19;

    /**
     * Connection to AudioService: hands the service to the screen and joins the screen's
     * playlist with the one the service holds.
     */
    static final class AudioConnection implements ServiceConnection {
        final Audio113343 host;

        AudioConnection(Audio113343 host) {
            this.host = host;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose service is an AudioService; any other
            // binder throws ClassCastException here.
            host.audioService = (AudioService) ((ServiceBinder) binder).getService();
            host.isServiceConnected = true;
            host.updateSeekBar();

            // A paused player makes the current time blink as soon as the screen connects.
            if (host.audioService.getState() == PlayerState.Paused) {
                host.startProgressBlink();
            }

            if (host.playlist != null) {
                Playlist servicePlaylist = host.audioService.getPlaylist();

                // A non-empty service playlist that matches the local one replaces it, so both
                // share one object; an empty or missing one is filled from the local playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A service playlist that does not match leaves both lists as they are.
                    if (host.playlist.matches(servicePlaylist)) {
                        host.playlist = servicePlaylist;
                        host.audioService.syncPlaylist();
                        host.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) host.getListAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    host.audioService.setPlaylist(host.playlist);
                    host.audioService.syncPlaylist();
                    host.audioService.setAutoPlay(false);
                }

                // A pending autoplay starts the first track once.
                if (host.shouldAutoPlay) {
                    host.playTrackAt(0);
                    host.shouldAutoPlay = false;
                }
            }

            // The icons are refreshed even when there is no local playlist.
            host.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            host.isServiceConnected = false;
        }
    }

    /**
     * Connection to AudioCacheService, bound beside AudioService.
     */
    static final class CacheConnection2 implements ServiceConnection {
        final Audio113343 host;

        CacheConnection2(Audio113343 host) {
            this.host = host;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder contract as AudioConnection, with AudioCacheService as the service.
            host.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            host.isCacheServiceConnected = true;
            // The cache service loads its state from this file as soon as it is bound.
            host.audioCacheService.requestLoad("Audio113343_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            host.isCacheServiceConnected = false;
            // Any cache task reference is dropped along with the connection.
            host.currentTask = null;
        }
    }

    /**
     * Seeks the player when the user drags the seek bar.
     */
    static final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
        final Audio113343 host;

        SeekBarListener3(Audio113343 host) {
            this.host = host;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags act; progress set in code, as by updateSeekBar or a POSITION_CHANGED
            // broadcast, is ignored. The time label follows the drag even when the service holds
            // another playlist, but seeking needs isPlayingPlaylist.
            if (fromUser && host.audioService != null) {
                if (host.isPlayingPlaylist()) {
                    host.audioService.seekTo(progress);
                }

                host.setTimeCurrent(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Shows the track info dialog once a live stream's statistics have arrived.
     */
    static final class StreamInfoRunnable implements Runnable {
        final Audio113343 host;
        final AudioItem item;
        final StreamMetadata metadata;

        StreamInfoRunnable(Audio113343 host, AudioItem item, StreamMetadata metadata) {
            this.host = host;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            // Removing the loading dialog, rather than dismissing it, makes its next showDialog go
            // through onCreateDialog again.
            host.removeDialog(LOAD_TRACK_INFO_DIALOG);
            // The fields and showingTrackInfo are set before showDialog because onPrepareDialog
            // reads them, and the scroll offset starts at the top.
            host.setTrackInfo(item, metadata);
            host.trackInfoScrollY = 0;
            host.showingTrackInfo = true;
            host.showDialog(TRACK_INFO_DIALOG);
            host.hasNewMetadata(item.getUri());
        }
    }

}
