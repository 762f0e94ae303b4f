/*
 * A Phone helper supplies the app context and delivers intents to services; listen registers
 * receivers that record each broadcast as a short word in the shared received list. send delivers
 * an intent and then idles the main looper, so broadcasts raised while it is handled arrive before
 * the assertions. Each step clears received first so that only its own broadcasts are compared.
 * The HTTP tests start a loopback server on a free port and poll with waitFor, and the cancel
 * tests send CANCEL through onStartCommand before calling the protected onHandleIntent by
 * reflection.
 */
package com.mivoro.KicauTengkekButo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioService, the playlist manager and SetRingtoneService run by their own intents, with the
 * playlist rules and the live stream statistics they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	/**
	 * Ends in a dot so that class, action and extra names are appended directly.
	 */
	private static final String PACKAGE = "com.mivoro.KicauTengkekButo.";
	/**
	 * Actions and broadcasts for this manager are MANAGER plus "action." or "broadcast." and a
	 * word; extras use the shorter PACKAGE + "PlaylistManager.extra." prefix.
	 */
	private static final String MANAGER = PACKAGE + "Audio113338.PlaylistManager.";

	private final Phone phone = new Phone();
	/**
	 * Shared by every receiver registered with listen; receivers stay registered for the rest of
	 * the test.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	// Records each broadcast as its last action word, with the STATUS extra when it has one.
	private void listen(String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		// A broadcast that carries the default category matches only if the filter lists it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		phone.app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				String status = intent.getStringExtra(PACKAGE + "PlaylistManager.extra.STATUS");
				// For example, PLAYLIST_NOT_LOADED with STATUS NOT_FOUND is recorded as
				// "PLAYLIST_NOT_LOADED:NOT_FOUND".
				received.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	private Intent managerIntent(String action, long maxAgeMillis)
	{
		Intent intent = new Intent(MANAGER + "action." + action, null, phone.app, Audio113338_PlaylistManager.class);
		intent.putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", "Audio113338_playlist.json");
		intent.putExtra(PACKAGE + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		intent.putExtra(PACKAGE + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio113338_track_files);
		intent.putExtra(PACKAGE + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113338_track_titles);
		intent.putExtra(PACKAGE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113338_track_descriptions);
		intent.putExtra(PACKAGE + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113338_track_types);
		intent.putExtra(PACKAGE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private void send(Intent intent)
	{
		phone.deliver(intent);
		// Idling delivers broadcasts queued on the main looper, so received is complete before it
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playlistManagerExpandsSavesLoadsAndCancels() throws Exception
	{
		listen(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED", MANAGER + "broadcast.PLAYLIST_SAVED",
				MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.ERROR");
		// No playlist file exists yet, so the load reports NOT_FOUND.
		send(managerIntent("LOAD", 0));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), received);

		Audio113338_PlaylistManager.setPlaylist(new PlaylistBuilder(phone.app).setName("Audio113338/playlist_565727_495624_113338")
				.setOwner(Audio113338.class.getName()).build());
		received.clear();
		// EXPAND fills the playlist from the three resource arrays, and SAVE_AFTER_EXPANDING makes
		// it save and broadcast PLAYLIST_SAVED straight after PLAYLIST_EXPANDED.
		send(managerIntent("EXPAND", 0));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
		assertEquals(3, Audio113338_PlaylistManager.getPlaylist().size());
		assertTrue(phone.app.getFileStreamPath("Audio113338_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio113338_PlaylistManager.getStatus(phone.app));

		// Clearing the in-memory playlist forces LOAD to read the file, and a maximum age of one
		// day counts the just-saved file as fresh.
		Audio113338_PlaylistManager.setPlaylist(null);
		received.clear();
		send(managerIntent("LOAD", 24 * 60 * 60 * 1000L));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
		assertEquals(PlaylistStatus.FRESH, Audio113338_PlaylistManager.getStatus(phone.app));
		Playlist loaded = Audio113338_PlaylistManager.getPlaylist();
		assertEquals(phone.app.getResources().getStringArray(R.array.Audio113338_track_titles)[2], loaded.getItem(2).getTitle());
		assertTrue(loaded.getItem(2).isAsset());

		// A playlist saved in shuffle mode plays shuffled once it is loaded back.
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < 20; i++)
		{
			items.add(new AudioItem("track" + i + ".ogg", "Track " + i, "", PlayerType.ASSET));
		}
		Playlist shuffled = new Playlist("list", "owner", items);
		shuffled.setPlaylistMode(PlaylistMode.SHUFFLE);
		// With 20 tracks, a shuffle that happens to keep the original order is very unlikely, so
		// hasSameOrder tells the loaded order from the saved one.
		new PlaylistFile(shuffled).save(phone.app, "shuffled.json");
		PlaylistFile file = new PlaylistFile();
		file.load(phone.app, "shuffled.json");
		assertFalse(file.toPlaylist(phone.app).hasSameOrder(shuffled));

		// Sleeping makes the saved file more than 1 ms old, so a maximum age of 1 marks it STALE.
		Thread.sleep(5);
		received.clear();
		send(managerIntent("LOAD", 1));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), received);

		received.clear();
		send(managerIntent("SAVE", 0));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), received);

		// A separate instance is cancelled through onStartCommand, then EXPAND runs directly on
		// it, so the cancel is already set when the expand starts.
		Audio113338_PlaylistManager cancelled = Robolectric.buildService(Audio113338_PlaylistManager.class).create().get();
		cancelled.onStartCommand(managerIntent("CANCEL", 0), 0, 1);
		received.clear();
		Audio113338_PlaylistManager.setPlaylist(loaded);
		java.lang.reflect.Method handle = Audio113338_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(cancelled, managerIntent("EXPAND", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ERROR:CANCELLED_EXPANDING", received.get(0));
	}

	@Test
	public void everyPlaylistManagerReportsACancelBeforeAnExpandOnce() throws Exception
	{
		// Looked up on IntentService, so one Method reaches each manager's own onHandleIntent by
		// normal dispatch.
		java.lang.reflect.Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		for (Object[] screen : Phone.screens())
		{
			String name = PACKAGE + screen[0] + ".PlaylistManager.";
			// Each screen's first entry names its manager class, for example Audio113338 gives
			// Audio113338_PlaylistManager.
			Class<? extends android.app.IntentService> managerClass = Class.forName(PACKAGE + screen[0] + "_PlaylistManager").asSubclass(android.app.IntentService.class);
			java.lang.reflect.Field current = managerClass.getDeclaredField("currentPlaylist");
			current.setAccessible(true);
			// The static currentPlaylist field is set with a null target, giving the expand a
			// playlist to work on.
			current.set(null, new PlaylistBuilder(phone.app).setName("list").build());
			android.app.IntentService manager = Robolectric.buildService(managerClass).create().get();
			manager.onStartCommand(new Intent(name + "action.CANCEL", null, phone.app, managerClass), 0, 1);
			// Receivers from earlier screens stay registered but listen for other names, so they
			// add nothing here.
			listen(name + "broadcast.ERROR", name + "broadcast.PLAYLIST_EXPANDED");
			received.clear();
			handle.invoke(manager, new Intent(name + "action.EXPAND", null, phone.app, managerClass));
			shadowOf(Looper.getMainLooper()).idle();
			// The screen name is the failure message, and the list must hold exactly one ERROR
			// with no PLAYLIST_EXPANDED.
			assertEquals(screen[0].toString(), Arrays.asList("ERROR:CANCELLED_EXPANDING"), received);
		}
	}

	@Test
	public void aPlaylistFileThatIsNotJsonFailsToLoad() throws Exception
	{
		listen(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		// Text that is not JSON in the manager's file makes LOAD report ERROR_LOADING, and the
		// manager must not stay busy afterwards.
		java.io.OutputStream out = phone.app.openFileOutput("Audio113338_playlist.json", Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		send(managerIntent("LOAD", 0));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), received);
		assertFalse(Audio113338_PlaylistManager.isBusy(phone.app));
	}

	@Test
	public void setRingtoneServiceSetsTheDefaultOrReportsAnError()
	{
		listen(PACKAGE + "SetRingtoneService.RINGTONE_SET", PACKAGE + "SetRingtoneService.ERROR");
		Intent intent = new Intent(phone.app, SetRingtoneService.class);
		intent.putExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM", new AudioItem("track2.ogg", "Two", "", PlayerType.ASSET));
		intent.putExtra(PACKAGE + "SetRingtoneService.AUDIO_FOLDER", "Audio113338/playlist_565727_495624_113338");
		intent.putExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		send(intent);
		assertEquals(Arrays.asList("RINGTONE_SET"), received);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_RINGTONE));

		received.clear();
		// The same intent is reused with new extras, so the folder extra from the first send still
		// applies.
		intent.putExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM", new AudioItem("missing.ogg", "None", "", PlayerType.ASSET));
		intent.putExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		send(intent);
		assertEquals(Arrays.asList("ERROR"), received);
		// A failed set leaves the alarm default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aUrlTrackIsDownloadedAsTheNotificationSound() throws Exception
	{
		byte[] body = "OggS tone".getBytes("UTF-8");
		com.sun.net.httpserver.HttpServer server = serve("/tone.ogg", () -> body);
		org.robolectric.shadows.ShadowContentResolver resolver = shadowOf(phone.service(SetRingtoneService.class).getContentResolver());
		// The media store's first entry.
		Uri copy = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
		java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
		// Bytes that the service writes to that media store entry are captured here.
		resolver.registerOutputStream(copy, written);
		listen(PACKAGE + "SetRingtoneService.RINGTONE_SET", PACKAGE + "SetRingtoneService.ERROR");
		Intent intent = new Intent(phone.app, SetRingtoneService.class);
		intent.putExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM",
				new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.ogg", "Tone", "", PlayerType.URL));
		intent.putExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		try
		{
			send(intent);
		}
		finally
		{
			// The server is stopped even when send throws.
			server.stop(0);
		}
		assertEquals(Arrays.asList("RINGTONE_SET"), received);
		assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_NOTIFICATION));
		// The copy written to the media store holds exactly the bytes the server sent.
		assertArrayEquals(body, written.toByteArray());
	}

	@Test
	public void audioServiceReportsATrackThatCannotBePlayed()
	{
		listen(PACKAGE + "broadcast.ERROR", PACKAGE + "broadcast.STATE_CHANGED");
		AudioService service = phone.service(AudioService.class);
		service.setPlaylist(new PlaylistBuilder(phone.app).setName("Audio113338/playlist_565727_495624_113338")
				.withResources(new String[] { "missing.ogg" }, new String[] { "Gone" }, new String[] { "" }, new String[] { "asset" }).build());
		// The only track is a missing asset, so play changes state, reports ERROR and ends
		// stopped.
		Intent play = new Intent(service.getPlayAction(), null, phone.app, AudioService.class);
		play.putExtra(PACKAGE + "extra.TRACK_INDEX", 0);
		send(play);
		assertEquals(Arrays.asList("STATE_CHANGED", "ERROR"), received);
		assertTrue(service.isStopped());
	}

	@Test
	public void playWithNoTrackIndexResumesThePausedTrack()
	{
		AudioService service = phone.service(AudioService.class);
		service.setPlaylist(new PlaylistBuilder(phone.app).setName("Audio113338/playlist_565727_495624_113338").setTracks(phone.app,
				R.array.Audio113338_track_files, R.array.Audio113338_track_titles, R.array.Audio113338_track_descriptions, R.array.Audio113338_track_types).build());
		Intent play = new Intent(service.getPlayAction(), null, phone.app, AudioService.class);
		play.putExtra(PACKAGE + "extra.TRACK_INDEX", 1);
		send(play);
		send(new Intent(service.getPauseAction(), null, phone.app, AudioService.class));
		assertTrue(service.isPaused());
		// With no TRACK_INDEX, play resumes index 1 rather than starting elsewhere, as the title
		// check shows.
		send(new Intent(service.getPlayAction(), null, phone.app, AudioService.class));
		assertTrue(service.isPlaying());
		assertEquals(phone.app.getResources().getStringArray(R.array.Audio113338_track_titles)[1], service.getCurrentItem().getTitle());
	}

	@Test
	public void liveStreamStatisticsComeFromItsStatsPage() throws Exception
	{
		// Comma-separated stats in the page body map, in order, to current, status, peak, max and
		// unique listeners, bitrate and song title; the title keeps its own comma.
		String[] page = { "<html><body>5,1,9,100,4,128,Song, live</body></html>" };
		// The loader is given /stream, but the server answers only /7.html, so the stats are read
		// from that page on the same host and port.
		com.sun.net.httpserver.HttpServer server = serve("/7.html", () -> page[0].getBytes(java.nio.charset.StandardCharsets.UTF_8));
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
		AudioCallback callback = new AudioCallback()
		{
			@Override
			public void onMetadata(StreamMetadata metadata)
			{
				results.add(metadata);
			}

			@Override
			public void onError(String text, int code)
			{
				results.add(code);
			}
		};
		try
		{
			new CachedTrackLoader(callback).execute(uri);
			waitFor(results, 1);
			StreamMetadata stats = (StreamMetadata)results.get(0);
			assertEquals(Arrays.asList(5, 1, 9, 100, 4, 128, "Song, live"), Arrays.asList(stats.getCurrentListeners(), stats.getStatus(),
					stats.getPeakListeners(), stats.getMaxListeners(), stats.getUniqueListeners(), stats.getBitrate(), stats.getSongTitle()));

			results.clear();
			// The one-element array lets the served lambda return a changed body on the next
			// request.
			page[0] = "<html><body>not statistics</body></html>";
			new CachedTrackLoader(callback).execute(uri);
			waitFor(results, 2);
			// An unreadable page gives onError with code -1 and then empty metadata, in that
			// order.
			assertEquals(Arrays.asList(-1, StreamMetadata.empty()), results);
		}
		finally
		{
			server.stop(0);
		}
	}

	// Serves the body's bytes, as they are at each request, at the path on the loopback address.
	private static com.sun.net.httpserver.HttpServer serve(String path, java.util.function.Supplier<byte[]> body) throws java.io.IOException
	{
		// Port 0 picks a free port; getAddress then reports the real one.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			byte[] bytes = body.get();
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static void waitFor(List<Object> results, int count) throws InterruptedException
	{
		// Polls up to 500 times at 10 ms, about five seconds, idling the main looper so callbacks
		// posted there run; on timeout it returns quietly and leaves the assertions to fail.
		for (int i = 0; (i < 500) && (results.size() < count); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void playlistMovesByRepeatAndShuffleModes()
	{
		Playlist playlist = new PlaylistBuilder(phone.app).setName("list")
				.withResources(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" }, new String[] { "", "", "" }, new String[] { "asset", "asset", "asset" }).build();
		// Index 2 is the last of three: with repeat off an automatic next stops there, a manual
		// next wraps to 0, and previous wraps from 0 back to 2.
		playlist.setCurrentIndex(2);
		assertFalse(playlist.next(AdvanceMode.AUTOMATIC));
		assertTrue(playlist.next(AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		// With ONE_TRACK, an automatic next stays on track 0, while a manual next still moves on
		// to 1.
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(AdvanceMode.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		// A shuffled order plays every track once before the list ends.
		playlist.setRepeatMode(RepeatMode.OFF);
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		playlist.shuffle();
		List<Integer> played = new ArrayList<Integer>();
		// Starting at -1 makes the first next land on the first track of the shuffled order.
		playlist.setCurrentIndex(-1);
		while (playlist.next(AdvanceMode.AUTOMATIC))
		{
			played.add(playlist.getCurrentIndex());
		}
		// Sorting removes the shuffled order, so the comparison shows each index played exactly
		// once.
		Collections.sort(played);
		assertEquals(Arrays.asList(0, 1, 2), played);
	}
}
