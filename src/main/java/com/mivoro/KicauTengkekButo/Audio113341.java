/*
 * Shows one fixed set of audio tracks as a list and controls their playback. It builds a Playlist
 * straight from resource arrays, or asks Audio113341_PlaylistManager to load or expand one and
 * waits for its broadcast. It then hands that playlist to a bound AudioService and shows it in the
 * list adapter. Buttons, menus and the seek bar send start intents to the service, while
 * AudioServiceReceiver broadcasts and the PositionUpdater runnable bring its state back to the
 * views. Binding and receiver registration happen in onStart and are undone in onStop. The
 * audioService and cacheService fields stay null until the two connection helpers fill them, so
 * nearly every method checks them first. A track info dialog is filled by background loaders whose
 * callbacks switch from the progress dialog to the info dialog.
 */
package com.mivoro.KicauTengkekButo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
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

public class Audio113341
    extends SherlockListActivity
    implements View.OnClickListener
{

    private static boolean sEnabled = true;
    /**
     * Shared by every instance; onCreate asks it whether the action bar's home button should act
     * as up for the "list" screen.
     */
    private static HomeAsUpHelper sScreenTracker = new HomeAsUpHelper();

    /**
     * The value -1 means the theme is not resolved yet. onCreate fills it once from ThemeHelper,
     * and the action bar styling and the app name used in share text reuse it.
     */
    int themeId = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop whenever it is set.
     */
    private AsyncTask trackInfoTask;
    private View trackInfoView;
    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must expand. It
     * decides whether onStop saves the playlist and whether onRestart reloads it, and it survives
     * recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point with both a playlist and a bound service plays track 0 and clears
     * the flag; onCreate resets it to false on every creation.
     */
    boolean needsPlaylistReload;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again on every
     * pause.
     */
    private boolean retainingConfig;
    /**
     * List scroll state taken from the bundle in onRestoreInstanceState, applied once in onResume
     * and then dropped so a later resume does not jump back.
     */
    private Parcelable listState;
    /**
     * Refresh entry of the options menu; it stays null when needRefreshAction is false or before
     * the menu is built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu replays it and hideActionProgress clears it.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is true for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Added to list positions to turn them into playlist indices in clicks, the context menu and
     * its handler.
     */
    private int listOffset;
    /**
     * Playlist shown by this screen. It is replaced by the PlaylistManager's result on load or
     * expand, and by the service's own object when AudioServiceConnection2 finds the two matching.
     */
    Playlist playlist;

    /**
     * Created lazily by showToast and reused, so a new mode message replaces the text of the
     * previous one.
     */
    private Toast toast = null;

    // audio mode variables
    boolean serviceBound = false;
    /**
     * Set while a bind is in flight, so onStart and playTrackAt do not bind again; onStop clears
     * it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Null until AudioServiceConnection2 connects and again after onDestroy, which is why every
     * use is checked first.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Vertical scroll of the info dialog; it is read from the dialog in onSaveInstanceState and
     * applied by TrackInfoScroller.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog (id 2). It lives in fields and in the saved bundle so
     * onPrepareDialog can rebuild the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text put in the title view. The stop handling compares it with the no_track string, and
     * it is saved so the title returns after recreation.
     */
    String statusText;
    /**
     * True while dialog 2 should be showing. The dialog's OK and cancel listeners clear it, and
     * onPrepareDialog fills the views only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Feature switches used by the context menu, its handler and the options menu; each starts
     * true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Flipped by ProgressTickListener on each tick so the current time label alternates between
     * visible and invisible.
     */
    boolean isLoading = false;
    /**
     * Created on the thread that creates the activity, so runnables posted from loader callbacks
     * run there and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Item whose info is requested or loading. It is saved under GettingTrackInfo, so a load in
     * progress starts again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info loader, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    LoadTask loadTask;
    /**
     * Set by CacheCallback for error codes -3 and -1. A live stream with this URI skips the load
     * and shows empty statistics, and the value is kept in the saved bundle.
     */
    volatile String lastBad7Html;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * One connection object per activity, because bindService and unbindService must receive the
     * same instance.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection2(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);

    /**
     * Runs ProgressTickListener while the player is paused to make the current time blink;
     * stopTimeBlink stops it and shows the label again.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new ProgressTickListener(this));

    /**
     * A single instance, so updateSeekBar and the runnable itself post the same object.
     */
    Runnable positionUpdater = new PositionUpdater(this);

    private ImageView backgroundImage;
    /**
     * View references are looked up on first use and cached; onStop clears trackTitleView and
     * seekBar so they are found again after a restart.
     */
    private TextView trackTitleView;
    private TextView timeTotalView;
    TextView timeCurrentView;
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared when the cache service disconnects.
     */
    AsyncTask pendingTask;
    boolean cacheConnected;
    /**
     * Set by CacheServiceConnection2. Download, cancel, delete and progress actions go to it
     * directly while it is bound, and download and delete go by intent otherwise.
     */
    AudioCacheService cacheService;

    /**
     * Builds the share label from the title and a bracketed list of the non-empty artist, album
     * and year, joined by ", ". Remote items also get their URI. With no title only the URI is
     * used, and a null item gives an empty inner text. The result is passed through the
     * listening_to format string. Example: title "Song", artist "A", no album, year "2001" gives
     * "Song (A, 2001)", and a remote item adds " " and its URI.
     */
    private String buildTrackLabel(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.getTitle();
            if ((title != null) && (title.length() > 0)) {
                String part = item.getArtist();
                String alb = item.getAlbum();
                String yr = item.getYear();
                boolean hasPart = (part != null) && (part.length() > 0);
                boolean hasAlb = (alb != null) && (alb.length() > 0);
                boolean hasYear = (yr != null) && (yr.length() > 0);
                // The brackets are added only when at least one part is present; the nested
                // branches put a comma before every part except the first one present.
                if (hasPart || hasAlb || hasYear) {
                    String append = " (";
                    if (hasPart) {
                        append += part;
                        if (hasAlb) {
                            append += ", " + alb;
                        }
                        if (hasYear) {
                            append += ", " + yr;
                        }
                    } else if (hasAlb) {
                        append += alb;
                        if (hasYear) {
                            append += ", " + yr;
                        }
                    } else if (hasYear) {
                        append += yr;
                    }
                    append += ")";
                    title += append;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            } else {
                // A null or empty title falls back to the URI alone, without the bracketed
                // details.
                title = item.getUri();
                // A null URI becomes an empty string, so String formatting does not insert the
                // text "null".
                if ((title == null) || (title.length() <= 0)) {
                    title = "";
                } else {
                    title = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Checks external storage, then the playlist, the index, whether the item is a live stream,
     * and the phone state, in that order, and shows a toast for the first check that fails. Only
     * when every check passes is SetRingtoneService started with the item, the playlist folder and
     * the type. ringtoneTypeName throws for any type other than alarm, notification or ringtone,
     * so callers must pass one of those three.
     */
    private void setRingtoneFor(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneIdle() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                        setRingtoneService.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        setRingtoneService.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        setRingtoneService.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneService);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the PlaylistManager service to read the saved JSON playlist, passing maxAge in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, which then either adopts the list or expands it from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent getTracksFromPlaylistManager = new Intent(
                "com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.action.LOAD",
                null,
                this,
                Audio113341_PlaylistManager.class);
        getTracksFromPlaylistManager.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME",
                                                    "Audio113341_playlist.json");
        getTracksFromPlaylistManager.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                    maxAge);
        startService(getTracksFromPlaylistManager);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into the existing
     * one. It then restores the row and pixel offset saved by savePreferences, so the list returns
     * to where the user left it. A null list view skips everything, including the autoplay check.
     */
    private void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio113341);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // Works on getListView() rather than the parameter; missing keys give index 0 and
                // offset 0, the top of the list.
                getListView().setSelectionFromTop(index, top);
            }
            if (needsPlaylistReload && (playlist != null) && (audioService != null)) {
                boolean listsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start from track 0 if the service has loaded nothing yet, or if it is stopped and
                // holds a different playlist. needsPlaylistReload is cleared afterwards so this
                // happens only once per reload.
                if (audioService.isIdle() || (audioService.isStopped() && !listsMatch)) {
                    playTrackAt(0);
                }
                needsPlaylistReload = false;
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata the title gets the current
     * song after a blank line, and the statistics text lists status, listeners, peak, max and
     * bitrate on separate lines. With null or the StreamMetadata.empty() instance, compared by
     * reference, only the title is set and the statistics are blank. Artist, album and year are
     * cleared in every case, and the description comes from the item.
     */
    void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners())))
                    .append(separator)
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
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the service gives for that URI.
     */
    boolean isCached(String uri) {
        return (cacheService != null)
                && (uri != null)
                && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null value counts as not different, and a URI equal to the recorded failed one also gives
     * false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null) && !html.equals(lastBad7Html);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when play is requested and the
     * service holds this screen's playlist. Example: play true while the service plays another
     * playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean doingThis = play && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the index current, then, if the adapter has an item there and the service is bound,
     * hands the playlist to the service and starts it at that index. trackTitleView is cleared so
     * updateSeekBar sets the title again from the service. If no bind is active, the same intent
     * is used to bind, and the connection callback refreshes the seek bar; otherwise the seek bar
     * is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // getListAdapter() must already be set, because its result is used without a check.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
            Intent playAudioIntent = new Intent(audioService.getPlayAction(), null,
                Audio113341.this, audioService.getClass());
            playAudioIntent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", index);
            startService(playAudioIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Keeps the playlist held by the service in step with a freshly loaded playlist.
    void syncServicePlaylist(Playlist plManPlaylist) {
        if ((audioService != null) && (plManPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Comparisons made below through isIdentical and isSamePlaylist depend on this call being
                // made first.
                Playlist.prepareComparison();
                // When the service already holds this very object nothing is remapped. When it
                // holds a playlist that is not the same list, the method returns without handing
                // the new one over.
                if (!audioServicePlaylist.isIdentical(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(plManPlaylist)) {
                        return;
                    }
                    // if still playing this playlist
                    // get the item we were playing, and set
                    // index to that item
                    int index = audioServicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.isSame(plManPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = plManPlaylist.indexOf(item);
                            if (index == -1) {
                                // track might have moved
                                // indices but we could still
                                // have newer info
                                index = plManPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (plManPlaylist.isValidIndex(index)) {
                        plManPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service holds any playlist, including an
                // identical one.
                plManPlaylist.setPlayerState(audioService.getState());
            }
            // Also reached when the service has no playlist; the new list is then handed over
            // without any remapping.
            audioService.setPlaylist(plManPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Null or empty messages show nothing; the single Toast is reused so rapid taps update one
     * message.
     */
    private void showToast(String str) {
        if ((str != null) && (str.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String ringtoneType;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneType = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneType;
    }

    /**
     * Looks up the label once and caches it; if the layout has no such view, nothing happens.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    final void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Builds a named playlist with the stored modes and no tracks set, stores it statically in the
     * PlaylistManager, and sends the EXPAND intent with the four track resource arrays and the
     * file to save to. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING,
     * and both hide the spinner started here. If the builder returns null, a toast is shown and
     * the list is refreshed from the current playlist instead.
     */
    final void expandPlaylist() {
        // Build the playlist from the track resources and hand it to the PlaylistManager.
        Intent getTracksFromXML = new Intent("com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.action.EXPAND",
                                                    null,
                                                    getApplicationContext(),
                                                    Audio113341_PlaylistManager.class);
        Playlist xmlPlaylist = new PlaylistBuilder(this)
                                  .setName("Audio113341/playlist_565727_495624_113341")
                                  .setExpandMode(ExpandMode.AUTOMATIC)
                                  .setPlaylistMode(getPlaylistMode())
                                  .setRepeatMode(getRepeatMode())
                                  .setOwner(getClass().getName())
                                  .build();
        if (xmlPlaylist != null) {
            Audio113341_PlaylistManager.setPlaylist(xmlPlaylist);
            getTracksFromXML.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID",
                                            R.array.Audio113341_track_files);
            getTracksFromXML.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID",
                                            R.array.Audio113341_track_titles);
            getTracksFromXML.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                            R.array.Audio113341_track_descriptions);
            getTracksFromXML.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                            R.array.Audio113341_track_types);
            getTracksFromXML.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME",
                                            "Audio113341_playlist.json");
            getTracksFromXML.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(getTracksFromXML);
            showActionProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved with the
     * instance state.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads the stored name with OFF as the default. valueOf never returns null, so the playlist,
     * service and OFF fallbacks run only when getSharedPreferences returns null, and an unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default stored name.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String playlistModeName = settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(playlistModeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Records the first visible row and the pixel offset of its top edge, so updateListAdapter can
     * return to the same spot. It also stores the player state name and the current index when a
     * playlist exists. An empty list gives offset 0, and commit writes at once.
     */
    private void savePreferences() {
        // Save preferences
        int index = getListView().getFirstVisiblePosition();
        View listChild = getListView().getChildAt(0);
        int top = (listChild == null) ? 0 : listChild.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                prefsEditor.putInt("listTop", top);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.getPlayerState().name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Uses isSamePlaylist instead of identity, so a reloaded copy of the same list still counts as
     * playing.
     */
    final boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Makes the label visible again, because the blink may stop while the label is invisible.
     */
    void stopTimeBlink() {
        if ((progressIndicator != null) && (timeCurrentView != null)) {
            progressIndicator.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when no TelephonyManager is available or the device reports a phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneIdle() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Chooses the share text in this order: the service's now-playing text when the service is
     * prepared, skipping the no_track placeholder, plus the URI for a remote item; otherwise the
     * label of the playlist's current item; otherwise the app name. Example: a prepared service
     * with empty text and a remote item gives just the URI.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if ((audioService != null) && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && item.isRemote()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += item.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            shareText = buildTrackLabel(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }
        final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return sharingIntent;
    }

    /**
     * If the menu is not built yet, the request is kept in refreshPending and onCreateOptionsMenu
     * calls this again.
     */
    private void showActionProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Resets the bar to the start and the label to 0:00; the bar is looked up on first use.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Also clears the pending flag, so a later menu build shows no spinner.
     */
    final void hideActionProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Looks the bar up again on each call. It is enabled only while the service plays this
     * screen's playlist. When the player is prepared, it fills max, position and both time labels,
     * treating -1 as 0:00, and if playing it posts the position updater one second later. Each
     * call sets a new SeekListener. Otherwise the bar is disabled.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when trackTitleView is null, which is the case after
                    // playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores this screen's playlist statically in the PlaylistManager and asks the service to
     * write it to the JSON file; PlaylistManagerReceiver ignores the PLAYLIST_SAVED answer.
     */
    final void savePlaylist() {
        // Hand playlist to the PlaylistManager
        Intent savePlaylist = new Intent("com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.action.SAVE",
                null,
                Audio113341.this,
                Audio113341_PlaylistManager.class);
        savePlaylist.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME",
                                    "Audio113341_playlist.json");
        Audio113341_PlaylistManager.setPlaylist(playlist);
        startService(savePlaylist);
    }

    void startTimeBlink() {
        if (progressIndicator != null) {
            progressIndicator.start();
        }
    }

    /**
     * Icons follow the stored preferences through the getters, not the playlist object.
     */
    void updateModeIcons() {
        updatePlaylistModeIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, shuffling each one
     * when SHUFFLE is chosen. The service's list is not shuffled a second time when isIdentical
     * says it is the screen's own list. The mode is then stored as the default, and a non-empty
     * message is shown.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                if ((playlist == null) || !audioServicePlaylist.isIdentical(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updatePlaylistModeIcon(playlistMode);
        // Remember the mode as the default.
        SharedPreferences settings = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", playlistMode.name());
                ed.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode show the off icon.
     */
    private void updatePlaylistModeIcon(PlaylistMode playlistMode) {
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Any mode not listed shows the off icon.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Unlike the playlist mode, the repeat mode goes to the service itself rather than to its
     * playlist object, and to the screen's playlist.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIcon(repeatMode);
        // Remember the mode as the default.
        SharedPreferences settings = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Clears the loader and the pending item at once but posts the dialog switch, so
     * MetadataUpdater runs on the handler's thread.
     */
    private void postTrackInfo(AudioItem item, StreamMetadata meta) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new MetadataUpdater(this, item, meta));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // LifecycleHelper is told before the superclass finishes the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands the screen's playlist to the service and starts it at the playlist's
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playAudioIntent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playAudioIntent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
                    startService(playAudioIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist the command goes to the service; otherwise
                // only the screen's current index moves and the list redraws.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two modes; any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the list position, so adding listOffset gives the playlist index, and the
     * group id picks the action. Items with id -1 and unknown groups go to the superclass. Known
     * groups report handled even when their action did nothing, such as a null item or an unbound
     * service.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            int index = listOffset + itemId;
            switch (item.getGroupId()) {
                case 1:
                    // The feature flags are checked here as well as when the menu is built.
                    if (ringtoneEnabled) {
                        setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // Shares the item's label, using the app name when the label is empty, and
                    // starts no activity when the item or playlist is missing.
                    if (shareEnabled) {
                        Intent sharingIntent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String label = buildTrackLabel(selectedItem);
                                String shareText = (label.length() == 0)
                                        ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId))
                                        : label;
                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                sharingIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sharingIntent = null;
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case 6:
                    // Remembers the item and opens the progress dialog; onPrepareDialog then
                    // starts the matching loader.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Live streams and items not marked downloadable are skipped. Without a
                        // bound cache service the request goes as an intent with AUTOPLAY true.
                        // Group 12 differs only in passing false.
                        if ((selectedItem != null) && selectedItem.isDownloadable()
                                && !selectedItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.getUri(), false, true);
                            } else {
                                Intent download = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", selectedItem.getUri());
                                download.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", true);
                                startService(download);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem != null) && selectedItem.isDownloadable()
                                && !selectedItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.getUri(), false, false);
                            } else {
                                Intent download = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", selectedItem.getUri());
                                download.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the track at the index.
                    playTrackAt(index);
                    break;
                case 15:
                    playTrackAt(index);
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and the index
                    // is its current track.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resets the track's saved progress to 0. For the current track of a playing
                    // list it also seeks the service to 0. The list redraws only when something
                    // changed, which needs a bound cache service or the current-track case.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy directly when the cache service is bound, or by an
                    // intent otherwise.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.getUri());
                            } else {
                                Intent delete = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", selectedItem.getUri());
                                startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it an id from the stub.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)controls.findViewById(R.id.track_title);
                if (titleView != null) {
                    // A parse failure throws IllegalArgumentException, and the layout's own color
                    // then stays.
                    try {
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // keep the default text color
                    }
                }
            }
        }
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
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, sScreenTracker.shouldUseHomeAsUp(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio113341_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB value with alpha 0x7F, so the frosting is about half transparent over the
            // background image.
            frosting.setBackgroundColor(0x7F333333);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A pending info load counts as showing info, so the saved playlist is loaded below
            // with max age 0 instead of 24 hours.
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingItem != null) ? true : wasShowing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        needsPlaylistReload = false;
        // Without an active manager, an expandable playlist is loaded from its saved file,
        // accepted for up to 86400000 ms (24 hours), or with age 0 when info is being restored. A
        // plain playlist is built from the resource arrays and shown at once.
        if (!Audio113341_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio113341_track_types,
                    R.array.Audio113341_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setName("Audio113341/playlist_565727_495624_113341")
                        .setTracks(this,
                                R.array.Audio113341_track_files,
                                R.array.Audio113341_track_titles,
                                R.array.Audio113341_track_descriptions,
                                R.array.Audio113341_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                updateListAdapter(listView);
            }
        } else {
            // On a fresh start with an active manager, expandability is worked out again; after
            // recreation the saved flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio113341_track_types, R.array.Audio113341_track_files);
            }
            // A manager still expanding gets the spinner back, and PLAYLIST_EXPANDED later hides
            // it.
            if (Audio113341_PlaylistManager.isExpanding(this)) {
                showActionProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        LifecycleHelper.register(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the entries for groups 1 to 4 and 6 are added, each with the list position as item
        // id. The ringtone entry also needs isPhoneIdle, and the info entry needs a non-null item.
        // Rows outside the playlist get no entries.
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + listOffset;
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneIdle()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = AboutDialogBuilder.createAboutDialog(this);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new InfoDialogOkListener(this))
                        .setOnCancelListener(new InfoDialogCancelListener(this))
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showActionProgress();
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
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Negative indices are ignored; the superclass still sees the click.
        int index = listOffset + position;
        if (index >= 0) {
            playTrackAt(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // Only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // Scroll position and player state are saved on every pause.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the dialog view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after layout; before layout
                            // the content has no height to scroll into.
                            scrollView.post(new TrackInfoScroller(this, scrollView));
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
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    // A live stream whose URI equals lastBad7Html skips the network load and gets
                    // empty statistics, so only the title and description appear.
                    if (isDifferentFromLastHtml(item.getUri())) {
                        pendingItem = item;
                        CacheCallback callback = new CacheCallback(this, item);
                        CachedTrackLoader loader = new CachedTrackLoader(callback);
                        loadTask = loader;
                        loader.execute(new String[]{item.getUri()});
                    } else {
                        postTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback2 callback = new TrackInfoCallback2(this, item);
                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        loadTask = metadataTask;
                        try {
                            String uri = item.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ErrorNotifier(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        loadTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.getUri()});
                    }
                }
            } else if (handler != null) {
                handler.post(new NoTrackNotifier(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, EXPANDED status expands again from resources, SAVED reloads
        // the file with a 24-hour max age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio113341_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Only kept here; onResume applies it once the list has its adapter.
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Cleared after use so later resumes keep the user's current scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ThemeHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startAudio = new Intent("com.mivoro.KicauTengkekButo.audio.action.START", null, this,
                    AudioService.class);
            startAudio.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
            bindService(startAudio, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED");
            filter.addAction("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivoro.KicauTengkekButo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio113341_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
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
        hideActionProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public static class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        Audio113341 audio;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs further handling.
            if (!"com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This local shadows the activity field, which is reached as
            // Audio113341.this.statusText.
            String statusText = null;
            int setting = 0;
            if (isPlayingThisPlaylist()) {
                if ("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.STATE");
                    intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
                    PlayerState state = PlayerState.valueOf(stateString);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            if ((Audio113341.this.statusText != null)
                                    && !Audio113341.this.statusText.equals(getString(R.string.no_track))) {
                                // The title is blanked on stop unless it already shows the
                                // no_track text.
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek bar must already be cached; before that, position broadcasts
                        // are dropped.
                        setting = intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(setting);
                        setTimeCurrent(TimeFormatter.format(setting));
                    }
                } else if ("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    statusText = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While the player is stopped,
                    // real text is blanked unless the title already shows the placeholder.
                    if ((statusText == null) || (statusText.length() == 0)) {
                        statusText = getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getState() == PlayerState.Stopped)
                            && (Audio113341.this.statusText != null)
                            && !Audio113341.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                    setTrackTitle(statusText);
                } else if ("com.mivoro.KicauTengkekButo.broadcast.ERROR".equals(action)) {
                    statusText = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.ERROR_MESSAGE");
                    if (statusText != null) {
                        setTrackTitle(statusText);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // refresh only if the user hasn't hit play, or hit play on this playlist
                boolean refreshing = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist plManPlaylist = Audio113341_PlaylistManager.getPlaylist();
                if (plManPlaylist != null) {
                    // The stored modes override whatever modes the loaded file carried.
                    playlist = plManPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);
                    syncServicePlaylist(playlist);
                    // Update playlist UI
                    updateListAdapter(getListView());
                    updateModeIcons();
                    savePlaylist();
                    if (refreshing) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == PlayerState.Paused)) {
                        // Make sure progress is indicated if paused
                        startTimeBlink();
                    }
                }
            } else if ("com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean refreshing = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist plManPlaylist = Audio113341_PlaylistManager.getPlaylist();
                if (plManPlaylist != null) {
                    playlist = plManPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);
                    syncServicePlaylist(playlist);
                    // Update playlist UI
                    updateListAdapter(getListView());
                    updateModeIcons();
                    if (refreshing) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                hideActionProgress();
            } else if (!"com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                if ("com.mivoro.KicauTengkekButo.Audio113341.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent
                            .getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideActionProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

    }

    // This screen's helpers. The first commit holds no helper class that takes this screen, so
    // they are written here from the matching helpers of the other copies (Audio113338's).

    /**
     * Takes the bound AudioService. A non-empty service playlist that matches this screen's one
     * replaces it, so both share one object; an empty or missing one is filled from this screen.
     */
    static final class AudioServiceConnection2
        implements ServiceConnection
    {
        final Audio113341 audio;

        AudioServiceConnection2(Audio113341 audio) {
            this.audio = audio;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException.
            audio.audioService = (AudioService)((ServiceBinder)binder).getService();
            audio.serviceBound = true;
            audio.updateSeekBar();
            // A service that is already paused shows it by blinking the current time.
            if (audio.audioService.getState() == PlayerState.Paused) {
                audio.startTimeBlink();
            }
            // audioService was set just above, so in practice only the playlist check decides.
            if ((audio.playlist != null) && (audio.audioService != null)) {
                Playlist servicePlaylist = audio.audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (audio.playlist.matches(servicePlaylist)) {
                        audio.playlist = servicePlaylist;
                        audio.audioService.syncPlaylist();
                        audio.audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's object too, or it would keep
                        // drawing the replaced list.
                        PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.syncPlaylist();
                    audio.audioService.setAutoPlay(false);
                }
                // The first track is played only on the first connect that asks for it.
                if (audio.needsPlaylistReload) {
                    audio.playTrackAt(0);
                    audio.needsPlaylistReload = false;
                }
            }
            // Icons are refreshed even when the screen has no playlist yet.
            audio.updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audio.serviceBound = false;
        }
    }

    /**
     * Takes the bound AudioCacheService and asks it to load its saved state from this screen's
     * file.
     */
    static final class CacheServiceConnection2
        implements ServiceConnection
    {
        final Audio113341 audio;

        CacheServiceConnection2(Audio113341 audio) {
            this.audio = audio;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
            audio.cacheConnected = true;
            // Loading is requested on every connect, including reconnects after the service was
            // restarted.
            audio.cacheService.requestLoad("Audio113341_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audio.cacheConnected = false;
            // pendingTask is dropped together with the connection flag.
            audio.pendingTask = null;
        }
    }

    /**
     * Each run flips isLoading, so the progress indicator makes the current time blink while
     * paused.
     */
    static final class ProgressTickListener
        implements Runnable
    {
        final Audio113341 audio;

        ProgressTickListener(Audio113341 audio) {
            this.audio = audio;
        }

        @Override
        public void run() {
            if (audio.timeCurrentView != null) {
                // Example: with isLoading false the label is hidden and the flag becomes true, and
                // the next tick shows it again, so two ticks make one blink.
                audio.timeCurrentView.setVisibility(audio.isLoading ? View.VISIBLE : View.INVISIBLE);
                audio.isLoading = !audio.isLoading;
            }
        }
    }

    /**
     * Moves the seek bar and the current time along, and posts itself again a second later while
     * the service plays.
     */
    static final class PositionUpdater
        implements Runnable
    {
        final Audio113341 audio;

        PositionUpdater(Audio113341 audio) {
            this.audio = audio;
        }

        @Override
        public void run() {
            if ((audio.audioService != null) && (audio.seekBar != null)) {
                // A position of -1 sets the bar to -1, which SeekBar treats as 0, and shows 0:00.
                int position = audio.audioService.getPosition();
                audio.seekBar.setProgress(position);
                audio.setTimeCurrent((position != -1) ? TimeFormatter.format(position) : "0:00");
                // The chain stops by itself once the service is not playing; updateSeekBar starts
                // it again on the next Playing state.
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.positionUpdater, 1000L);
                }
            }
        }
    }

    /**
     * A drag by the user seeks when the service plays this screen's playlist; the time label
     * follows the thumb either way.
     */
    static final class SeekListener
        implements SeekBar.OnSeekBarChangeListener
    {
        final Audio113341 audio;

        SeekListener(Audio113341 audio) {
            this.audio = audio;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes made by code have fromUser false and are ignored, so the updater's own
            // setProgress calls do not cause seeks.
            if (fromUser && (audio.audioService != null)) {
                if (audio.isPlayingThisPlaylist()) {
                    audio.audioService.seekTo(progress);
                }
                // The label follows the thumb even when the service plays another playlist and no
                // seek happens.
                audio.setTimeCurrent(TimeFormatter.format(progress));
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
     * Receives a live stream's statistics; codes -3 and -1 keep the failed page's URI so the same
     * stream is not asked again.
     */
    static final class CacheCallback
        implements AudioCallback
    {
        final Audio113341 audio;
        final AudioItem item;

        CacheCallback(Audio113341 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onMetadata(StreamMetadata metadata) {
            // postTrackInfo clears loadTask and pendingItem and posts the switch to the info
            // dialog.
            audio.postTrackInfo(item, metadata);
        }

        @Override
        public void onError(String uri, int code) {
            // Other codes leave lastBad7Html unchanged, and no dialog is shown from here, so the
            // progress dialog stays until it is cancelled.
            switch (code) {
                case -3:
                case -1:
                    audio.lastBad7Html = uri;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the progress dialog with the info dialog, filled from the item and the stream's
     * statistics.
     */
    static final class MetadataUpdater
        implements Runnable
    {
        final Audio113341 audio;
        final AudioItem item;
        final StreamMetadata metadata;

        MetadataUpdater(Audio113341 audio, AudioItem item, StreamMetadata metadata) {
            this.audio = audio;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            // removeDialog drops the managed progress dialog, so it is not shown again after
            // recreation.
            audio.removeDialog(3);
            audio.applyTrackInfo(item, metadata);
            // A freshly loaded dialog starts scrolled to the top.
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
            audio.isDifferentFromLastHtml(item.getUri());
        }
    }

    /**
     * Replaces the progress dialog with the info dialog, filled from the item and the tags read
     * from the track; null tags leave artist, album and year blank.
     */
    static final class TrackInfoCallback2
        implements InfoCallback
    {
        final Audio113341 audio;
        final AudioItem item;

        TrackInfoCallback2(Audio113341 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onInfoLoaded(MediaMetadata metadata) {
            audio.removeDialog(3);
            // Clearing pendingItem keeps a recreated activity from starting the load again.
            audio.pendingItem = null;
            audio.trackInfoTitle = item.getTitle();
            if (metadata != null) {
                audio.trackInfoArtist = metadata.getArtist();
                audio.trackInfoAlbum = metadata.getAlbum();
                audio.trackInfoYear = metadata.getYear();
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.getDescription();
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            // Cleared here because this path does not pass through postTrackInfo.
            audio.loadTask = null;
            audio.showDialog(2);
        }
    }

    /**
     * Shows the info dialog with only the item's title and description when its tags cannot be
     * read.
     */
    static final class ErrorNotifier
        implements Runnable
    {
        final Audio113341 audio;
        final AudioItem item;

        ErrorNotifier(Audio113341 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
            audio.removeDialog(3);
            // Same clean-up as a successful load, so a later request starts from scratch.
            audio.pendingItem = null;
            audio.loadTask = null;
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.getDescription();
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Removes the progress dialog and tells that no track info can be had.
     */
    static final class NoTrackNotifier
        implements Runnable
    {
        final Audio113341 audio;

        NoTrackNotifier(Audio113341 audio) {
            this.audio = audio;
        }

        @Override
        public void run() {
            // pendingItem is already null when onPrepareDialog posts this, so nothing else needs
            // clearing.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closing the info dialog by its button clears the showing flag.
     */
    static final class InfoDialogOkListener
        implements DialogInterface.OnClickListener
    {
        final Audio113341 audio;

        InfoDialogOkListener(Audio113341 audio) {
            this.audio = audio;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // With the flag cleared, onSaveInstanceState stores false and the dialog is not filled
            // again after recreation.
            audio.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the info dialog clears the showing flag.
     */
    static final class InfoDialogCancelListener
        implements DialogInterface.OnCancelListener
    {
        final Audio113341 audio;

        InfoDialogCancelListener(Audio113341 audio) {
            this.audio = audio;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Back or a touch outside ends the dialog the same way as the OK button.
            audio.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the progress dialog cancels a running info load and removes the dialog.
     */
    static final class ProgressCancelListener
        implements DialogInterface.OnCancelListener
    {
        final Audio113341 audio;

        ProgressCancelListener(Audio113341 audio) {
            this.audio = audio;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Without a running loader nothing is cleared here, and pendingItem stays set.
            if (audio.loadTask != null) {
                audio.loadTask.cancel(true);
                audio.loadTask = null;
                audio.pendingItem = null;
                audio.removeDialog(3);
            }
        }
    }

    /**
     * Restores the info dialog's saved vertical scroll position after layout.
     */
    static final class TrackInfoScroller
        implements Runnable
    {
        final Audio113341 audio;
        final ScrollView scrollView;

        TrackInfoScroller(Audio113341 audio, ScrollView scrollView) {
            this.audio = audio;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            // The offset comes from the saved bundle after recreation, or is 0 for a freshly
            // loaded dialog.
            scrollView.scrollTo(0, audio.trackInfoScrollY);
        }
    }

}
