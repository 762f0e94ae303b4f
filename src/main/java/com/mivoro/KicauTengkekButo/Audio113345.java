/*
 * Activity that lists one built-in playlist and drives a separately running audio service to play
 * it. A non-expandable playlist is built straight from resource arrays. An expandable one goes
 * through a playlist manager service that loads, expands and saves a JSON file and replies with
 * broadcasts. onStart binds the audio and cache services and registers three receivers; onStop
 * saves, unbinds and unregisters them. In between, receivers, clicks and menus share the playlist,
 * audioService, statusText and cached view fields. Repeat and shuffle modes are kept in shared
 * preferences and copied onto both the local and the service's playlist.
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

public class Audio113345
    extends SherlockListActivity
    implements View.OnClickListener
{
    // activity
    int themeId = -1;
    /**
     * Static, so all instances share it; only onCreate consults it, to choose the home-as-up
     * setting.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    private static boolean flagEnabled = true;

    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState and restored in
     * onCreate, so a recreated dialog can return to the same place.
     */
    int trackInfoScrollY;
    /**
     * Sections of the track info dialog. onPrepareDialog hides each section whose value is null or
     * empty, and all of them survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // views
    private View trackInfoView;
    /**
     * Views are looked up lazily with findViewById and cached. The title view is cleared after a
     * play request and in onStop, so the next use looks it up again.
     */
    private TextView trackTitleView;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Package-visible so the receivers can set its progress. updateSeekBar finds it again on every
     * call, and onStop sets it to null.
     */
    SeekBar seekBar;

    // state
    String statusText;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner once it finds the item.
     */
    private boolean refreshPending;
    /**
     * Chooses the manager route for the playlist. It also decides whether onStop saves and whether
     * onRestart reloads or expands.
     */
    private boolean playlistExpandable;
    private boolean retainedConfig;
    private boolean shareActionVisible = true;
    /**
     * When set, the next updateList starts track 0 if the service is idle, or stopped on another
     * playlist; onCreate resets it to false.
     */
    boolean needsRefresh;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, then cleared so it is
     * applied once.
     */
    private Parcelable listState;

    // audio playback
    Playlist playlist;
    /**
     * Null until assigned through the service connection and set back to null in onDestroy; nearly
     * every caller checks it first.
     */
    AudioService audioService;
    /**
     * Keeps onStart from binding again while a bind is pending; onStop resets it together with
     * serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Package-visible flag that onStop uses to decide whether to unbind both connections.
     */
    boolean serviceBound = false;
    private PlayerType playerType = PlayerType.STREAM;
    boolean playbackReady;
    AudioCacheService audioCacheService;
    boolean pendingRestore = false;

    // context menu
    private boolean ringtoneEnabled = true;
    /**
     * Context menu switches: onCreateContextMenu adds an entry only when its flag is set, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Added to list positions to get playlist indices. It is only read in this class, so it stays
     * 0 and row 3 maps to index 3.
     */
    private int playlistOffset;

    // metadata
    AudioCacheRefreshTask trackInfoTask;
    /**
     * True while the track info dialog is shown. It gates filling that dialog in onPrepareDialog
     * and saving its scroll offset, and it is kept across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track whose details are being fetched. It goes into the saved bundle, so a recreated
     * activity still treats the track info request as pending.
     */
    AudioItem pendingItem;
    /**
     * The running details task; onDestroy cancels it and the completion paths set it back to null.
     */
    LoadTask loadTask;
    /**
     * volatile makes a write from any thread visible to the main thread. isNewHtml refuses a
     * stream URI equal to this value.
     */
    volatile String lastBadHtml;

    // toast
    private Toast toast = null;

    /**
     * Created with the activity on the main thread, so the runnables it posts run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    // receivers
    private Audio113345$AudioServiceReceiver audioServiceReceiver;
    private Audio113345$SetRingtoneReceiver ringtoneReceiver;
    private Audio113345$PlaylistManagerReceiver playlistReceiver;

    /**
     * Null until the options menu is built, and whenever the refresh item is removed;
     * showRefreshing and hideRefreshing both accept null.
     */
    private MenuItem refreshMenuItem;
    private AudioCacheRefreshTask metadataTask;

    // blinks the current time while paused
    ProgressIndicator controlsHelper = new ProgressIndicator(new BlinkRunnable2(this));

    // service connections
    private ServiceConnection serviceConnection = new AudioServiceConnection3(this);
    /**
     * Connection for AudioCacheService, bound in onStart beside the audio connection and unbound
     * with it in onStop.
     */
    private ServiceConnection playlistConnection = new CacheServiceConnection4(this);

    // updates the seek bar while playing
    Runnable progressUpdater = new ProgressUpdateRunnable(this);

    /*
     *****************************************************************
     *
     * Methods
     *
     *****************************************************************
     */

    static String formatTime(int position)
    {
        // Static form used by the receivers, so positions are formatted the same way as in
        // updateSeekBar.
        return TimeFormatter.format(position);
    }

    /**
     * Builds the share line for a track: the title, then album, artist and year in parentheses
     * joined by commas and skipping empty parts. A remote item also gets its URI. Without a title,
     * the URI alone is used. For example, a remote title Song with artist Band and year 1999 gives
     * "Song (Band, 1999) " followed by the URI, wrapped in listening_to. A null item, or one with
     * no title and no URI, formats listening_to with an empty string.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String trackTitle = "";

        if (audioItem != null)
        {
            String title = audioItem.getTitle();

            if (title != null && title.length() > 0)
            {
                trackTitle = title;

                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";

                    if (hasAlbum)
                    {
                        trackTitle += album;

                        if (hasArtist)
                        {
                            trackTitle += ", " + artist;
                        }

                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artist;

                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // The URI is added after the parenthesis only on this titled path; untitled items
                // take the else branch instead.
                if (audioItem.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }

                    trackTitle += audioItem.getUri();
                }
            }
            else
            {
                String streamUri = audioItem.getUri();

                if (streamUri != null && streamUri.length() > 0)
                {
                    trackTitle = audioItem.getUri();
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound.
     * Each failed check ends in a long toast: external storage must be mounted, the playlist and
     * index must be valid, the item must not be a live stream, and a ringtone needs telephony.
     * ringtoneType must be one of the three RingtoneManager types, or the toast paths throw
     * through ringtoneTypeName.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        AudioItem audioItem = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Playlist pl = playlist;

            if (pl != null)
            {
                // An invalid index leaves the item null, which gives the could-not-get-item toast
                // below.
                if (pl.isValidIndex(index))
                {
                    audioItem = pl.getItem(index);
                }

                if (audioItem != null)
                {
                    PlayerType playerType = audioItem.getTrackType();

                    if (playerType.isLiveStream())
                    {
                        String ringtoneText = ringtoneTypeName(ringtoneType);
                        String unableToSetLiveStreamText = getString(R.string.unable_to_set_live_stream, ringtoneText);

                        Toast.makeText(Audio113345.this, unableToSetLiveStreamText, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A ringtone cannot be set on a device without a phone
                        boolean cannotSetRingtoneWifi = (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE);

                        if (cannotSetRingtoneWifi)
                        {
                            Toast.makeText(Audio113345.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service receives the item, the playlist folder and the type as
                            // extras; startService returns at once, and the outcome is broadcast
                            // to SetRingtoneReceiver.
                            Intent intent = new Intent(Audio113345.this, SetRingtoneService.class);

                            intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_FOLDER", pl.getFolder());
                            intent.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio113345.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio113345.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneText = ringtoneTypeName(ringtoneType);
            String unableToSetLiveStreamText = getString(R.string.unable_to_set_no_external_storage, ringtoneText);

            Toast.makeText(Audio113345.this, unableToSetLiveStreamText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with a maximum age in
     * milliseconds. onCreate passes 0 while track info is shown or pending and one day otherwise;
     * onRestart passes one day. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
     * broadcasts.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.action.LOAD", null, Audio113345.this, Audio113345_PlaylistManager.class);
        intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113345_playlist.json");
        intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter for the current playlist and restores the scroll position
     * saved by savePlaybackState. When needsRefresh is set, it starts track 0 if the service is
     * idle, or stopped on another playlist. A null listView skips everything. needsRefresh is
     * cleared only when both the playlist and the service exist, so a request made before binding
     * waits for a later call.
     */
    private void updateList(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                // The first call creates the adapter; later calls reuse it and swap in the current
                // playlist.
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio113345));
            }
            else
            {
                PlaylistAdapter rla = (PlaylistAdapter) getListAdapter();

                if (rla != null)
                {
                    rla.setPlaylist(playlist);
                }
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);

            if (sp != null)
            {
                // listIndex and listTop default to 0, so a first run shows the top of the list.
                int index = sp.getInt("listIndex", 0);
                int top = sp.getInt("listTop", 0);

                // The parameter is replaced by the activity's own list, which always receives the
                // saved position.
                listView = getListView();
                listView.setSelectionFromTop(index, top);
            }

            if (needsRefresh && playlist != null && audioService != null)
            {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isIdle() || (audioService.isStopped() && !playlistIsPlaying))
                {
                    playTrackAt(0);
                }

                needsRefresh = false;
            }
        }
    }

    static void refreshList(Audio113345 activity, ListView listView)
    {
        // Static bridges such as this one let the receivers and helper classes reach private
        // methods of the activity.
        activity.updateList(listView);
    }

    /**
     * Fills the track info fields for a live stream; audioItem must be non-null, since both
     * branches read it. With real metadata, the title gets the current song after a blank line,
     * and the stream text lists status, listeners, peak, maximum and bitrate, one per line.
     * Otherwise the stream text is empty. Artist, album and year are always emptied, which hides
     * those sections in the dialog.
     */
    static void applyStreamMetadata(Audio113345 activity, AudioItem audioItem, StreamMetadata metadata)
    {
        // empty() is compared by reference, so only an object identical to what it returns counts
        // as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            // getSongTitle must not return null here, because its length is read directly.
            if (metadata.getSongTitle().length() > 0)
            {
                activity.trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                activity.trackInfoTitle = audioItem.getTitle();
            }

            activity.trackInfoShoutcast = new StringBuilder()
                .append(metadata.getStatus() != 0
                    ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(activity.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
                .append(lineSeparator)
                .append(activity.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners())))
                .append(lineSeparator)
                .append(activity.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners())))
                .append(lineSeparator)
                .append(activity.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.getBitrate())))
                .toString();
        }
        else
        {
            activity.trackInfoTitle = audioItem.getTitle();
            activity.trackInfoShoutcast = "";
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Ends a details fetch. It clears loadTask and pendingItem so a later request starts fresh,
     * then posts a TrackLoadRunnable with the item and metadata to the main-thread handler.
     */
    private void postTrackLoad(AudioItem audioItem, StreamMetadata streamMetadata)
    {
        loadTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new TrackLoadRunnable(this, audioItem, streamMetadata));
        }
    }

    /**
     * Any mode other than SHUFFLE, SEQUENTIAL included, shows the off icon; a missing indicator
     * view is ignored.
     */
    private void updateShuffleIcon(PlaylistMode mode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                case SEQUENTIAL:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a shuffle setting to both the local playlist and the service's playlist. It also
     * updates the icon, stores the mode name under PLAYLIST_MODE and toasts msg when msg is
     * non-empty. Choosing SHUFFLE reshuffles the local playlist on every call. The service's
     * playlist is reshuffled only when hasSameOrder reports an order different from the local one,
     * or when there is no local playlist.
     */
    private void setPlaylistMode(PlaylistMode mode, String msg)
    {
        Playlist pl;

        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            pl = audioService.getPlaylist();
        }
        else
        {
            pl = null;
        }

        if (pl != null)
        {
            pl.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !pl.hasSameOrder(playlist) : true))
            {
                pl.shuffle();
            }
        }

        // Set icon based on playlist mode
        updateShuffleIcon(mode);

        // Save setting
        SharedPreferences sp = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null)
            {
                // commit writes before returning; getPlaylistMode reads this key, and
                // PlaylistMode.valueOf there must find a valid name.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Maps each repeat mode to its indicator icon; unknown modes show the off icon.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null)
        {
            switch (mode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode the same way as setPlaylistMode: on the service, on the local
     * playlist, on the icon, and under REPEAT_MODE, which getRepeatMode reads.
     */
    private void setRepeatMode(RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIcon(mode);

        // Save setting
        SharedPreferences sp = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * plays this playlist, so playback of another playlist leaves play visible. Each button is
     * looked up once and then cached.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI, and an existing file at the path the
     * service maps that URI to.
     */
    static boolean isCached(Audio113345 activity, String uri)
    {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
            && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Rejects null and the URI held in lastBadHtml; onPrepareDialog then posts empty metadata
     * instead of fetching that stream.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Starts playback of index. It marks the index current locally, hands the playlist to the
     * service, and sends the play action with TRACK_INDEX through startService; a started service
     * keeps running after unbinding. Nothing is sent without a service or when the adapter has no
     * item at index, and the adapter must already be set. An unbound activity binds with the same
     * intent; a bound one refreshes the seek bar at once.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        if (getListAdapter().getItem(index) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio113345.this, audioService.getClass());
            intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar take the title from the
            // service's now-playing text.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    static void postTrackLoadFor(Audio113345 activity, AudioItem audioItem, StreamMetadata streamMetadata)
    {
        activity.postTrackLoad(audioItem, streamMetadata);
    }

    // Hands a freshly loaded playlist to the service, keeping the track it is playing
    static void syncServicePlaylist(Audio113345 activity, Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist.
        if (activity.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepareComparison();

                // This block runs when the service's playlist is not identical to the activity's
                // current one. The service's current index is kept if the new playlist holds the
                // service's current item there. Otherwise the item is searched by identity and
                // then by URI. For example, the service is at index 4 and its track now sits at 2:
                // index 4 fails isSame, indexOf finds 2, and 2 becomes current.
                if (!servicePlaylist.isIdentical(activity.playlist))
                {
                    // A service playing a different playlist keeps it, and the method returns
                    // before touching the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int trackPosition = servicePlaylist.getCurrentIndex();

                    if (trackPosition == -1 || !AudioItem.isSame(newPlaylist.getItem(trackPosition), activity.audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = activity.audioService.getCurrentItem();

                        if (currentTrack != null)
                        {
                            trackPosition = newPlaylist.indexOf(currentTrack);

                            if (trackPosition == -1)
                            {
                                trackPosition = newPlaylist.indexOfUri(currentTrack.getUri());
                            }
                        }
                        else
                        {
                            trackPosition = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackPosition))
                    {
                        newPlaylist.setCurrentIndex(trackPosition);
                    }
                }

                // The service's player state is copied, so the new playlist reports the same state
                // the service is in.
                newPlaylist.setPlayerState(activity.audioService.getState());
            }

            // Also reached when the service had no playlist, which hands it the new one directly.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.syncPlaylist();
        }
    }

    static void updatePlayButtonsFor(Audio113345 activity, boolean playing)
    {
        activity.updatePlayButtons(playing);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one already created; null or
     * empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    static boolean isNewHtmlFor(Audio113345 activity, String html)
    {
        return activity.isNewHtml(html);
    }

    /**
     * Gives the label for the three RingtoneManager types used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String name;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Sets the total-time label, finding and caching the view on first use; it does nothing if the
     * layout lacks the view.
     */
    private void setTotalTime(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /**
     * Stores 0 in the scroll offset and returns that same 0.
     */
    static int resetTrackInfoScrollY(Audio113345 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Package-visible so the receivers can write the elapsed-time label; the view is cached after
     * the first lookup.
     */
    final void setCurrentTime(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Always returns false.
     */
    static boolean isAutoPlayEnabled()
    {
        return false;
    }

    /**
     * Clears pendingItem and returns the new value, null; clearLoadTask, clearTrackInfoTask and
     * clearNeedsRefresh follow the same pattern.
     */
    static AudioItem clearPendingItem(Audio113345 activity)
    {
        activity.pendingItem = null;
        return null;
    }

    /**
     * Builds a playlist with name, modes and owner but no tracks set, and stores it in the
     * manager's static holder. It then asks the manager to fill it from four resource arrays and
     * save it to the JSON file. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it. If the builder returns null, a toast is shown and the list is refreshed
     * with the old playlist.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113345_PlaylistManager.class);

        Playlist pl = new PlaylistBuilder(Audio113345.this)
            .setName("Audio113345/playlist_565727_495624_113345")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();

        if (pl != null)
        {
            Audio113345_PlaylistManager.setPlaylist(pl);

            // The manager receives resource ids, the same four arrays onCreate uses when the
            // playlist is not expandable.
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113345_track_files);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113345_track_titles);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113345_track_descriptions);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113345_track_types);
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113345_playlist.json");
            intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            // If the menu is not built yet, showRefreshing only records the request.
            showRefreshing();
        }
        else
        {
            Toast.makeText(Audio113345.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /**
     * statusText is updated even when there is no title view, so the text still reaches the saved
     * bundle and the receivers' placeholder checks.
     */
    final void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    static LoadTask clearLoadTask(Audio113345 activity)
    {
        activity.loadTask = null;
        return null;
    }

    /**
     * Reads REPEAT_MODE from preferences, defaulting to OFF. Because valueOf never returns null,
     * the playlist and service fallbacks apply only if getSharedPreferences returns null. A stored
     * name that is not a RepeatMode makes valueOf throw.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);

        if (sp != null)
        {
            mode = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallbacks apply only without a
     * preferences object.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", MODE_PRIVATE);

        if (sp != null)
        {
            mode = PlaylistMode.valueOf(sp.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Save index/top in SharedPreferences
    private void savePlaybackState()
    {
        // The first visible row and its top offset in pixels feed setSelectionFromTop in
        // updateList; a list with no children stores top 0.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null)
                {
                    // Save the state of the player and the track position to the SharedPreferences
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    // Asserts that the service is playing our playlist
    final boolean isPlayingPlaylist()
    {
        // False whenever the service is unbound or no playlist is loaded.
        boolean isPlayingPlaylist = false;

        if (audioService != null && playlist != null)
        {
            Playlist edp = audioService.getPlaylist();
            isPlayingPlaylist = playlist.isSamePlaylist(edp);
        }

        return isPlayingPlaylist;
    }

    /**
     * Stops the blinker and forces the elapsed-time view visible. Nothing happens before that view
     * has been looked up.
     */
    static void stopTimeBlinking(Audio113345 activity)
    {
        if (activity.controlsHelper != null && activity.timeCurrentView != null)
        {
            activity.controlsHelper.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the text/plain share intent. With a prepared service, it uses the now-playing text
     * unless it is the no-track placeholder, plus the URI of a remote current item. Without one,
     * it describes the local playlist's current track. If both give nothing, it falls back to
     * listening_to with the app name.
     */
    private Intent createShareIntent()
    {
        String shareText = "";

        if (audioService != null && audioService.isPrepared())
        {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
            {
                shareText = getString(R.string.listening_to, trackTitle);
            }

            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null && audioItem.isRemote())
            {
                if (shareText.length() > 0)
                {
                    shareText += " ";
                }

                shareText += audioItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            shareText = describeTrack(playlist.getCurrentItem());
        }

        if (shareText.length() == 0)
        {
            shareText = getString(R.string.listening_to, ThemeHelper.getAppName(Audio113345.this, themeId));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    /**
     * Without a menu item, the request is stored in refreshPending and shown later by
     * onCreateOptionsMenu.
     */
    private void showRefreshing()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Used for the Stopped state: zero progress and 0:00, with the bar's maximum and enabled state
     * unchanged.
     */
    static void resetSeekBar(Audio113345 activity)
    {
        if (activity.seekBar == null)
        {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }

        if (activity.seekBar != null)
        {
            activity.seekBar.setProgress(0);
        }

        activity.setCurrentTime("0:00");
    }

    /**
     * Also clears a pending request, so a spinner asked for before the menu existed is not shown
     * later.
     */
    final void hideRefreshing()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }

        refreshPending = false;
    }

    /**
     * Syncs the seek bar with the service. It is enabled only while the service plays this
     * playlist; its maximum is the duration, and progress and both labels come from the service. A
     * -1 from getPosition or getDuration shows as 0:00. While playing, it posts progressUpdater
     * one second later. Each call also installs a new ProgressSeekListener, replacing the previous
     * one, and updates the buttons.
     */
    final void updateSeekBar()
    {
        // The view is looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                int duration;
                int trackPosition;
                seekBar.setEnabled(true);

                // An unprepared service has no duration, so only the progress is reset and both
                // labels keep their text.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the cached view was cleared,
                    // as playTrackAt and onStop do.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    trackPosition = audioService.getPosition();

                    if (trackPosition != -1)
                    {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // postDelayed on the view runs the runnable on the main thread after 1000
                        // ms.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(Audio113345.this));
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Disabled while another playlist or no service is active; progress and labels
                // keep their last values.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the current playlist into the manager's holder and asks the manager to write it to the
     * JSON file; a null playlist is passed along unchanged.
     */
    final void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.action.SAVE", null, Audio113345.this, Audio113345_PlaylistManager.class);

        saveIntent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113345_playlist.json");
        Audio113345_PlaylistManager.setPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Starts the blinking elapsed time, which stopTimeBlinking later ends.
     */
    static void startTimeBlinking(Audio113345 activity)
    {
        if (activity.controlsHelper != null)
        {
            activity.controlsHelper.start();
        }
    }

    /**
     * The icons come from the stored preferences, not from the playlist objects.
     */
    static void updateModeIcons(Audio113345 activity)
    {
        activity.updateShuffleIcon(activity.getPlaylistMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    static void playFirstTrack(Audio113345 activity)
    {
        activity.playTrackAt(0);
    }

    static boolean clearNeedsRefresh(Audio113345 activity)
    {
        activity.needsRefresh = false;
        return false;
    }

    static AudioCacheRefreshTask clearTrackInfoTask(Audio113345 activity)
    {
        activity.trackInfoTask = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        LifecycleHelper.onBackPressed(this);

        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands the local playlist to the service and starts at
     * its current index, or 0 without one; pause and stop only send actions. Previous and next go
     * to the service only when it plays this playlist; otherwise they move the local index and
     * redraw the list without starting playback. Shuffle toggles, and repeat steps OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent;
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    intent = new Intent(audioService.getPlayAction(), null, Audio113345.this, audioService.getClass());
                    // TRACK_INDEX is the local current index, so play starts where previous or
                    // next last moved it.
                    intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, Audio113345.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, Audio113345.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    // isPlayingPlaylist returned true, so audioService is non-null here.
                    intent = new Intent(audioService.getPreviousAction(), null, Audio113345.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                        if (baseAdapter != null)
                        {
                            baseAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio113345.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, Audio113345.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Manual trigger
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                        if (baseAdapter != null)
                        {
                            baseAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio113345.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle_box)
            {
                // Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    String txt = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(PlaylistMode.SHUFFLE, txt);
                }
                else
                {
                    String txt = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, txt);
                }
            }
            else if (viewId == R.id.indicator_repeat_box)
            {
                RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, msg);
                        break;
                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, msg);
                        break;
                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is a list position, made into a playlist index by adding playlistOffset, and the
     * group id picks the action. onCreateContextMenu adds groups 1 to 4 and 6; groups 11 to 19 are
     * handled as well. Every known group reports handled even when its checks fail, and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        // An id of -1 carries no position, so the item goes to the superclass unchanged.
        if (id != -1)
        {
            id = this.playlistOffset + id;
            int groupId = item.getGroupId();
            Playlist pl;

            switch (groupId)
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        setAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        setAsSound(id, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        // Share track
                        pl = playlist;

                        if (pl != null)
                        {
                            AudioItem audioItem = pl.getItem(id);

                            if (audioItem != null)
                            {
                                String shareText = describeTrack(audioItem);

                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, ThemeHelper.getAppName(Audio113345.this, themeId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(Audio113345.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio113345.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    pl = playlist;

                    if (pl != null)
                    {
                        AudioItem audioItem = pl.getItem(id);

                        if (audioItem != null)
                        {
                            this.pendingItem = audioItem;
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts fetching
                            // details for pendingItem.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    pl = playlist;

                    if (pl != null)
                    {
                        AudioItem audioItem = pl.getItem(id);

                        // Live streams and items not marked downloadable are skipped. Group 11
                        // passes true as the last download argument and AUTOPLAY true when the
                        // cache service is not bound.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            }
                            else
                            {
                                // Without a bound cache service, the request goes through
                                // startService with the URI and autoplay flag as extras.
                                Intent intent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    pl = playlist;

                    if (pl != null)
                    {
                        AudioItem audioItem = pl.getItem(id);

                        // Same as group 11, but false is passed in both the direct call and the
                        // AUTOPLAY extra.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    pl = playlist;

                    // Cancelling needs a bound cache service; without one the item is ignored.
                    if (pl != null && audioCacheService != null)
                    {
                        AudioItem audioItem = pl.getItem(id);

                        if (audioItem != null)
                        {
                            String uri = audioItem.getUri();
                            audioCacheService.cancelDownload(uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    // Groups 14 and 15 both start playback of the selected track.
                    playTrackAt(id);
                    handled = true;
                    break;
                case 15:
                    playTrackAt(id);
                    handled = true;
                    break;
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist edp = audioService.getPlaylist();
                        // Pause, stop and rewind reach the service only when the selected row is
                        // the current track of the playlist the service is playing.
                        boolean isCurrentTrack = (playlist.isSamePlaylist(edp) && playlist.isCurrentIndex(id));

                        if (isCurrentTrack)
                        {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, Audio113345.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    handled = true;
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist edp = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(edp) && playlist.isCurrentIndex(id))
                        {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, Audio113345.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    handled = true;
                    break;
                }
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist edp = audioService.getPlaylist();
                        // This local flag, not the field of the same name, decides whether the
                        // list is redrawn.
                        boolean needsRefresh = false;

                        if (playlist.isSamePlaylist(edp) && playlist.isCurrentIndex(id))
                        {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Besides seeking to 0, the cached progress for the URI is reset; a
                            // row that is not current gets only the progress reset.
                            if (audioCacheService != null)
                            {
                                String uri = playlist.getUriAt(id);
                                audioCacheService.setProgress(uri, 0);
                            }

                            needsRefresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            String uri = playlist.getUriAt(id);
                            audioCacheService.setProgress(uri, 0);

                            needsRefresh = true;
                        }

                        if (needsRefresh)
                        {
                            // Update the list
                            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                            if (baseAdapter != null)
                            {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19:
                {
                    pl = playlist;

                    if (pl != null)
                    {
                        AudioItem audioItem = pl.getItem(id);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                String uri = audioItem.getUri();
                                // Without a bound cache service, the delete goes through
                                // startService instead.
                                audioCacheService.deleteCachedFile(uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the controls, theme and list, and restores dialog and status fields from the bundle.
     * It then obtains the playlist: from resource arrays when not expandable, or through the
     * manager otherwise. If the manager is already loading or expanding, only the flags and the
     * spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean showTrackInfo = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Process the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps the id from its own XML.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView tv = (TextView) inflated.findViewById(R.id.track_title);

                if (tv != null)
                {
                    // An unparsable color is ignored, and the layout's own color stays.
                    try
                    {
                        tv.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException iae)
                    {
                    }
                }
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = null;
        button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        View view = null;
        view = findViewById(R.id.indicator_shuffle_box);

        if (view != null)
        {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat_box);

        if (view != null)
        {
            view.setOnClickListener(this);
        }

        if (themeId == -1)
        {
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar ab = getSupportActionBar();

        if (ab != null)
        {
            ThemeHelper.setupActionBar(ab, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
            ThemeHelper.applyTheme(this, ab, themeId);
        }

        ListView listView = getListView();
        // The list is registered for context menus, so a long press goes through
        // onCreateContextMenu with adapter menu info.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio113345_background_image);
        }

        View topImageFrosting = findViewById(R.id.background_frosting);

        if (topImageFrosting != null)
        {
            topImageFrosting.setBackgroundColor(0x7F333333);
        }

        if (savedInstanceState != null)
        {
            // A pending details request also counts as showing track info, which selects a zero
            // age limit below.
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // needsRefresh starts false on every creation, so updateList does not auto-play from here.
        needsRefresh = false;

        // Try to load the saved playlist
        if (!Audio113345_PlaylistManager.isLoadingOrExpanding(Audio113345.this))
        {
            playlistExpandable = Playlist.isExpandable(Audio113345.this, R.array.Audio113345_track_types, R.array.Audio113345_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 is passed while a track info dialog is shown or pending.
                long maxAgeMillisecs = 0L;

                if (!showingTrackInfo && !showTrackInfo)
                {
                    // Once per day
                    maxAgeMillisecs = 60 * 60 * 24 * 1000;
                }

                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // Load playlist directly from resource strings
                playlist = new PlaylistBuilder(Audio113345.this)
                    .setName("Audio113345/playlist_565727_495624_113345")
                    .setTracks(Audio113345.this,
                        R.array.Audio113345_track_files,
                        R.array.Audio113345_track_titles,
                        R.array.Audio113345_track_descriptions,
                        R.array.Audio113345_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();

                updateList(listView);
            }
        }
        else
        {
            // After recreation the bundle already restored these flags, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(Audio113345.this, R.array.Audio113345_track_types, R.array.Audio113345_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio113345_PlaylistManager.isExpanding(Audio113345.this))
            {
                showRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, ll);
        LifecycleHelper.register(this);

        // Query the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // getRotation gives the current rotation constant.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Adds entries only for a row with a valid index, each using the row position as item id so
     * onContextItemSelected can add playlistOffset back. The ringtone entry also requires
     * telephony. A null item gets the generic header and no track info entry. menuInfo is cast
     * unchecked, so only views supplying adapter menu info may be registered.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AudioItem audioItem = null;
        int list_item_index = info.position + this.playlistOffset;
        Playlist edp = playlist;

        // Ensure playlist is valid
        if (edp != null && edp.isValidIndex(list_item_index))
        {
            audioItem = edp.getItem(list_item_index);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Id 0 is the about dialog, 2 the track info dialog and 3 the details progress dialog. Dialog
     * 2 keeps its inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 0:
                dialog = AboutDialogBuilder.createAboutDialog(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);

                trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
                trackInfoBuilder.setView(trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogClickListener2(Audio113345.this));
                trackInfoBuilder.setOnCancelListener(new DialogCancelListener2(this));
                dialog = trackInfoBuilder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new CancelTaskDialogListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu, sets up the share provider, adds the default menu, and keeps the
     * refresh item only when needRefreshAction is set. A spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the currently selected menu XML resource.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            // Show and initialize the Share action
            MenuItem share = menu.findItem(R.id.share);

            if (share != null)
            {
                ShareActionProvider sap = (ShareActionProvider) share.getActionProvider();
                if (sap != null)
                {
                    sap.setShareHistoryFileName("share_history.xml");
                    // The share intent is built once here, so it describes the track current at
                    // menu creation.
                    sap.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            // Remove the Share action
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
            {
                showRefreshing();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a pending details task with interruption, drops the service reference and releases
     * the background drawables.
     */
    @Override
    protected void onDestroy()
    {
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        AudioService audioService = this.audioService;

        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        this.audioService = null;

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Row position plus playlistOffset gives the index; with offset 0, tapping row 2 plays index
     * 2.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int trackIndex = this.playlistOffset + position;

        // Start playing the clicked track
        if (trackIndex >= 0)
        {
            playTrackAt(trackIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Shuffle items leave handled false, so after setting the mode they still go to the theme
     * helper and the superclass. Repeat items do the same when there is no playlist.
     * goto_current_track always shows the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, Audio113345.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so updateList restores it after the expanded
                // playlist arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent sendIntent = createShareIntent();
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    AudioService audioService = this.audioService;
                }

                Toast.makeText(Audio113345.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            handled = ThemeHelper.handleOptionsItem(this, item);
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the list position and player state on every pause, for updateList to restore.
     */
    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);

        super.onPause();
        savePlaybackState();
        retainedConfig = false;
    }

    /**
     * For dialog 2, fills the track info view from the trackInfo fields and hides the heading,
     * line and text of each empty section. For dialog 3, starts the task that fits pendingItem: a
     * stream fetch for a live stream with a new URI, a metadata task on an asset file descriptor,
     * or a file info task. Each task is stored in loadTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Prepare the track information dialog if necessary
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText;
                TextView albumText;
                TextView artistText;
                TextView yearText;
                TextView shoutcastText;
                TextView descriptionText;
                View artistHeading;
                View artistLine;
                View albumHeading;
                View albumLine;
                View shoutcastHeading;
                View shoutcastLine;
                View yearHeading;
                View yearLine;
                View descriptionHeading;
                View descriptionLine;

                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            // Posting defers the scroll to a later main-thread turn, after this
                            // pass has set the texts.
                            sv.post(new ScrollToPositionRunnable(this, sv));
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem audioItem = pendingItem;

            if (audioItem != null)
            {
                if (audioItem.getTrackType().isLiveStream())
                {
                    // A stream URI equal to lastBadHtml is not fetched again; empty metadata is
                    // posted instead.
                    if (isNewHtml(audioItem.getUri()))
                    {
                        pendingItem = audioItem;
                        TrackCallback2 trackCallback = new TrackCallback2(this, audioItem);
                        CachedTrackLoader ctl = new CachedTrackLoader(trackCallback);
                        loadTask = ctl;
                        ctl.execute(new String[] { audioItem.getUri() });
                    }
                    else
                    {
                        StreamMetadata sm = StreamMetadata.empty();
                        postTrackLoad(audioItem, sm);
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    TrackInfoCallback3 uiCallback = new TrackInfoCallback3(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        MetadataTask mdt = new MetadataTask(uiCallback);
                        loadTask = mdt;
                        try
                        {
                            String fileName = audioItem.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // Assets inside a playlist folder are opened as folder/name; for
                            // folder sounds and name a.mp3, sounds/a.mp3 is opened.
                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }
                            mdt.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        }
                        catch (IOException ioe)
                        {
                            // When the asset cannot be opened, the request is abandoned and a
                            // TrackInfoRunnable is posted with the item.
                            ioe.printStackTrace();
                            loadTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fit = new FileInfoTask(uiCallback);
                        loadTask = fit;
                        fit.execute(new String[] { audioItem.getUri() });
                    }
                }
            }
            else
            {
                // With no pending item, an error runnable is posted instead.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Each time the menu opens, ticks the submenu entries that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show the correct shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu sub = item.getSubMenu();

            if (sub != null)
            {
                MenuItem modeItem = sub.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        // Show the correct repeat mode
        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                RepeatMode mode = getRepeatMode();
                int modeId = 0;

                switch (mode)
                {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = sub.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, reads the manager's last status: EXPANDED starts a new
     * expansion, SAVED a reload with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            LifecycleHelper.onRestart();
            PlaylistStatus loadStatus = Audio113345_PlaylistManager.readStatus(this);

            if (loadStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (loadStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(60 * 60 * 24 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);

        // Restore the active position in the list
        listState = savedState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Restore the active position in the list
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    /**
     * retainedConfig is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainedConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate and onRestoreInstanceState read. The scroll offset is written
     * only while the track info dialog and its scroll view exist; otherwise onCreate reads the
     * default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the active position in the list
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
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

    /**
     * Binds both services once per start, registers any receiver not already registered, and
     * refreshes the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        LifecycleHelper.onStart(this);

        ThemeHelper.updateActionBar(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivoro.KicauTengkekButo.audio.action.START", null, Audio113345.this, AudioService.class);
            serviceIntent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same block, so it is bound only when the audio
            // service bind is requested.
            bindService(new Intent(this, AudioCacheService.class), playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup the receivers
        if (audioServiceReceiver == null)
        {
            // This filter covers the five actions AudioServiceReceiver tests for.
            IntentFilter intentFilter = new IntentFilter("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio113345$AudioServiceReceiver(this);

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio113345$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivoro.KicauTengkekButo.Audio113345.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio113345$PlaylistManagerReceiver(this);

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio113345_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Both connections are unbound together, matching the single block that bound them in
        // onStart.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        hideRefreshing();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService audioService = this.audioService;
    }
}
