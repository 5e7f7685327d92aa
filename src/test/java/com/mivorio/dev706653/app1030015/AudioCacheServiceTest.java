/*
 * Robolectric tests that drive the audio cache services against a local HTTP server and check the
 * local broadcasts, files and saved cache maps that result. setUp serves three paths, one of which
 * stalls halfway until the test releases it, and records every broadcast of interest as a short
 * name in received. runNext pops the next started IntentService and calls its onHandleIntent on
 * the test thread, so that service's work is finished when it returns. Broadcasts land in received
 * only when the main looper is idled, which is why idle() follows most steps. tearDown resets the
 * shared LocalBroadcastManager and unblocks any stalled response.
 */
package com.mivorio.dev706653.app1030015;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix that every action, extra and broadcast name in these tests starts with, e.g. P +
	 * "extra.FROM_URI".
	 */
	private static final String P = "com.mivorio.dev706653.app1030015.";
	/**
	 * The track body: 5000 zero bytes, sent in two 2500-byte halves and compared byte for byte
	 * with the downloaded files.
	 */
	private static final byte[] AUDIO = new byte[5000];

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Each entry is the action's text after its last dot; for STATUS_CHANGE the STATUS extra is
	 * appended, as in "STATUS_CHANGE:DOWNLOADED".
	 */
	private final List<String> received = new ArrayList<String>();
	/**
	 * Counted down once the slow handler has sent its first half, so a test knows that download is
	 * under way.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Holds back the slow handler's second half until a test, or tearDown, counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; base reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", false));
		server.createContext("/page", ex -> reply(ex, "text/html", false));
		server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", true));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		// A broadcast whose action is not added here never reaches received, so its absence in an
		// assertion proves nothing.
		for (String a : new String[] { "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE" })
			filter.addAction(P + "AudioCache.broadcast." + a);
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "FileDownloader.broadcast.ERROR");
		filter.addAction(P + "AudioCacheUpdater.broadcast.ERROR");
		filter.addAction(P + "AudioCacheUpdater.broadcast.CANCELLED");
		// A filter matches only when it holds every category the intent carries, so this lets
		// broadcasts tagged CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				received.add(action.substring(action.lastIndexOf('.') + 1)
						+ (action.endsWith("STATUS_CHANGE") ? ":" + intent.getStringExtra(P + "extra.STATUS") : ""));
			}
		}, filter);
	}

	/** LocalBroadcastManager is a static singleton: drop the one bound to this test's app. */
	@After
	public void tearDown() throws Exception {
		// Released first so a handler still waiting on the latch can finish instead of blocking
		// for up to 10 seconds.
		release.countDown();
		server.stop(0);
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Sends the body in two halves; with slow, the second only once the test releases it. */
	private void reply(HttpExchange ex, String type, boolean slow) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// The full length is declared before any body is written, so the client sees 5000 bytes
		// expected even while the second half is held back.
		ex.sendResponseHeaders(200, AUDIO.length);
		OutputStream out = ex.getResponseBody();
		out.write(AUDIO, 0, 2500);
		// Flushing pushes the first half out so the client reads it while a slow handler waits.
		out.flush();
		if (slow) {
			requested.countDown();
			try {
				// If no one releases the latch, the wait ends after 10 seconds and the second half
				// is sent anyway.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		out.write(AUDIO, 2500, 2500);
		out.close();
	}

	private static void idle() {
		// Runs the main looper's pending messages, which delivers queued local broadcasts to the
		// receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the next service the app started, an IntentService, on this thread. */
	private Intent runNext(Class<?> expected) throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The service is only created, not started; invoking onHandleIntent by reflection runs its
		// work here instead of on the IntentService worker thread.
		Object service = Robolectric.buildService(expected.asSubclass(android.app.Service.class), intent).create().get();
		Method handle = expected.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		// Delivers the broadcasts the handler sent, so callers can assert on received right away.
		idle();
		return intent;
	}

	/** The looper of the IntentService's worker thread. */
	private static Looper workerLooper(IntentService service) throws Exception {
		// The private looper IntentService creates for its worker; its thread is the one that
		// handles queued intents.
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		return (Looper) looper.get(service);
	}

	/** A service whose current cache file is filename (its first load finds no file). */
	private AudioCacheService serviceWithFile(String filename) throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// Switching the file queues an AudioCacheLoader, which runNext then runs; clearing
		// received leaves each test starting from an empty list.
		service.switchFile(filename);
		runNext(AudioCacheLoader.class);
		received.clear();
		return service;
	}

	/** The URL's file, written and marked available in the service's cache. */
	private static File cacheOnDisk(AudioCacheService service, String url) throws IOException {
		service.cache.setFilename(url, "song.mp3");
		// The URL gets a filename and is marked available before its file exists; the file is then
		// written at the path the service reports for it.
		service.setAvailable(url, true);
		File file = new File(service.getFilePath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		return file;
	}

	private static Intent action(String name, String url) {
		return new Intent(P + "AudioCache.action." + name).putExtra(P + "extra.FROM_URI", url);
	}

	private void waitFor(String broadcast) throws InterruptedException {
		// Polls for up to about 5 seconds in 10 ms steps, idling each time, for broadcasts that
		// come from other threads.
		for (int i = 0; i < 500 && !received.contains(broadcast); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(received + " lacks " + broadcast, received.contains(broadcast));
	}

	private AudioCacheMap loadFile(String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// Reading a fresh map from the file checks what was saved, not the service's in-memory
		// state.
		map.load(app, filename, new CancelToken());
		return map;
	}

	@Test
	public void downloadIsFetchedMarkedSavedAndAutoplayed() throws Exception {
		AudioCacheService service = serviceWithFile("download.dat");
		String url = base + "/song.mp3";
		// A global broadcast, so it shows up in the app's recorded broadcast intents and not in
		// received.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(action("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
		runNext(FileDownloader.class);

		assertTrue(received.toString(), received.containsAll(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED", "STATUS_CHANGE:DOWNLOADED")));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
		assertTrue(service.isCached(url));
		// Index 0 holds because the autoplay intent is the only global broadcast sent in this
		// test.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		runNext(AudioCacheSaver.class);
		assertTrue(received.contains("SAVED"));
		// The DOWNLOADED status must have reached the saved file, not just the live map.
		assertEquals(CacheItem.Status.DOWNLOADED, loadFile("download.dat").getStatus(url));
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception {
		AudioCacheService service = serviceWithFile("html.dat");
		String url = base + "/page";
		service.onStartCommand(action("DOWNLOAD", url), 0, 1);
		runNext(FileDownloader.class);

		assertTrue(received.contains("ERROR"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
		// The refused page leaves no file at the path the service would have used.
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		AudioCacheService service = serviceWithFile("cancel.dat");
		String url = base + "/slow.mp3";
		service.download(url, false, false, null);
		Intent download = shadowOf(app).getNextStartedService();
		// Started through a controller, so the download runs on the service's own worker thread
		// and the test can keep going while it stalls.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create()
				.startCommand(0, 1);
		assertTrue(requested.await(10, TimeUnit.SECONDS));

		// Taken before destroy so the test can later join the worker thread.
		Thread worker = workerLooper(downloader.get()).getThread();

		service.cancelDownload(url);
		// The cancel intent that cancelDownload started is delivered to the same downloader
		// instance, which is then destroyed while its worker still waits on the latch.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
		idle();
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
		assertTrue(received.contains("CANCELLED"));
		received.clear();
		release.countDown();
		// Lets the stalled response finish, then waits up to 10 seconds for the worker to end
		// before checking it reported nothing more.
		worker.join(10000);
		idle();
		// the stopped download reports nothing more: no second CANCELLED, no DOWNLOADED
		assertEquals(List.of(), received);
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void cancelsThatMatchNoDownloadStartNone() throws Exception {
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// another download's cancel is queued for the worker, then a cancel of all with no extras
		downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "/song.mp3"), 0, 1);
		downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 2);
		// Both cancels are handled on the worker's looper; together they yield exactly one
		// CANCELLED.
		shadowOf(workerLooper(downloader)).idle();
		idle();
		assertEquals(List.of("CANCELLED"), received);
	}

	@Test
	public void downloadOfACachedFileOrOfNoUrlLeavesTheForeground() throws Exception {
		AudioCacheService service = serviceWithFile("nothing.dat");
		// An empty URL is refused with false yet still leaves the foreground.
		assertFalse(service.download("", false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());

		String url = base + "/song.mp3";
		cacheOnDisk(service, url);
		// A cached URL returns true without downloading, and the foreground is left all the same.
		assertTrue(service.download(url, false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		AudioCacheService service = serviceWithFile("delete.dat");
		String url = base + "/song.mp3";
		File file = cacheOnDisk(service, url);
		// downloading it again sets it READY and saves the map at once
		service.onStartCommand(action("DOWNLOAD", url), 0, 1);
		runNext(AudioCacheSaver.class);
		assertTrue(loadFile("delete.dat").isCached(url));
		// the deletion comes in a later millisecond than the save's stamp
		long saved = System.currentTimeMillis();
		// Spins until the millisecond clock has moved past the save, so the deletion's time is
		// strictly later.
		while (System.currentTimeMillis() <= saved)
			Thread.sleep(1);

		service.onStartCommand(action("DELETE", url), 0, 1);
		waitFor("DELETED");
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// the deletion counts as a change: destroying the service saves it
		service.onDestroy();
		runNext(AudioCacheSaver.class);
		assertFalse(loadFile("delete.dat").isCached(url));
	}

	@Test
	public void savedCacheLoadsBack() throws Exception {
		AudioCacheService service = serviceWithFile("saved.dat");
		service.cache.setFilename("u1", "a.mp3");
		service.setAvailable("u1", true);
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
		runNext(AudioCacheSaver.class);
		assertTrue(loadFile("saved.dat").isCached("u1"));

		// Kept to show that loading swaps in a new map instead of filling the old one.
		AudioCacheMap before = service.cache;
		service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
		runNext(AudioCacheLoader.class);
		assertTrue(received.contains("LOADED"));
		assertNotSame(before, service.cache);
		assertTrue(service.isCached("u1"));
		// The URL resolves to the same file path as its stored filename "a.mp3".
		assertEquals(service.getFilePath("a.mp3"), service.getFilePath("u1"));
	}

	@Test
	public void switchFileAndLoadAndMergeJoinCaches() throws Exception {
		AudioCacheMap first = new AudioCacheMap();
		first.setStatus("u-first", CacheItem.Status.DOWNLOADED);
		first.save(app, "first.dat", new CancelToken());
		AudioCacheMap old = new AudioCacheMap();
		old.setStatus("u-old", CacheItem.Status.DOWNLOADED);
		old.save(app, "old.dat", new CancelToken());
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.switchFile("first.dat");
		// Set while the load is still queued, to check that loading keeps entries made before it
		// ran.
		service.setStatus("u-memory", CacheItem.Status.QUEUED);
		runNext(AudioCacheLoader.class);
		assertTrue(service.isTracked("u-first") && service.isTracked("u-memory"));

		service.loadAndMerge("old.dat");
		runNext(AudioCacheLoader.class);
		assertTrue(service.isTracked("u-old") && service.isTracked("u-first") && service.isTracked("u-memory"));
		// The service's map is the one registered under the current file name.
		assertSame(service.cache, AudioCacheService.getCacheMap("first.dat"));
		// Polls up to about 5 seconds, since old.dat's removal is not complete when runNext
		// returns.
		for (int i = 0; i < 500 && app.getFileStreamPath("old.dat").exists(); i++)
			Thread.sleep(10);
		assertFalse(app.getFileStreamPath("old.dat").exists());
		service.loadAndMerge("old.dat");
		// Once old.dat is gone, merging it again starts no loader.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
		serviceWithFile("current.dat");
		// A path inside the cache directory, stored as given for the other file's entry.
		String path = new File(new AudioCacheMap().getDirectoryPath(), "x.mp3").getAbsolutePath();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
				.putExtra(P + "extra.FROM_URI", "u-other").putExtra(P + "extra.TO_PATH", path)
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
		idle();
		// A DOWNLOADED for a cache file other than the current one is handed to an
		// AudioCacheUpdater.
		runNext(AudioCacheUpdater.class);

		assertTrue(received.contains("DOWNLOADED"));
		AudioCacheMap other = loadFile("other.dat");
		assertTrue(other.isCached("u-other"));
		assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus("u-other"));
		assertEquals(path, other.getFilePath("u-other"));
	}

	/** Torn down, as onDestroy on the main thread may be, while its worker opens the cache file. */
	public static class TornDownUpdater extends AudioCacheUpdater {
		/**
		 * Chooses where teardown strikes: false at openFileInput while loading, true at
		 * openFileOutput while saving.
		 */
		boolean whileSaving;

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			if (!whileSaving)
				onDestroy();
			return super.openFileInput(name);
		}

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			if (whileSaving)
				onDestroy();
			return super.openFileOutput(name, mode);
		}
	}

	@Test
	public void updaterTornDownWhileLoadingOrSavingReportsCancelled() throws Exception {
		AudioCacheMap other = new AudioCacheMap();
		other.setStatus("u-old", CacheItem.Status.DOWNLOADED);
		other.save(app, "other.dat", new CancelToken());
		Intent request = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(P + "extra.KEY", "u-new")
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(P + "extra.PATH", "/x.mp3");

		TornDownUpdater loading = Robolectric.buildService(TornDownUpdater.class).create().get();
		// Called directly on the test thread, so the teardown in openFileInput happens in the
		// middle of this call.
		loading.onHandleIntent(request);
		idle();
		assertEquals(List.of("CANCELLED"), received);
		// the part of the file read before the cancel is not saved over it
		assertTrue(loadFile("other.dat").contains("u-old"));

		TornDownUpdater saving = Robolectric.buildService(TornDownUpdater.class).create().get();
		saving.whileSaving = true;
		saving.onHandleIntent(request);
		idle();
		// The saving run adds a second CANCELLED and nothing else.
		assertEquals(List.of("CANCELLED", "CANCELLED"), received);
	}

	@Test
	public void updaterWithoutKeyReportsError() throws Exception {
		// The KEY extra is left out on purpose.
		app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(P + "extra.PATH", "/x.mp3"));
		runNext(AudioCacheUpdater.class);
		assertEquals(List.of("ERROR"), received);
		// Failing on the missing key must not create the cache file.
		assertFalse(app.getFileStreamPath("other.dat").exists());
	}
}
