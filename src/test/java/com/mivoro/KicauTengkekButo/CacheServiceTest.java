/*
 * Starts a local HTTP server on the loopback address with two paths, a fixed 20000-byte track and
 * a slow one that trickles about a megabyte, and records every cache broadcast by the last part of
 * its action name. Each test hands intents to the AudioCacheService that Phone holds, then checks
 * the broadcasts, the cache state and the downloaded file. The cancel tests take the downloader
 * intent from the started-services queue and feed it to their own FileDownloader, so the download
 * and the cancel arrive in the order each test needs.
 */
package com.mivoro.KicauTengkekButo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioCacheService, started by its intents as the screens send them, downloads a URI served on
 * the loopback address into its cache, deletes it, cancels a download, and saves its map to a file
 * that a new instance loads back.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest
{
	/**
	 * The cache service's actions are this prefix plus a verb, for example ACTION + "DOWNLOAD".
	 */
	private static final String ACTION = "com.mivoro.KicauTengkekButo.AudioCache.action.";
	private static final String EXTRA = "com.mivoro.KicauTengkekButo.extra.";

	private final Phone phone = new Phone();
	/**
	 * Receives the action's final segment for each broadcast, in arrival order, for example
	 * "DOWNLOADED".
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The /track.ogg body; a finished download must match it byte for byte.
	 */
	private final byte[] body = new byte[20000];
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void serve() throws Exception
	{
		// Seed 1 gives the same bytes on every run.
		new java.util.Random(1).nextBytes(body);
		// Port 0 lets the system choose a free port, and base is built from the port it gets.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.ogg", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// Declares a million bytes but sends 1000 chunks of 1000 bytes, 20 ms apart (about 20 s in
		// all), so a download is still running when the test cancels it.
		server.createContext("/slow.ogg", exchange -> {
			exchange.sendResponseHeaders(200, 1000000);
			try
			{
				for (int i = 0; i < 1000; i++)
				{
					exchange.getResponseBody().write(new byte[1000]);
					exchange.getResponseBody().flush();
					Thread.sleep(20);
				}
			}
			catch (Exception e)
			{
				// the client went away
			}
			exchange.close();
		});
		// With a thread pool, each exchange runs on its own thread, so the slow handler does not
		// hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED" })
		{
			filter.addAction("com.mivoro.KicauTengkekButo.AudioCache.broadcast." + action);
		}
		// An intent filter matches only if it holds every category the intent carries, so this
		// lets broadcasts tagged CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		phone.app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// For example, an action ending in ".broadcast.ERROR" is stored as "ERROR".
				received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// This is the same instance that Phone.deliver feeds, so the test can query its state
		// directly.
		service = phone.service(AudioCacheService.class);
	}

	@After
	public void stop()
	{
		// A delay of 0 closes the server at once, without waiting for a slow exchange to finish.
		server.stop(0);
	}

	private Intent intent(String action, String uri)
	{
		Intent intent = new Intent(ACTION + action, null, phone.app, AudioCacheService.class);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		return intent;
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about 5 s), and idles the main looper each time so that
	 * posted broadcasts get delivered; on failure the message lists what did arrive.
	 */
	private void waitFor(String action) throws InterruptedException
	{
		for (int i = 0; (i < 500) && !received.contains(action); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(action + " in " + received, received.contains(action));
	}

	@Test
	public void downloadsOnceThenDeletes() throws Exception
	{
		String uri = base + "/track.ogg";
		phone.deliver(intent("DOWNLOAD", uri));
		phone.settle();
		assertTrue(received.contains("DOWNLOADED"));
		assertTrue(service.isCached(uri));
		String path = service.getFilePath(uri);
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));

		// Clearing first means the second request must produce exactly one ALREADY_IN_CACHE and
		// nothing else.
		received.clear();
		phone.deliver(intent("DOWNLOAD", uri));
		phone.settle();
		assertEquals(Collections.singletonList("ALREADY_IN_CACHE"), received);

		phone.deliver(intent("DELETE", uri));
		// Waits by polling rather than with a single settle.
		waitFor("DELETED");
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void aUriThatCannotBeFetchedGivesAnError() throws Exception
	{
		// The server has no context for this path, so it answers with 404.
		phone.deliver(intent("DOWNLOAD", base + "/missing.ogg"));
		phone.settle();
		assertTrue(received.contains("ERROR"));
		assertEquals(CacheState.ERROR, service.getStatus(base + "/missing.ogg"));
	}

	@Test
	public void cancelsARunningDownload() throws Exception
	{
		String uri = base + "/slow.ogg";
		phone.deliver(intent("DOWNLOAD", uri));
		// Running this intent on a separate FileDownloader keeps control with the test while the
		// download runs.
		Intent download = shadowOf(phone.app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		downloader.onStartCommand(download, 0, 1);
		waitFor("DOWNLOADING");
		// The cancel starts another intent, which is handed to the same downloader with the next
		// start id.
		service.cancelDownload(uri);
		downloader.onStartCommand(shadowOf(phone.app).getNextStartedService(), 0, 2);
		assertCancelled(uri);
	}

	@Test
	public void cancelsAQueuedDownload() throws Exception
	{
		String uri = base + "/slow.ogg";
		phone.deliver(intent("DOWNLOAD", uri));
		Intent download = shadowOf(phone.app).getNextStartedService();
		// The downloader has not yet seen the intent, so the entry is still QUEUED.
		assertEquals(CacheState.QUEUED, service.getStatus(uri));
		service.cancelDownload(uri);
		Intent cancel = shadowOf(phone.app).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		downloader.onStartCommand(download, 0, 1);
		downloader.onStartCommand(cancel, 0, 2);
		assertCancelled(uri);
	}

	private void assertCancelled(String uri) throws InterruptedException
	{
		// Polls for up to about 5 s; a cancelled download must also leave no file behind.
		for (int i = 0; (i < 500) && (service.getStatus(uri) != CacheState.CANCELLED); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(CacheState.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void savesItsMapForANewInstanceToLoad() throws Exception
	{
		String uri = base + "/track.ogg";
		phone.deliver(intent("DOWNLOAD", uri));
		phone.settle();
		Intent save = new Intent(ACTION + "SAVE_CACHE", null, phone.app, AudioCacheService.class);
		save.putExtra(EXTRA + "FILENAME", "test_cache.dat");
		phone.deliver(save);
		phone.settle();
		assertTrue(received.contains("SAVED"));

		// A separately built service that shares no state with the first, so only the loaded file
		// can tell it about the uri.
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent load = new Intent(ACTION + "LOAD_CACHE", null, phone.app, AudioCacheService.class);
		load.putExtra(EXTRA + "FILENAME", "test_cache.dat");
		// Called directly, because Phone would send the intent to its own instance.
		restarted.onStartCommand(load, 0, 1);
		phone.settle();
		assertTrue(received.contains("LOADED"));
		assertTrue(restarted.isCached(uri));
		assertEquals(service.getFilePath(uri), restarted.getFilePath(uri));
	}
}
