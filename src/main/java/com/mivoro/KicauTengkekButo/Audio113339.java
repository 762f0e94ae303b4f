/*
 * Shows a fixed track list, plays it through a bound AudioService, offers download, ringtone,
 * share and track-info actions, and mirrors the player in the seek bar, title, time labels and
 * play/pause buttons. The playlist is built from resource arrays in onCreate or loaded and
 * expanded by Audio113339_PlaylistManager, whose broadcasts return through
 * Audio113339$PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * three receivers, and onStop undoes both, so the service references can be null and are checked
 * before use. Shuffle and repeat modes live in shared preferences, are reread on each query and
 * are pushed into the local and service playlists.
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

public class Audio113339 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Group id of the track-info context item; onContextItemSelected handles it as group 6 and
     * opens the progress dialog that loads the info.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static boolean featureEnabled = true;
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    /**
     * -1 means not yet resolved; onCreate asks ThemeHelper once, and the id is then used for the
     * action bar and for the app name in share text.
     */
    int themeId = -1;
    /**
     * The list's playlist; it can differ from the service's playlist, which isPlayingPlaylist
     * compares, and is replaced when the playlist manager delivers a new one.
     */
    Playlist playlist;
    CacheStateRefreshTask backgroundTask;
    /**
     * Vertical scroll of the track-info description, saved in onSaveInstanceState while the info
     * dialog is shown and restored in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog (id 2); filled by applyStreamMetadata and carried
     * across recreation in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private final Handler handler = new Handler();
    private Toast statusToast = null;
    /**
     * Item whose info is being fetched for dialog 3; saved as GettingTrackInfo, and its presence
     * after recreation makes onCreate load the playlist with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info loader; cancelled in onDestroy and cleared in onTrackInfoLoaded.
     */
    LoadTask pendingInfoTask;
    /**
     * Bound player service; null before binding completes and after onDestroy.
     */
    AudioService audioService;
    private Audio113339$AudioServiceReceiver audioServiceReceiver;
    private Audio113339$SetRingtoneReceiver setRingtoneReceiver;
    private Audio113339$PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStateRefreshTask trackInfoTask;
    /**
     * serviceBound records an established binding and serviceBindRequested a bind already issued.
     * onStart skips binding while either is set, playTrack binds whenever serviceBound is false,
     * and onStop resets both.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches: each hides its entry in onCreateContextMenu and blocks the action in
     * onContextItemSelected; shareMenuEnabled controls the action-bar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * playerConnection binds AudioService and playlistConnection binds AudioCacheService; onStop
     * unbinds both together.
     */
    private ServiceConnection playerConnection = new PlayerConnectionV2(this);
    private ServiceConnection playlistConnection = new CacheConnectionV2(this);
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView timeTotalView;
    /**
     * When true, the next updateTrackList may start track 0 and then clears the flag; onCreate
     * resets it to false.
     */
    boolean pendingUpdate;
    private View trackInfoView;
    AudioCacheService audioCacheService;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * List scroll state from onRestoreInstanceState, applied once in onResume and then dropped.
     */
    private Parcelable listState;
    /**
     * Whether the track arrays describe a playlist the manager must expand; decides loading versus
     * direct building in onCreate and the save and reload work in onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    private int lastRotation = -1;
    /**
     * Refresh action-bar item, kept only when needRefreshAction is set; its action view shows the
     * indeterminate progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshProgress call made before the menu existed, so onCreateOptionsMenu can
     * show it later; saved in the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    boolean pendingTrackInfo = false;
    /**
     * URI that isNewHtml rejects: a live stream whose URI equals it skips loading and gets empty
     * metadata. Saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Added to list positions to get playlist indexes in the click and context-menu handlers.
     */
    private int positionOffset;
    /**
     * Started by pauseProgress and stopped by resumeProgress.
     */
    ProgressIndicator refreshHelper = new ProgressIndicator(new BlinkRunnableV2(this));
    /**
     * Posted on the seek bar one second after refreshSeekBar while the service plays.
     */
    Runnable seekRunnable = new PlaybackProgressTask(this);
    SeekBar seekBar;
    TextView timeCurrentView;
    /**
     * Last text given to setTrackTitle; saved in the instance state and compared with the no_track
     * string by the service receiver.
     */
    String statusText;
    boolean audioReady;
    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Static helpers used by the receivers and callbacks.
    static String formatTime(int time) {
        // Shared with AudioServiceReceiver so position broadcasts format time the same way
        // refreshSeekBar does through TimeFormatter.
        return TimeFormatter.format(time);
    }

    /**
     * Builds the share line for one item: title, then the non-empty artist, album and year in
     * parentheses joined by commas, then the URI after a space for remote items; with no title the
     * URI alone is used. For title Song, album Blue and year 1999 it builds Song (Blue, 1999)
     * before wrapping it in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            nowPlayingText = item.getTitle();
            if(nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if(hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if(hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }

                        if(hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if(hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                // For remote items, the uri is appended after the title.
                if(item.isRemote()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + item.getUri();
                }
            } else {
                String uri = item.getUri();
                if(uri != null && uri.length() > 0) {
                    nowPlayingText = item.getUri();
                } else {
                    nowPlayingText = "";
                }
            }
        }

        // A null item still yields the listening_to string, formatted with an empty name.
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * ringtoneType must be a RingtoneManager type that getRingtoneTypeName names, because it throws
     * on any other value. That throw can happen even on the no-storage path, since that message
     * also formats the type name.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // The storage check comes first; without mounted external storage nothing is looked up and
        // only the toast is shown.
        String storageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(storageState)) {
            Playlist playlist = this.playlist;
            AudioItem playlistItem = null;
            if(playlist != null) {
                // isValidIndex is checked before getItem is called, so an out-of-range
                // position ends in the "could not get selected item" toast.
                if(this.playlist.isValidIndex(position)) {
                    playlistItem = this.playlist.getItem(position);
                }

                if(playlistItem != null) {
                    // Live streams are refused, since the service is never started
                    // for them.
                    if(playlistItem.getTrackType().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.isVoiceCapable() && ringtoneType == 1) {
                        // TYPE_RINGTONE is refused on devices without a phone radio, the same test
                        // that hides that entry in onCreateContextMenu.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work; SetRingtoneReceiver is the receiver
                        // registered for its RINGTONE_SET and ERROR actions.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        setRingtoneIntent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        setRingtoneIntent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks the playlist manager to read the saved playlist file. maxAge is in milliseconds, so the
     * 86400000 passed from onCreate and onRestart is 24 hours. PlaylistManagerReceiver handles
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.action.LOAD", null, this, Audio113339_PlaylistManager.class);
        intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113339_playlist.json");
        intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it, then
     * restores the scroll saved by savePlaybackPosition. The listView argument serves only as a
     * null check; scrolling uses getListView.
     */
    private void updateTrackList(ListView listView) {
        if(listView != null) {
            if(this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio113339));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // listIndex and listTop default to 0, so with nothing saved the list starts at the
            // top.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(index, top);
            }

            // pendingUpdate is consumed once. Playback restarts at track 0 only if the service
            // is idle, or is stopped while holding a different playlist.
            if(this.pendingUpdate && this.playlist != null && this.audioService != null) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean sameAsService = this.playlist.isSamePlaylist(servicePlaylist);
                if(this.audioService.isIdle() || this.audioService.isStopped() && !sameAsService) {
                    this.playTrack(0);
                }

                this.pendingUpdate = false;
            }
        }

    }

    /**
     * Lets the receiver refresh the list through the private updateTrackList.
     */
    static void refreshTrackList(Audio113339 audio, ListView listView) {
        audio.updateTrackList(listView);
    }

    /**
     * Fills the track-info fields from stream metadata. With no metadata, or the empty
     * StreamMetadata.empty() instance, only the title and description are set. Artist, album and year
     * are always cleared here.
     */
    static void applyStreamMetadata(Audio113339 audio, AudioItem item, StreamMetadata metadata) {
        // StreamMetadata.empty() is compared by identity, so only that shared instance counts as
        // no metadata.
        if(metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
                // For title Radio One and song title News, the result is Radio One, two line
                // separators, then News.
                audio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            // Five lines: online or offline from a non-zero status, current and unique listeners,
            // peak, maximum and bitrate.
            audio.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the pending task and item first, so onSaveInstanceState no longer records a load in
     * progress, then posts the result to the handler created with the activity.
     */
    private void onTrackInfoLoaded(AudioItem item, StreamMetadata metadata) {
        this.pendingInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new TrackLoadedRunnableV2(this, item, metadata));
        }

    }

    /**
     * Any mode other than SHUFFLE shows the off image.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView shuffleIndicatorView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicatorView != null) {
            switch(mode) {
            case SEQUENTIAL:
                shuffleIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffleIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                shuffleIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }

    }

    /**
     * Applies the mode to the local playlist and then the service's, shuffling the local one for
     * SHUFFLE. The service playlist is reshuffled only when hasSameOrder says it differs from the
     * local one, so one already in the local order keeps it. The mode is stored under
     * PLAYLIST_MODE for getPlaylistMode; a null or empty message suppresses the toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        Playlist servicePlaylist = null;
        if(this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
            if(mode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if(mode == PlaylistMode.SHUFFLE) {
                boolean sameAsService = false;
                if(this.playlist != null) {
                    sameAsService = servicePlaylist.hasSameOrder(this.playlist);
                }

                if(!sameAsService) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        // commit writes before returning, so the stored mode is in place before the indicator and
        // toast.
        SharedPreferences prefs = this.getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Unknown modes show the repeat-off image.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicatorView != null) {
            switch(mode) {
            case OFF:
                repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }

    }

    /**
     * Sets the service first, then the local playlist, so both carry the mode even when they are
     * different objects; the mode is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Pause is shown and play hidden only when playing is true and the service holds this
     * activity's playlist; otherwise the reverse, so one of the two is visible when both exist.
     * Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache path
     * the service reports for it.
     */
    static boolean isCachedFile(Audio113339 audio, String uri) {
        return audio.audioCacheService != null && uri != null && uri.length() > 0 && new File(audio.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Null counts as not new, so a live stream with no URI is handled like one whose URI matches
     * lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Moves the local playlist to trackIndex, pushes it to the service with auto-play off, and
     * starts the play action for that index. The list adapter must be set, since the item is read
     * from it; nothing is sent when the item is null or the service is unbound.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = (AudioItem)this.getListAdapter().getItem(trackIndex);
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.syncPlaylist();
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next refreshSeekBar refill the title from
            // the service.
            this.trackTitleView = null;
            // The same play intent binds when no binding exists yet; with a binding the seek bar
            // is refreshed instead.
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.refreshSeekBar();
            }
        }

    }

    /**
     * Entry point for the info callbacks into the private onTrackInfoLoaded.
     */
    static void deliverTrackInfo(Audio113339 audio, AudioItem item, StreamMetadata metadata) {
        audio.onTrackInfoLoaded(item, metadata);
    }

    // Hands the loaded playlist to the service, keeping the current track selected.
    static void syncServicePlaylist(Audio113339 audio, Playlist playlist) {
        if(audio.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepareComparison();
                // An identical playlist skips the index repair. A playlist that isSamePlaylist
                // rejects returns before anything reaches the service, so the service keeps its
                // own playlist.
                if(!servicePlaylist.isIdentical(audio.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // If the service's index is -1 or points at a different item in the new
                    // playlist, the service's current item is searched by indexOf, then by URI.
                    // For a service on index 2 whose track sits at index 5 in the reloaded list,
                    // the new playlist moves to 5; a failed search leaves its index unchanged.
                    int nowPlayingIndex = servicePlaylist.getCurrentIndex();
                    if(nowPlayingIndex == -1 || !AudioItem.isSame(playlist.getItem(nowPlayingIndex), audio.audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audio.audioService.getCurrentItem();
                        if(nowPlayingItem != null) {
                            nowPlayingIndex = playlist.indexOf(nowPlayingItem);
                            if(nowPlayingIndex == -1) {
                                nowPlayingIndex = playlist.indexOfUri(nowPlayingItem.getUri());
                            }
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }

                    if(playlist.isValidIndex(nowPlayingIndex)) {
                        playlist.setCurrentIndex(nowPlayingIndex);
                    }
                }

                // The service's player state is copied even when the index repair was skipped.
                playlist.setPlayerState(audio.audioService.getState());
            }

            // Also reached when the service holds no playlist yet, which then receives this one.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.syncPlaylist();
        }

    }

    static void setPlayingState(Audio113339 audio, boolean playing) {
        audio.updatePlayPauseButtons(playing);
    }

    /**
     * One Toast is created on first use and reused, its text replaced on each call; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.statusToast != null) {
                this.statusToast.setText(text);
                this.statusToast.show();
            }
        }

    }

    static boolean checkNewHtml(Audio113339 audio, String html) {
        return audio.isNewHtml(html);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return this.getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return this.getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return this.getString(R.string.alarm_sound);
        default:
            // Only the ringtone, notification and alarm types are accepted.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Looked up on first use; unlike the title view and seek bar, onStop does not clear this
     * cache.
     */
    private void setTotalTime(String text) {
        if(this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }

    }

    /**
     * Resets the saved description scroll and returns the new value 0.
     */
    static int resetTrackInfoScrollY(Audio113339 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Used by the service receiver, resetSeekBar and refreshSeekBar; the view is looked up on
     * first use.
     */
    final void setCurrentTime(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Constant false for callers that ask whether auto-play is on.
     */
    static boolean isAutoPlayEnabled() {
        return false;
    }

    static AudioItem clearPendingTrackItem(Audio113339 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    /**
     * Asks the manager to expand a playlist built with only the name, modes, expand mode and
     * owner, using the four track resource arrays, and to save it to the playlist file. The
     * playlist is handed over with the manager's static setPlaylist before startService. If
     * building returns null, the current playlist is redisplayed with a toast.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio113339_PlaylistManager.class);
        Playlist expandable = (new PlaylistBuilder(this)).setName("Audio113339/playlist_565727_495624_113339").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
        if(expandable != null) {
            Audio113339_PlaylistManager.setPlaylist(expandable);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113339_track_files);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113339_track_titles);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113339_track_descriptions);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113339_track_types);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113339_playlist.json");
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            // Progress stays up until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status, or until onStop hides it.
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.updateTrackList(this.getListView());
        }

    }

    /**
     * statusText is updated even when the view is missing, so the title survives into the instance
     * state and back.
     */
    final void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    static LoadTask clearPendingInfoTask(Audio113339 audio) {
        audio.pendingInfoTask = null;
        return null;
    }

    /**
     * The stored REPEAT_MODE name wins, defaulting to OFF; RepeatMode.valueOf throws if the stored
     * name matches no constant. The playlist, service and OFF fallbacks apply only when
     * getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.getRepeatMode();
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if(playlistMode == null) {
            if(this.playlist != null) {
                playlistMode = this.playlist.getPlaylistMode();
            } else if(this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first visible row and its top offset for updateTrackList, plus the player state
     * and current index when a playlist exists. With row 7 first and scrolled 20 pixels above the
     * list top it stores 7 and -20, which setSelectionFromTop restores.
     */
    private void savePlaybackPosition() {
        int index = this.getListView().getFirstVisiblePosition();
        View v = this.getListView().getChildAt(0);
        int top = v == null?0:v.getTop();
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if(this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }

    }

    /**
     * True only when a service is bound and isSamePlaylist matches its playlist to the list's;
     * receivers and controls use it to decide whether the service is playing this list.
     */
    final boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Does nothing until the current-time view has been looked up, since both fields must be
     * non-null.
     */
    static void resumeProgress(Audio113339 audio) {
        if(audio.refreshHelper != null && audio.timeCurrentView != null) {
            audio.refreshHelper.stop();
            audio.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A missing telephony service counts as voice capable; only PHONE_TYPE_NONE blocks ringtone
     * use.
     */
    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Uses the service's now-playing text while the service is prepared, then the selected
     * playlist item, and finally a generic "listening to" line built from the theme.
     */
    private Intent createShareIntent() {
        // Service text equal to the no_track placeholder is skipped.
        String nowPlayingText = "";
        if(this.audioService != null && this.audioService.isPrepared()) {
            String shareText = this.audioService.getNowPlayingText();
            if(shareText != null && shareText.length() > 0 && !shareText.equals(this.getString(R.string.no_track))) {
                nowPlayingText = this.getString(R.string.listening_to, shareText);
            }

            AudioItem playlistItem = this.audioService.getCurrentItem();
            // The URI of a remote item is appended after a space, as buildNowPlayingText does.
            if(playlistItem != null && playlistItem.isRemote()) {
                if(nowPlayingText.length() > 0) {
                    nowPlayingText = nowPlayingText + " ";
                }

                nowPlayingText = nowPlayingText + playlistItem.getUri();
            }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }

        if(nowPlayingText.length() == 0) {
            nowPlayingText = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeId));
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
        return intent;
    }

    /**
     * Before onCreateOptionsMenu sets refreshMenuItem the request is only remembered;
     * onCreateOptionsMenu calls back here when startProgressWhenReady is set.
     */
    private void showRefreshProgress() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Looks the seek bar up if needed, then rewinds it and the elapsed time to 0:00; the total
     * time is left as it is.
     */
    static void resetSeekBar(Audio113339 audio) {
        if(audio.seekBar == null) {
            audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
        }

        if(audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }

        audio.setCurrentTime("0:00");
    }

    /**
     * Also cancels a deferred request, so a later menu creation shows no progress.
     */
    final void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on every call and enables it only while the service holds this
     * playlist. A prepared service sets the maximum to the duration and the progress to the
     * position, each -1 shown as 0:00, and the seek runnable is posted one second later if
     * playing. A new listener is set each time and the buttons follow isPlaying.
     */
    final void refreshSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Fills the title only when the view cache was dropped, as playTrack and
                    // onStop do.
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getPosition();
                    if(seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBarListenerV2(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The playlist goes to the manager's static setPlaylist before the SAVE request starts, and is
     * written to the same file loadPlaylist reads.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.action.SAVE", null, this, Audio113339_PlaylistManager.class);
        intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113339_playlist.json");
        Audio113339_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts refreshHelper; resumeProgress stops it.
     */
    static void pauseProgress(Audio113339 audio) {
        if(audio.refreshHelper != null) {
            audio.refreshHelper.start();
        }

    }

    /**
     * Reads both modes from preferences and redraws their indicators.
     */
    static void updateModeIndicators(Audio113339 audio) {
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    static void playFirstTrack(Audio113339 audio) {
        audio.playTrack(0);
    }

    /**
     * Clears pendingUpdate and returns the new value.
     */
    static boolean clearPendingUpdate(Audio113339 audio) {
        audio.pendingUpdate = false;
        return false;
    }

    static CacheStateRefreshTask clearBackgroundTask(Audio113339 audio) {
        audio.backgroundTask = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * LifecycleHelper is told before the activity handles back.
     */
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play pushes the local playlist to the service and starts it at the current index, or 0 with
     * no playlist; pause and stop only send the service's actions. Prev and next go through the
     * service when it holds this playlist, otherwise they move the local cursor and redraw the
     * rows.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.syncPlaylist();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle_box) {
                // Toggles: SEQUENTIAL switches to SHUFFLE, any other mode switches to SEQUENTIAL.
                PlaylistMode playlistMode = this.getPlaylistMode();
                if(playlistMode == PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
                RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Item ids carry the list position given to menu.add in onCreateContextMenu, and
     * positionOffset turns it into a playlist index; the group id picks the action. Every listed
     * group returns true whether or not its action ran; an id of -1 or an unlisted group goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean isHandled;
        int itemId = item.getItemId();
        if(itemId != -1) {
            int index = this.positionOffset + itemId;
            switch(item.getGroupId()) {
            case 1:
                if(this.ringtoneEnabled) {
                    this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Shares buildNowPlayingText for the chosen item; an empty result is replaced by the
            // app-name line.
            case 4:
                if(this.shareEnabled) {
                    Intent intent;
                    if(this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(index);
                        if(playlistItem != null) {
                            String shareText = this.buildNowPlayingText(playlistItem);
                            if(shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeId));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens progress dialog 3; onPrepareDialog starts the info load
            // for pendingTrackItem.
            case 6:
                if(this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(index);
                    if(playlistItem != null) {
                        this.pendingTrackItem = playlistItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download a downloadable, non-live item and differ only in
            // auto-play: with the cache service bound the third download argument carries it,
            // otherwise a DOWNLOAD intent carries it as AUTOPLAY.
            case 11:
                if(this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(index);
                    if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.getTrackType().isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(playlistItem.getUri(), false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", playlistItem.getUri());
                            downloadIntent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", true);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(index);
                    if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.getTrackType().isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(playlistItem.getUri(), false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", playlistItem.getUri());
                            downloadIntent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; no intent is sent otherwise.
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem playlistItem = this.playlist.getItem(index);
                    if(playlistItem != null) {
                        this.audioCacheService.cancelDownload(playlistItem.getUri());
                    }
                }
                break;
            // Groups 14 and 15 both play the item.
            case 14:
                this.playTrack(index);
                break;
            case 15:
                this.playTrack(index);
                break;
            case 16:
                // Groups 16 and 17 act only on the playlist that is playing and only on the index
                // that is its current track.
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.syncPlaylist();
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.syncPlaylist();
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Resets saved progress to 0; for the service's current track it also seeks to the
            // start. The cache service records 0 when bound, and rows are redrawn only if
            // something changed.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.syncPlaylist();
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUriAt(index), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUriAt(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if(changed) {
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is unbound.
            case 19:
                if(this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(index);
                    if(playlistItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(playlistItem.getUri());
                        } else {
                            Intent deleteIntent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", playlistItem.getUri());
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            isHandled = true;
        } else {
            isHandled = super.onContextItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Sets up the controls and theme, restores instance state, then obtains the playlist. If the
     * manager is idle, an expandable playlist is requested with a 24-hour max age, or 0 when the
     * info dialog was showing or a load was pending; otherwise the playlist is built straight from
     * the resource arrays. If the manager is busy, only flags and progress are set here and
     * PlaylistManagerReceiver applies the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        ViewStub slidingDrawerStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(slidingDrawerStub != null) {
            slidingDrawerStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            slidingDrawerStub.setInflatedId(-1);
            View v = slidingDrawerStub.inflate();
            if(v == null) {
                slidingDrawerStub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)v.findViewById(R.id.track_title);
                if(titleView != null) {
                    try {
                        // A colour string that fails to parse leaves the default title colour.
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleModeBox = this.findViewById(R.id.indicator_shuffle_box);
        if(shuffleModeBox != null) {
            shuffleModeBox.setOnClickListener(this);
        }

        View repeatModeBox = this.findViewById(R.id.indicator_repeat_box);
        if(repeatModeBox != null) {
            repeatModeBox.setOnClickListener(this);
        }

        // Resolved once; a themeId already set is kept.
        if(this.themeId == -1) {
            this.themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, this.themeId);
        }

        ListView listView = this.getListView();
        // Registering the list makes long presses call onCreateContextMenu.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if(this.backgroundImage != null) {
            ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.audio113339_background_image);
        }

        View backgroundFrosting = this.findViewById(R.id.background_frosting);
        if(backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(2134061875);
        }

        boolean restoredShowTrackInfo;
        // Keys here must match those written by onSaveInstanceState, including LastBad7Html.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                // A pending info load counts as showing track info for the max-age choice below.
                restoredShowTrackInfo = true;
            } else {
                restoredShowTrackInfo = this.showingTrackInfo;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                // Restoring the title also writes statusText again through setTrackTitle.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredShowTrackInfo = false;
        }

        this.pendingUpdate = false;
        // isLoadingOrExpanding keeps a second request from being sent while the manager is still
        // working on one.
        if(!Audio113339_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113339_track_types, R.array.Audio113339_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                if(!this.showingTrackInfo && !restoredShowTrackInfo) {
                    this.loadPlaylist(86400000L);
                } else {
                    this.loadPlaylist(0L);
                }
            } else {
                this.playlist = (new PlaylistBuilder(this)).setName("Audio113339/playlist_565727_495624_113339").setTracks(this, R.array.Audio113339_track_files, R.array.Audio113339_track_titles, R.array.Audio113339_track_descriptions, R.array.Audio113339_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
                this.updateTrackList(listView);
            }
        } else {
            // After recreation the expandable and refresh flags came from the instance state, so
            // they are recomputed only on a fresh start.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113339_track_types, R.array.Audio113339_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio113339_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The hardware volume keys control music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        LifecycleHelper.register(this);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

    }

    /**
     * Builds a menu only for a valid playlist index. Each item's id is the raw list position, so
     * onContextItemSelected adds positionOffset again; group 6 and groups 1 to 4 select the action
     * there. The ringtone entry also requires a voice-capable device.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + this.positionOffset;
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem playlistItem = this.playlist.getItem(position);
            if(playlistItem != null) {
                menu.setHeaderTitle(playlistItem.getTitle());
                menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the ringtone, notification, alarm and share entries,
                // under a generic title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.isVoiceCapable()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dialog 2 shows track info from a view kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; dialog 3 is an indeterminate progress dialog whose cancel goes to
     * CancelTaskOnCancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 0:
            dialog = AboutDialogBuilder.createAboutDialog(this);
            break;
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new ResetFlagOnClick(this)).setOnCancelListener(new DismissFlagOnCancel(this)).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelTaskOnCancel(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share intent is built once here, so it reflects the track at menu creation. The refresh
     * item is kept only when needRefreshAction is set, and a progress request remembered earlier
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if(shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = this.createShareIntent();
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a pending info load and drops the service and background image references; unbinding
     * is left to onStop.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService player = this.audioService;
        if(this.pendingInfoTask != null) {
            this.pendingInfoTask.cancel(true);
            this.pendingInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        if(this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // positionOffset maps the list row to a playlist index; negative results are ignored.
        int index = position + this.positionOffset;
        if(index >= 0) {
            this.playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Stop, refresh, share and the repeat items report handled; the shuffle items return false
     * after acting, so ThemeHelper and the superclass also see them. Repeat items act only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch(item.getItemId()) {
        case R.id.stop:
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            isHandled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding so updateTrackList can restore it
            // afterwards.
            this.savePlaybackPosition();
            this.expandPlaylist();
            isHandled = true;
            break;
        case R.id.share:
            Intent shareIntent = this.createShareIntent();
            this.startActivity(shareIntent);
            isHandled = true;
            break;
        case R.id.shuffle_mode_on:
            this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
            isHandled = false;
            break;
        case R.id.shuffle_mode_off:
            this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            isHandled = false;
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.OFF, null);
                isHandled = true;
            } else {
                isHandled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                isHandled = true;
            } else {
                isHandled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                isHandled = true;
            } else {
                isHandled = false;
            }
            break;
        case R.id.goto_current_track:
            if(this.playlist != null) {
                AudioService player = this.audioService;
            }

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
            break;
        default:
            isHandled = false;
        }

        // ThemeHelper is asked only for unhandled items, and the superclass only if ThemeHelper
        // also declines.
        return isHandled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here gives updateTrackList the list position when the activity returns.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        this.savePlaybackPosition();
        this.retaining = false;
    }

    /**
     * Dialog 2 fills the title, using track_has_no_title when empty, and shows the artist, album,
     * year, stream and description sections only when their text is non-empty, toggling heading,
     * line and text together. Dialog 3 starts the info load for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if(artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if(albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if(albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if(yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if(yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if(descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scroller != null) {
                            // Scrolling is posted so it runs after the dialog's layout.
                            scroller.post(new ScrollToPositionTask(this, scroller));
                        }
                    }
                } else {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams load through CachedTrackLoader unless the URI equals lastBadHtml, which
            // gives empty metadata at once.
            AudioItem track = this.pendingTrackItem;
            if(track != null) {
                if(track.getTrackType().isLiveStream()) {
                    if(this.isNewHtml(track.getUri())) {
                        this.pendingTrackItem = track;
                        ItemLoadListener listener = new ItemLoadListener(this, track);
                        CachedTrackLoader loader = new CachedTrackLoader(listener);
                        this.pendingInfoTask = loader;
                        loader.execute(new String[]{track.getUri()});
                    } else {
                        this.onTrackInfoLoaded(track, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = track;
                    TrackInfoListener listener = new TrackInfoListener(this, track);
                    // Assets are opened under the playlist folder when it is non-empty: folder
                    // music and file a.mp3 give music/a.mp3.
                    if(track.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.pendingInfoTask = metadataTask;

                        try {
                            String fileName = track.getUri();
                            String folder = (this.playlist != null) ? this.playlist.getFolder() : null;
                            String path = folder != null && !"".equals(folder)?folder + "/" + fileName:fileName;
                            metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingInfoTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                this.handler.post(new ApplyTrackInfoTask(this, track));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        this.pendingInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{track.getUri()});
                    }
                }
            } else if(this.handler != null) {
                // With no pending item only the error task is posted.
                this.handler.post(new ShowTrackInfoErrorTask(this));
            }
        }

    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; unknown repeat
     * modes check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem option = subMenu.findItem(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(option != null) {
                    option.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                int optionId;
                switch(repeatMode) {
                case OFF:
                    optionId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    optionId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    optionId = R.id.repeat_mode_all;
                    break;
                default:
                    optionId = R.id.repeat_mode_off;
                }

                MenuItem option = subMenu.findItem(optionId);
                if(option != null) {
                    option.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only an expandable playlist is refreshed: an EXPANDED status leads to a new expansion and a
     * SAVED status to a reload with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus playlistStatus = Audio113339_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Held until onResume applies it once.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    /**
     * Marks the activity as retaining until the next onPause.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The list state goes both into outState and into listState. The description scroll is saved
     * only while the info dialog shows; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services unless a binding exists or was requested, registers each
     * of the three receivers that onStop removed, and finally refreshes the seek bar from the
     * service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ThemeHelper.updateActionBar(this.getSupportActionBar(), this.themeId);
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBindRequested) {
            // Setting the request flag first stops a second onStart from binding again before the
            // connection reports.
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivoro.KicauTengkekButo.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.playlistConnection, BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio113339$AudioServiceReceiver(this);
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio113339$SetRingtoneReceiver(this);
            if(this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivoro.KicauTengkekButo.Audio113339.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio113339$PlaylistManagerReceiver(this);
            if(this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // With no service bound yet the bar is disabled until a later refresh.
        this.refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * track-info task, unbinds both services when bound, and unregisters the receivers. The title
     * and seek bar caches are dropped so they are looked up again after onStart, and refresh
     * progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio113339_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.unbindService(this.playlistConnection);
            // Both flags reset so the next onStart binds again.
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService player = this.audioService;
    }
}
