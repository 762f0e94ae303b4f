package com.mivoro.KicauTengkekButo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class Audio113346 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Theme resource id, with -1 meaning not resolved yet; onCreate asks ThemeHelper only while it
	 * is still -1, and the value is later used to style the action bar and to name the app in
	 * share text.
	 */
	int themeId = -1;

	private ImageView backgroundImage;
	/**
	 * Static, so every instance of this activity shares it; onCreate asks it whether the "list"
	 * screen should show home-as-up.
	 */
	private static HomeAsUpHelper helper = new HomeAsUpHelper();

	private static boolean enabled = true;

	/**
	 * Overwritten in each onStart from PodcastPreferences.getPlayerType, so the STREAM initial
	 * value only holds before the first start.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * The list being shown; it stays null until onCreate builds it or a PlaylistManager broadcast
	 * delivers one, which is why nearly every method checks it for null.
	 */
	Playlist playlist;
	CacheSyncTask2 playlistLoader;
	/**
	 * Saved and restored with the instance state; it decides whether onRestart reloads or
	 * re-expands the list and whether onStop saves it through the manager service.
	 */
	private boolean playlistExpandable;
	/**
	 * Added to adapter positions to get playlist indices in clicks and context menus; at its
	 * default of 0 a list position is the playlist index.
	 */
	private int listOffset;
	/**
	 * Created lazily by showToast and reused, so quick repeated mode changes replace the text of
	 * one toast instead of queueing several.
	 */
	private Toast toast = null;
	/**
	 * Set in onSaveInstanceState and onRestoreInstanceState, applied to the list view once in
	 * onResume and then cleared, so the saved scroll state is not reapplied on later resumes.
	 */
	private Parcelable listState;
	private ServiceConnection audioConnection = new PlaybackServiceConnection(this);
	/**
	 * Together with serviceBound it keeps onStart from binding a second time; onStop resets it
	 * only when serviceBound is true, and playTrack sets it when it binds on its own.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Cleared in onCreate; when bindListAdapter sees it set with a playlist and a bound service,
	 * it may start track 0 and then clears it.
	 */
	boolean needsRefresh;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in each onPause.
	 */
	private boolean retainingConfig;

    private ImageButton playButton;
    private ImageButton pauseButton;
	SeekBar seekBar;
    private TextView timeTotalView;
    TextView timeCurrentView;

	/**
	 * Display rotation read at the end of onCreate; -1 means no display was available.
	 */
	private int rotation = -1;

	/**
	 * Created with the activity, so runnables posted through it run on the thread that created the
	 * activity; the track info results are delivered this way.
	 */
	private final Handler handler = new Handler();

	private PlaylistManagerReceiver playlistManagerReceiver;

	private MenuItem refreshItem;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Whether the refresh item stays in the options menu; true once the playlist is known to be
	 * expandable, and kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers that the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean progressPending;

	/**
	 * Drives the blinking elapsed-time display used while playback is paused; startBlinkingTime
	 * and stopBlinkingTime start and stop it.
	 */
	ProgressIndicator controlsHelper = new ProgressIndicator(new BlinkRunnable3(this));

	private CacheSyncTask2 metadataTask;
	LoadTask loadTask;
	/**
	 * Posted by refreshControls one second ahead while the service is playing, to move the seek
	 * bar forward.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable2(this);
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	/**
	 * Connection for the cache service; onStart binds it together with the audio connection and
	 * onStop unbinds both together.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection5(this);

	/**
	 * Inflated once in onCreateDialog for the track info dialog and read again in onPrepareDialog
	 * and onSaveInstanceState; it stays null until that dialog is first created.
	 */
	private View trackInfoView;
	boolean showingTrackInfo = false;

	/**
	 * Vertical scroll of the track info text; onSaveInstanceState refreshes it from the live
	 * scroll view only while the dialog is showing, and onCreate restores it with 0 as the
	 * default.
	 */
	int trackInfoScrollY;
	/**
	 * Track info strings filled by setTrackInfo and written to the instance state, so the info
	 * dialog can be filled again after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text passed to setTrackTitle; it is saved in the instance state and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	String statusText;

	/**
	 * Formats playback times through TimeFormatter; refreshControls and the receivers use the same
	 * formatter for positions and durations.
	 */
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * The static methods from here on each take an activity and forward to one of its members or
	 * reset it; the assignment forms return the value just stored, such as null, 0 or false.
	 */
	static void setTrackInfo(Audio113346 audio, AudioItem item, StreamMetadata metadata) {
		audio.setTrackInfo(item, metadata);
	}

	static boolean isCached(Audio113346 audio, String file) {
		return audio.isCached(file);
	}

	static void showTrackInfo(Audio113346 audio, AudioItem item, StreamMetadata metadata) {
		audio.postTrackInfo(item, metadata);
	}

	static boolean isNewTrackInfo(Audio113346 audio, String file) {
		return audio.hasNewHtml(file);
	}

	static int resetTrackInfoScroll(Audio113346 audio) {
		return audio.trackInfoScrollY = 0;
	}

	// The auto play setting that the service connections hand to AudioService: off.
	static boolean isAutoPlayEnabled() {
		return false;
	}

	static AudioItem clearPendingItem(Audio113346 audio) {
		return audio.pendingItem = null;
	}

	static LoadTask clearLoadTask(Audio113346 audio) {
		return audio.loadTask = null;
	}

	static void startBlinkingTime(Audio113346 audio) {
		audio.startBlinkingTime();
	}

	static void updateModeIndicators(Audio113346 audio) {
		audio.updateModeIcons();
	}

	static void playFirstTrack(Audio113346 audio) {
		audio.playTrack(0);
	}

	static boolean clearNeedsRefresh(Audio113346 audio) {
		return audio.needsRefresh = false;
	}

	static CacheSyncTask2 clearPlaylistLoader(Audio113346 audio) {
		return audio.playlistLoader = null;
	}

	/**
	 * Example: a local item with title "Song", empty album, artist "Band" and year "1999" gives
	 * "Song (Band, 1999)", which then becomes the argument of listening_to.
	 */
	private String buildTrackLabel(AudioItem item) {
        String label = "";
		// Format is "title (album, artist, year)" with empty parts left out, and remote items add
		// the file after a space; with no title the file alone is used. The result goes into the
		// listening_to string, so a null item still yields that string with an empty label.
		if (item != null) {
			label = item.getTitle();
			if (label != null && label.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
                String extraKey = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasExtras = extraKey != null && extraKey.length() > 0;
                if (hasAlbum || hasArtist || hasExtras) {
					label += " (";
					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += ", " + artist;
						}
						if (hasExtras) {
							label += ", " + extraKey;
						}
					} else if (hasArtist) {
						label += artist;
						if (hasExtras) {
							label += ", " + extraKey;
						}
					} else if (hasExtras) {
						label += extraKey;
					}
					label += ")";
				}
				if (item.isRemote()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.getUri();
				}
			} else {
				// With no title, a null or empty file leaves the label empty, so the result is
				// listening_to with an empty argument.
				String source = item.getUri();
				if (source != null && source.length() > 0) {
					label = item.getUri();
				} else {
					label = "";
				}
			}
		}
		return this.getString(R.string.listening_to, label);
	}

	/**
	 * Checks run in a fixed order, each ending in a toast: external storage mounted, a playlist
	 * present, the index valid, the track not a live stream, and for ringtones a phone radio
	 * present. Only when all pass are the item, the playlist folder and the RingtoneManager type
	 * handed to SetRingtoneService, which does the work.
	 */
	private void setTrackAsSound(final int trackIndex, int mediaType) {
		String state = Environment.getExternalStorageState();

        // getTypeLabel turns the media type into the word shown in this toast and in the live
        // stream one.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(mediaType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem track = null;
            // An index outside the playlist leaves track null and ends in the
            // could-not-get-selected-item toast instead of an exception.
            if (playlist.isValidIndex(trackIndex)) {
                track = playlist.getItem(trackIndex);
            }
            if (track != null) {
                if (track.getTrackType().isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(mediaType)), Toast.LENGTH_LONG)
                            .show();
                } else if (!hasTelephony() && mediaType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_ITEM", track);
                    service.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    service.putExtra("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_TYPE", mediaType);
                    this.startService(service);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
	}

	/**
	 * Checked for null before each use; onDestroy clears it, and playTrack, onStart and onStop
	 * read serviceBound to decide whether to bind or unbind.
	 */
	AudioService audioService;
	boolean serviceBound = false;

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// LifecycleHelper gets the back press before the default handling finishes the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The music controls are inflated from a ViewStub; if inflating returns no view the stub
		// is hidden, otherwise the track title gets its text color set.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView tv = (TextView) inflated.findViewById(R.id.track_title);
                if (tv != null) {
                    // A color string that ColorParser rejects is ignored, leaving the title in its
                    // default color.
                    try {
                        tv.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // The play and pause buttons are kept in fields and looked up again later in
        // updatePlayPauseButtons if still null.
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
		// The shuffle and repeat indicator boxes act as toggles; onClick switches on their ids.
		View box = (View) findViewById(R.id.indicator_shuffle_box);
		if (box != null) {
			box.setOnClickListener(this);
		}
		box = (View) findViewById(R.id.indicator_repeat_box);
		if (box != null) {
			box.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, helper.shouldUseHomeAsUp(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

		ListView lv = getListView();

		// Long presses on list rows then reach onCreateContextMenu with an AdapterContextMenuInfo
		// describing the row.
		registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio113346_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        // listStateSaved becomes true when a track info request or the track info dialog was
        // active at save time; that turns the max age for loading the playlist into 0 further
        // down.
        boolean listStateSaved = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each key read here must match the key written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			listStateSaved = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title text shown before recreation is put back into the controls.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsRefresh = false;

		boolean isExpanding = false;
		// If the manager service is already loading or expanding, no second request is sent; a
		// fresh start only works out whether the refresh action is needed, and the spinner is
		// shown only for an expansion in progress.
		if (Audio113346_PlaylistManager.isLoadingOrExpanding(this)) {
			isExpanding = true;
		}
		if (isExpanding) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio113346_track_types,
						R.array.Audio113346_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio113346_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
            // Otherwise an expandable list is loaded from the saved JSON through the manager,
            // while a fixed list is built right here from the resource arrays and bound to the
            // list view.
            boolean needExpanding = Playlist.isExpandable(this, R.array.Audio113346_track_types,
                    R.array.Audio113346_track_files);
            playlistExpandable = needExpanding;
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), passed as the max age on a plain
                // start; when restoring during track info it passes 0.
                long maxAge = (!showingTrackInfo && !listStateSaved) ? 86400000 : 0;
                loadPlaylist(maxAge);
            } else {
				// The repeat and playlist modes come from the shared preferences through
				// getRepeatMode and getPlaylistMode, so the built list starts with the user's last
				// choice.
				playlist = new PlaylistBuilder(this)
						.setName("Audio113346/playlist_565727_495624_113346")
						.setTracks(this, R.array.Audio113346_track_files,
								R.array.Audio113346_track_titles,
								R.array.Audio113346_track_descriptions,
								R.array.Audio113346_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				bindListAdapter(lv);
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        LifecycleHelper.register(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * The first call creates the adapter and later calls hand the new playlist to the existing
	 * one. Then the scroll position saved by saveListPosition is restored, and track 0 may be
	 * started when needsRefresh is set. This uses the activity's own preference file from
	 * getPreferences, not the shared file that holds the modes.
	 */
	void bindListAdapter(final ListView lv) {
		if (lv != null) {
        if (this.getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio113346);
				this.setListAdapter(adapter);
        } else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
            if (adapter != null) {
					adapter.setPlaylist(playlist);
            }
        }
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
                // With nothing saved both values default to 0, which scrolls to the first row with
                // no offset.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
				ListView listView = getListView();
                listView.setSelectionFromTop(index, top);
			}
			if (needsRefresh && playlist != null && audioService != null) {
				boolean inList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 starts when the service is idle, or when it is stopped and holding a
				// different playlist.
				if (audioService.isIdle() || (audioService.isStopped() && !inList)) {
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Play hands the playlist to the service and starts it at the playlist's current index; pause
	 * and stop only send action intents. Previous and next go through the service when it holds
	 * this playlist, otherwise they move the playlist's cursor locally and redraw the rows.
	 * Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
        if (v == null) {
            return;
        }
        int vid = v.getId();
        if (vid == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the service is told to start at index 0.
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", track);
                // Uses the same player type, 0, that onStart puts on the bind intent.
                intent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
                this.startService(intent);
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (vid == R.id.prev) {
            // isPlayingPlaylist is true only with a non-null service, which is what makes the
            // service calls in this branch valid.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceMode.MANUAL);
                BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.indicator_shuffle_box) {
            // Any mode other than SEQUENTIAL is switched back to SEQUENTIAL.
            PlaylistMode mode = getPlaylistMode();
            if (mode == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vid == R.id.indicator_repeat_box) {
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

	/**
	 * onCreateContextMenu uses the list position as the item id and the action as the group, so
	 * adding listOffset here gives the playlist index. Any group matched by a case returns true,
	 * even when its enabled flag blocked the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();

        // An item with no id is left to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int position = listOffset + itemId;
        switch (item.getGroupId()) {
            // onCreateContextMenu adds items only in groups 1, 2, 3, 4 and 6; the cases after them
            // answer the other group constants.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // getTypeLabel switches on these three types; any other value makes it
                    // throw IllegalArgumentException.
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            // The share text is built by buildTrackLabel and sent as a plain text ACTION_SEND;
            // only a missing playlist or item ends in a toast instead.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    String text;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            text = buildTrackLabel(selectedItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // This only records the item and shows the progress dialog; the load itself starts in
            // onPrepareDialog, which runs each time that dialog is shown.
            case CONTEXT_MENU_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Uses the bound cache service when present, otherwise starts it with a DOWNLOAD
            // intent; the third download argument is true here and false in the plain download
            // case, matching the AUTOPLAY extra in the fallback intents.
            case CONTEXT_MENU_DOWNLOAD_TO_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Items that cannot be downloaded and live streams are ignored without a
                    // message.
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.getUri(), false, true);
                        } else {
                            Intent intent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", selectedItem.getUri());
                            intent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_TO_CACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.getUri(), false, false);
                        } else {
                            Intent intent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", selectedItem.getUri());
                            intent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike the download cases there is no
            // intent fallback.
            case CONTEXT_MENU_DELETE_FROM_DOWNLOADS:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.getUri());
                    }
                }
                break;
            // Both play cases, from cache and from network, call playTrack in the same way.
            case CONTEXT_MENU_PLAY_FROM_CACHE:
                playTrack(position);
                break;
            case CONTEXT_MENU_PLAY_FROM_NETWORK:
                playTrack(position);
                break;
            // Acts only when the chosen row is the current track of the playlist the service
            // holds; auto play is turned off before the pause intent is sent.
            case CONTEXT_MENU_REVALIDATE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_DELETE_FROM_CACHE:
                // Same guard as the case above, but it sends the stop action instead of pause.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinds the service to 0 when this row is its current track and resets the cached
            // progress when the cache service is bound; the rows are redrawn only if one of these
            // happened.
            case CONTEXT_MENU_REFRESH_CACHE:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        refresh = true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or else starts it with a DELETE intent for
            // the item's file.
            case CONTEXT_MENU_DELETE_FROM_DOWNLOADS_FROM_CACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.getUri());
                        } else {
                            Intent intent = new Intent("com.mivoro.KicauTengkekButo.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", selectedItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

		return true;
	}

	/**
	 * The list was registered for context menus in onCreate, so menuInfo is always an
	 * AdapterContextMenuInfo here. Each item gets the raw list position as its id, and
	 * onContextItemSelected adds listOffset again. Nothing is added for an index outside the
	 * playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_MENU_GET_TRACK_INFO, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item appears only on devices with telephony, matching the check in
			// setTrackAsSound.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Each managed dialog is created once per id and refilled in onPrepareDialog; the track info
	 * layout is kept in trackInfoView so later steps can reach its views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(this.getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new CancelTaskListener2(this));
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogClickListener3(this))
						.setOnCancelListener(new DialogCancelListener3(this))
						.create();
				break;
			case DIALOG_ABOUT:
				dialog = AboutDialogBuilder.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The list menu is inflated first and the default menu appended after it. The share provider
	 * gets its intent now, so its text reflects playback at the time the menu is made.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider =
						(ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// Without an expandable playlist the refresh item is removed and refreshItem stays null,
		// so showRefreshProgress only records progressPending.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the running track info task with interruption and drops the pending item and the
	 * service reference; the background image drawables are cleared before the view reference is
	 * dropped.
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

		pendingItem = null;
		this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A negative index is not played, but the click still goes on to the default handling.
		int index = listOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The shuffle cases leave consumed false, so those items are still offered to
	 * ThemeHelper.handleOptionsItem and then to the default handling; the repeat cases count as
	 * consumed only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				consumed = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				consumed = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
                    AudioService service = this.audioService;
				}
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
		}

		// Items not handled above go to ThemeHelper first, and only then to the default handling.
		if (!consumed && ThemeHelper.handleOptionsItem(this, item)) {
			consumed = true;
		}

		return (consumed ? true : super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		// The scroll position is written on every pause so bindListAdapter can restore it the next
		// time it binds.
		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * For the info dialog, the title is always shown, using track_has_no_title when empty. Artist,
	 * album, year, shoutcast and description each show their heading, divider and text only when
	 * non-empty, and all three are hidden otherwise. For the progress dialog it starts the load
	 * task that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View heading, line;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(this.getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted to the view's message queue instead of being
						// applied now; the layout has a scroll view only around the description.
						final ScrollView sv =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new ScrollRunnable2(this, sv));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A live stream whose URI differs from lastBadHtml is fetched with CachedTrackLoader,
			// while one equal to it gets empty metadata at once. An asset is read through
			// MetadataTask from its asset file descriptor, and any other item through FileInfoTask
			// by its URI.
			AudioItem item = pendingItem;
            if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					if (hasNewHtml(item.getUri())) {
						pendingItem = item;
						AudioItemCallback callback = new AudioItemCallback(this, item);
						loadTask = new CachedTrackLoader(callback);
						((CachedTrackLoader) loadTask).execute(item.getUri());
					} else {
						postTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback4 callback = new TrackInfoCallback4(this, item);
					if (item.isAsset()) {
						loadTask = new MetadataTask(callback);
						try {
							String filename = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// Example: folder "audio" and file "a.mp3" open "audio/a.mp3"; a null
							// or empty folder leaves the name unchanged.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							((MetadataTask) loadTask).execute(new android.content.res.AssetFileDescriptor[] { this.getAssets().openFd(filename) });
						} catch (IOException e) {
							// On a failed open the task and pending item are cleared so nothing
							// stays waiting, and TrackInfoRunnable2 is posted with the item.
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable2(this, item));
                            }
                        }
                    } else {
						loadTask = new FileInfoTask(callback);
						((FileInfoTask) loadTask).execute(item.getUri());
					}
				}
			} else {
                // With no pending item, for example when the dialog is re-shown after recreation
                // without one, an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable2(this));
				}
			}
		}
	}

	/**
	 * Each time the menu is shown, the radio item matching the saved shuffle mode and the one
	 * matching the saved repeat mode are checked; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				PlaylistMode mode = getPlaylistMode();
				int id = (mode == PlaylistMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are reloaded: an EXPANDED status starts a new expansion, SAVED
		// reloads the JSON with a 24-hour max age, and any other status does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio113346_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys written here are the ones onCreate and onRestoreInstanceState read back.
		super.onSaveInstanceState(outState);
		ListView lv = getListView();
		listState = lv.onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// pendingItem is null again once postTrackInfo has run, so a finished request is not
		// started again after recreation.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live view only while the info dialog is showing;
		// otherwise no value is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.updateActionBar(actionBar, themeId);

		// Read again on every start, so a change made on another screen takes effect when the user
		// returns.
		streamMode = PodcastPreferences.getPlayerType(this);

        // Both services are bound under the single bindRequested flag, so they are bound together
        // and onStop unbinds them together.
        if (!(serviceBound || bindRequested)) {
			this.bindRequested = true;
			Intent audioBindIntent = new Intent("com.mivoro.KicauTengkekButo.audio.action.START", null, this,
					AudioService.class);
			audioBindIntent.putExtra("com.mivoro.KicauTengkekButo.extra.PLAYER_TYPE", 0);
			bindService(audioBindIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so start and stop stay paired and nothing is registered twice.
        if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED");
			filter.addAction("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivoro.KicauTengkekButo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

        if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

        if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs last, after binding has been requested; with no service yet it only disables the
		// seek bar.
		refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the list through the manager unless that service is already saving or expanding
		// it.
		if (playlistExpandable) {
            boolean saving = Audio113346_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylist();
			}
		}

        if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
        // Unbinding happens only after serviceBound has been set; both flags are then reset so the
        // next onStart binds again.
        if (serviceBound) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
        if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (setRingtoneReceiver != null) {
			this.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these makes the next setTrackTitle and refreshControls look the views up again,
		// and a null trackTitleView also makes refreshControls reload the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressPending, so a spinner requested while stopped is not restored later.
		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	private void setTimeTotal(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

        if (timeTotalView != null) {
            timeTotalView.setText(time);
		}
	}

	final void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
		}
	}

	/**
	 * True for any non-null file except the one stored in lastBadHtml; with lastBadHtml "x", "y"
	 * gives true, "x" gives false, and a null file gives false.
	 */
	boolean hasNewHtml(String file) {
		return (file != null && !file.equals(lastBadHtml));
	}

	/**
	 * Looks for the file at the path the cache service gives for it; without a bound cache
	 * service, or with a null or empty name, the answer is false.
	 */
	boolean isCached(String file) {
		return audioCacheService != null && file != null && file.length() > 0
				&& new File(audioCacheService.getFilePath(file)).exists();
	}

	/**
	 * Asks the manager to load the saved JSON list no older than maxAge; PlaylistManagerReceiver
	 * handles the LOADED and NOT_LOADED broadcasts, and NOT_LOADED leads on to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.action.LOAD", null, this,
				Audio113346_PlaylistManager.class);
		intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113346_playlist.json");
		intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }

	/**
	 * The empty shell list built here travels to the manager through the static
	 * setCurrentPlaylist, while the tracks travel as resource array ids in the intent. The manager
	 * is asked to save after expanding, and the spinner stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	final void expandPlaylist() {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio113346_PlaylistManager.class);
		Playlist list = new PlaylistBuilder(this)
				.setName("Audio113346/playlist_565727_495624_113346")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (list != null) {
			Audio113346_PlaylistManager.setCurrentPlaylist(list);
			intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio113346_track_files);
			intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio113346_track_titles);
			intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio113346_track_descriptions);
			intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio113346_track_types);
			intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113346_playlist.json");
			intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// If no list could be built, the adapter is bound again with the current playlist
			// instead.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	/**
	 * The playlist cursor moves even when no service is bound, so a later play starts from this
	 * index. It needs a list adapter to be set already. A null title view makes the next
	 * refreshControls read the title from the service, and when the service is not yet bound it is
	 * bound with the same play intent.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		if (getListAdapter().getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivoro.KicauTengkekButo.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	// Hands the freshly loaded playlist to the service, keeping its current track where possible.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepareComparison();
				// When the service already holds the activity's current list, index matching is
				// skipped; when it holds an unrelated list, the method returns without handing
				// over the new one.
				if (!current.isIdentical(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is trusted only if that slot of the new list holds the
					// item the service is actually playing; otherwise the item is looked up in the new list, first
					// as an item and then by file, and -1 means not found.
					if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state before it replaces the service's
				// list.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * The argument says whether playback is running; the pause button shows only when it is true
	 * and the service holds this playlist, and the play button shows in every other case, so one
	 * of the two is visible at a time.
	 */
	void updatePlayPauseButtons(boolean animate) {
		boolean showPause = animate && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

    /**
     * True whenever the service holds the same playlist as this screen, whatever its play state;
     * the receivers, the seek bar and the previous and next buttons all use it.
     */
    final boolean isPlayingPlaylist() {
		boolean wantVisible = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
		return (wantVisible);
	}

	void stopBlinkingTime() {
		// Stopping does nothing until the time view has been looked up; after stopping, the time
		// view is set visible.
		if (controlsHelper != null && timeCurrentView != null) {
			controlsHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void startBlinkingTime() {
		if (controlsHelper != null) {
			controlsHelper.start();
		}
	}

	/**
	 * The seek bar is looked up lazily here because onStop sets it to null.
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

	void updateModeIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * A device counts as having telephony unless the phone type is NONE; a missing
	 * TelephonyManager also counts as telephony.
	 */
	private boolean hasTelephony() {
        boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Text for a prepared service is listening_to with its now-playing text, skipped when that
	 * text is the no_track string, followed by the URI of a remote item. Without a prepared
	 * service the playlist's current item goes through buildTrackLabel, and an empty result falls
	 * back to listening_to with the app name.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.isPrepared()) {
			String value = audioService.getNowPlayingText();
            if (value != null && value.length() > 0) {
                if (!value.equals(this.getString(R.string.no_track))) {
                    text += this.getString(R.string.listening_to, value);
                }
            }
			AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTrackLabel(playlist.getCurrentItem());
		}

		if (text.length() == 0) {
			text = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids: onCreateContextMenu puts the action in the group and the row
	 * position in the item id, and onContextItemSelected switches on the group.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;

	private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;

	private static final int CONTEXT_MENU_DOWNLOAD_TO_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_TO_CACHE = 12;
	private static final int CONTEXT_MENU_DELETE_FROM_DOWNLOADS = 13;

	private static final int CONTEXT_MENU_PLAY_FROM_CACHE = 14;
	private static final int CONTEXT_MENU_PLAY_FROM_NETWORK = 15;
	private static final int CONTEXT_MENU_REVALIDATE = 16;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 17;
	private static final int CONTEXT_MENU_REFRESH_CACHE = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_DOWNLOADS_FROM_CACHE = 19;

	boolean hasNewTrackInfo = false;

	/**
	 * volatile, so a write from one thread is seen by reads on another; hasNewHtml compares file
	 * names against it, and it is kept in the instance state.
	 */
	volatile String lastBadHtml;
	AudioItem pendingItem;

	/**
	 * Clearing the task and pending item first means a later onSaveInstanceState no longer records
	 * the request; the results are then applied through a runnable posted to the handler.
	 */
	void postTrackInfo(AudioItem item, StreamMetadata metadata) {
		loadTask = null;
		pendingItem = null;
        if (handler != null) {
			handler.post(new TrackLoadRunnable2(this, item, metadata));
		}
	}

	/**
	 * Non-empty metadata adds its song title under the track title after two line separators, and
	 * fills the shoutcast block with five lines: online or offline (by a non-zero status), current
	 * and unique listeners, peak, max and bitrate. Artist, album and year are always blanked, so
	 * onPrepareDialog hides their sections. The item must not be null.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners())).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners())).append(separator)
					.append(getString(R.string.metadata_bitrate,
							metadata.getBitrate())).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The shared preferences file here is the same one setPlaylistMode writes. A stored name that
	 * is not a PlaylistMode makes valueOf throw; since valueOf never returns null, the fallbacks
	 * below are reached only when no preferences object is returned.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity",
				MODE_PRIVATE);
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
	 * Same scheme as getPlaylistMode, with OFF as the default and setRepeatMode as the writer.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Saves the first visible row and its top edge in pixels; example: row 7 partly scrolled off
	 * with top -20 stores listIndex 7 and listTop -20, which setSelectionFromTop(7, -20) in
	 * bindListAdapter restores. commit writes before returning.
	 */
	private void saveListPosition() {
		ListView lv = getListView();
		int index = lv.getFirstVisiblePosition();
		View view = lv.getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                edit.putInt("listTop", top);
				if (playlist != null) {
					edit.putString("playerState", playlist.getPlayerState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
        }
	}

	/**
	 * The activity's list is shuffled whenever SHUFFLE is chosen, while the service's list is
	 * shuffled only when its order differs from the activity's list. The icon is updated and the
	 * mode persisted before the optional toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String label) {
        if (playlist != null) {
			playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist list = null;
        if (audioService != null) {
			list = audioService.getPlaylist();
		}
        if (list != null) {
			list.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
                boolean serviceTrack = (playlist != null) ? list.hasSameOrder(playlist) : false;
                if (!serviceTrack) {
					list.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity",
				MODE_PRIVATE);
        if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
        }
        if (label != null && label.length() > 0) {
            showToast(label);
		}
	}

	/**
	 * Sets the mode on the service and the playlist, whichever exist, then updates the icon,
	 * persists the mode and shows the label if one is given.
	 */
	private void setRepeatMode(RepeatMode mode, String label) {
        if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
        if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity",
				MODE_PRIVATE);
        if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
        }
        if (label != null && label.length() > 0) {
            showToast(label);
		}
	}

	/**
	 * When the refresh item does not exist yet, the request is kept in progressPending for
	 * onCreateOptionsMenu to apply.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	private TextView trackTitleView;
	final void setTrackTitle(String title) {
		// The text is stored even if the title view cannot be found, so it survives recreation and
		// can be reapplied.
		statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The seek bar is looked up again on each call and enabled only while the service holds this
	 * playlist. For a prepared track, the max and position come from the service and a value of -1
	 * shows "0:00". progressUpdater is posted after 1000 ms only while playing, and the title is
	 * reloaded only when trackTitleView is null.
	 */
	final void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                int max = 0;
                int total;
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					max = audioService.getDuration();
					seekBar.setMax(max);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int current = audioService.getPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setTimeCurrent(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					total = audioService.getDuration();
					if (total != -1) {
						setTimeTotal(TimeFormatter.format(total));
					} else {
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				SeekBar.OnSeekBarChangeListener listener =
						new ProgressSeekListener2(this);
				seekBar.setOnSeekBarChangeListener(listener);

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

    final void savePlaylist() {
        Intent intent = new Intent("com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.action.SAVE", null, this,
                Audio113346_PlaylistManager.class);
		intent.putExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.FILENAME", "Audio113346_playlist.json");
        // The list reaches the manager through the static setCurrentPlaylist, set before the
        // service starts, because the intent carries only the file name.
        Audio113346_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio113346 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling on this screen.
		}
	}

    /**
     * LOADED and EXPANDED both adopt the manager's current list, apply the saved modes over
     * whatever the list held, sync it to the service and rebind the adapter. LOADED also saves the
     * list back, refreshes the controls and starts blinking when paused. EXPANDED always hides the
     * spinner. NOT_LOADED starts an expansion, and an ERROR whose status is ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio113346 activity;

        public PlaylistManagerReceiver(Audio113346 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before activity.playlist is replaced, so it compares the service's list
                // with the old list: true when the service has no list or holds the same one.
                boolean needRestart = (activity.audioService != null && (activity.audioService.getPlaylist()
                        == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode mode = activity.getPlaylistMode();
				Playlist list = Audio113346_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
					activity.playlist = list;

					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(mode);

					activity.syncServicePlaylist(activity.playlist);

					activity.bindListAdapter(activity.getListView());
					activity.updateModeIcons();

                    // Writing the list back right after loading stores it with the modes just
                    // applied.
                    activity.savePlaylist();
                    if (needRestart) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.syncPlaylist();
                    }
					activity.refreshControls();

					if (activity.audioService != null && activity.isPlayingPlaylist() &&
                            PlayerState.Paused == activity.audioService.getState()) {
                        activity.startBlinkingTime();
					}
				}
			} else if ("com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				activity.expandPlaylist();
			} else if ("com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
                boolean needRestart = (activity.audioService != null && (activity.audioService.getPlaylist()
                        == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode mode = activity.getPlaylistMode();
				Playlist list = Audio113346_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
					activity.playlist = list;

					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(mode);

					activity.syncServicePlaylist(activity.playlist);

					activity.bindListAdapter(activity.getListView());
					activity.updateModeIcons();

                    if (needRestart) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.syncPlaylist();
                    }
				}
				activity.hideRefreshProgress();
			} else if ("com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivoro.KicauTengkekButo.Audio113346.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivoro.KicauTengkekButo.PlaylistManager.extra.STATUS");
                if (status != null) {
					// The STATUS extra must be an exact PlaylistStatus name, or valueOf throws.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
                        default:
                            break;
					}
				}
			}
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio113346 activity;

        public SetRingtoneReceiver(Audio113346 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither broadcast needs a reaction on this screen.
            if ("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this screen's playlist. A STATE_CHANGED
	 * broadcast resets or refreshes the controls for the new state and then redraws the rows.
	 * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
	 * shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Audio113346 activity;

		public AudioServiceReceiver(Audio113346 activity) {
			this.activity = activity;
		}

		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean wantUpdate = activity.isPlayingPlaylist();

            if (!wantUpdate) {
                return;
            }

            if ("com.mivoro.KicauTengkekButo.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold an exact PlayerState name; a missing or unknown name
                // makes valueOf throw.
                String stateName = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.STATE");
                @SuppressWarnings("unused")
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }

                            // Passing true shows the pause button, since isPlayingPlaylist already
                            // held when this broadcast got past the check above.
                            activity.updatePlayPauseButtons(true);
                            activity.stopBlinkingTime();

                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setTimeCurrent("0:00");
                            break;
                        }
                    case Stopped: {
                            activity.resetSeekBar();
                            activity.updatePlayPauseButtons(false);
                            activity.stopBlinkingTime();

                            // Clears the title on stop unless it already shows the no_track
                            // string.
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                            break;
                        }
                    case Playing: {
                            activity.refreshControls();
                            activity.updatePlayPauseButtons(true);
                            activity.stopBlinkingTime();
                            break;
                        }
                    case Paused: {
                            activity.updatePlayPauseButtons(false);
                            activity.startBlinkingTime();
							break;
						}
                    default:
                        break;
					}

				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivoro.KicauTengkekButo.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar reference is null, for example
                // after onStop cleared it.
                if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.mivoro.KicauTengkekButo.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeCurrent(TimeFormatter.format(position));
				}
            } else if ("com.mivoro.KicauTengkekButo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String metaText = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes the no_track string; a non-empty text that
                // arrives while the service is Stopped and the title shows something else is
                // blanked instead.
                if (metaText != null && metaText.length() != 0) {
                    if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        metaText = "";
                    }
                } else {
					metaText = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(metaText);
            } else if ("com.mivoro.KicauTengkekButo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivoro.KicauTengkekButo.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.ERROR_MESSAGE");
                if (message != null) {
					activity.setTrackTitle(message);
				}
			}
        }
    }

    /**
     * Null or empty messages are ignored; one toast is reused for all messages.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
                case SHUFFLE:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
            }
        }
	}

	/**
	 * Any mode other than ONE_TRACK or ALL_TRACKS shows the repeat-off icon.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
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
	 * Maps the three RingtoneManager types used by the context menu to their display words.
	 */
	private String getTypeLabel(int mediaType) {
		String typeLabel = null;
		switch (mediaType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + mediaType);
		}
		return typeLabel;
	}
}
