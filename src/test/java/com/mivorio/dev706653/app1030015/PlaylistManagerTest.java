/*
 * Runs every playlist manager job once per section: four parameter rows, each a Manager that holds
 * the section's service class and method references to its static queries, since those differ in
 * name from one section to another. setUp starts the station server from the stubs/station
 * settings and files and subscribes to the manager's five broadcasts. Tests build LOAD, EXPAND,
 * SAVE and CANCEL intents and mostly pass them to run, which handles them on the test thread and
 * then idles the main looper so the broadcasts reach received. The manager's current playlist is
 * static state that tests set and clear through setCurrent. savedFile writes a real file and then
 * resets both that playlist and the received list.
 */
package com.mivorio.dev706653.app1030015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Each job of each section's playlist manager, driven through the intents its section sends, with
 * the section's own station arrays expanded over the stand-in station server on the data's port.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra names share one prefix for every section, whereas action and broadcast names are built
	 * by prefix() with the section in them.
	 */
	private static final String EXTRA = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.";

	/** One manager: its section, class and static queries (their names differ per manager). */
	static final class Manager {
		final String section;
		final Class<? extends IntentService> type;
		final Consumer<Playlist> setCurrent;
		final Supplier<Playlist> current;
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * Some rows pass combined queries such as isLoadingOrExpanding; the cancel test needs all
		 * three to report true during an expansion and false after it.
		 */
		final Predicate<ContextWrapper> loading, expanding, saving;
		/**
		 * Order is files, titles, descriptions, types; expandIntent reads them by index 0 to 3.
		 */
		final int[] arrays;

		Manager(String section, Class<? extends IntentService> type, Consumer<Playlist> setCurrent,
				Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status,
				Predicate<ContextWrapper> loading, Predicate<ContextWrapper> expanding,
				Predicate<ContextWrapper> saving, int... arrays) {
			this.section = section;
			this.type = type;
			this.setCurrent = setCurrent;
			this.current = current;
			this.status = status;
			this.loading = loading;
			this.expanding = expanding;
			this.saving = saving;
			this.arrays = arrays;
		}

		/**
		 * The Parameters name "{0}" uses this, so each run is labelled with its section.
		 */
		@Override
		public String toString() {
			return section;
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// The rows differ only in section and in which loading and saving queries they pass, for
		// example isLoading for Radio263211 and isLoadingOrExpanding for Radio263210.
		return Arrays.asList(new Object[][] {
				{ new Manager("Radio263210", Radio263210_PlaylistManager.class,
						Radio263210_PlaylistManager::setCurrentPlaylist, Radio263210_PlaylistManager::getCurrentPlaylist,
						Radio263210_PlaylistManager::readStatus, Radio263210_PlaylistManager::isLoadingOrExpanding,
						Radio263210_PlaylistManager::isExpanding, Radio263210_PlaylistManager::isSavingOrExpanding,
						R.array.Radio263210_track_files, R.array.Radio263210_track_titles,
						R.array.Radio263210_track_descriptions, R.array.Radio263210_track_types) },
				{ new Manager("Radio263211", Radio263211_PlaylistManager.class,
						Radio263211_PlaylistManager::setCurrentPlaylist, Radio263211_PlaylistManager::getCurrentPlaylist,
						Radio263211_PlaylistManager::readStatus, Radio263211_PlaylistManager::isLoading,
						Radio263211_PlaylistManager::isExpanding, Radio263211_PlaylistManager::isSaving,
						R.array.Radio263211_track_files, R.array.Radio263211_track_titles,
						R.array.Radio263211_track_descriptions, R.array.Radio263211_track_types) },
				{ new Manager("Radio263212", Radio263212_PlaylistManager.class,
						Radio263212_PlaylistManager::setCurrentPlaylist, Radio263212_PlaylistManager::getCurrentPlaylist,
						Radio263212_PlaylistManager::readStatus, Radio263212_PlaylistManager::isLoading,
						Radio263212_PlaylistManager::isExpanding, Radio263212_PlaylistManager::isSavingOrExpanding,
						R.array.Radio263212_track_files, R.array.Radio263212_track_titles,
						R.array.Radio263212_track_descriptions, R.array.Radio263212_track_types) },
				{ new Manager("Radio263213", Radio263213_PlaylistManager.class,
						Radio263213_PlaylistManager::setCurrentPlaylist, Radio263213_PlaylistManager::getCurrentPlaylist,
						Radio263213_PlaylistManager::readStatus, Radio263213_PlaylistManager::isLoading,
						Radio263213_PlaylistManager::isExpanding, Radio263213_PlaylistManager::isSavingOrExpanding,
						R.array.Radio263213_track_files, R.array.Radio263213_track_titles,
						R.array.Radio263213_track_descriptions, R.array.Radio263213_track_types) },
		});
	}

	private final Manager m;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Resolved against the app's files directory, for example Radio263212_playlist.json.
	 */
	private final String fileName;
	private StationServer station;

	public PlaylistManagerTest(Manager manager) {
		m = manager;
		fileName = m.section + "_playlist.json";
	}

	@Before
	public void setUp() throws Exception {
		// Null keeps whatever delay the properties file sets.
		startStation(null);
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix() + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		station.stop();
	}

	/** The shipped stations on the data's port 8263, waiting a little if another test holds it. */
	private void startStation(String delay) throws Exception {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/station/stations.properties")) {
			settings.load(in);
		}
		if (delay != null) {
			settings.setProperty("delay", delay);
		}
		// Up to 51 tries, 200 ms apart (about ten seconds), before the BindException is rethrown.
		for (int attempt = 0; ; attempt++) {
			try {
				station = new StationServer(StationServer.DEFAULT_PORT, new File("stubs/station/files"), settings).start();
				return;
			} catch (BindException e) {
				if (attempt == 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	private String prefix() {
		return "com.mivorio.dev706653.app1030015." + m.section + ".PlaylistManager.";
	}

	private Intent intent(String action) {
		return new Intent(prefix() + "action." + action, null, app, m.type);
	}

	/**
	 * A null maxAge leaves the extra out so that the manager uses its own limit; the stale test
	 * shows that a 25-hour-old file exceeds it.
	 */
	private Intent loadIntent(Long maxAge) {
		Intent load = intent("LOAD").putExtra(EXTRA + "FILENAME", fileName);
		return maxAge != null ? load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue()) : load;
	}

	/** The EXPAND the section sends, after seeding the manager with its settings-only playlist. */
	private Intent expandIntent() {
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		// substring(5) takes the digits after "Radio", so Radio263210 gives the folder
		// Radio263210/radio_playlist_1030015_706653_263210.
		seed.folder = m.section + "/radio_playlist_1030015_706653_" + m.section.substring(5);
		seed.expandMode = Playlist.ExpandMode.AUTOMATIC;
		seed.order = Playlist.PlaylistOrder.SEQUENTIAL;
		seed.repeat = Playlist.RepeatMode.OFF;
		seed.id = "com.mivorio.dev706653.app1030015." + m.section;
		// Made current before the EXPAND runs; the expanded list must keep this seed's folder and
		// id.
		m.setCurrent.accept(seed.build());
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", m.arrays[0])
				.putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1])
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2])
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3])
				.putExtra(EXTRA + "FILENAME", fileName)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private IntentServiceController<? extends IntentService> run(Intent intent) {
		IntentServiceController<? extends IntentService> service =
				Robolectric.buildIntentService(m.type, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private Intent last(String broadcast) {
		// Fails with an index error if nothing was received, and otherwise checks that the newest
		// broadcast has the expected action.
		Intent intent = received.get(received.size() - 1);
		assertEquals(prefix() + "broadcast." + broadcast, intent.getAction());
		return intent;
	}

	/** A saved file, written through the section's SAVE, with its timestamp moved back by age ms. */
	private Playlist savedFile(long age) throws Exception {
		Playlist playlist = new Playlist.PlaylistExpander("com.mivorio.dev706653.app1030015." + m.section, null)
				.addTracks(new String[] { "http://localhost:8263/stream/a" }, new String[] { "A" },
						new String[] { "" }, new String[] { "live" })
				.build();
		m.setCurrent.accept(playlist);
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", fileName));
		File file = new File(app.getFilesDir(), fileName);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Moves the stored timestamp back, for example by 60000 ms so the file looks one minute
		// old.
		json.put("timestamp", json.getLong("timestamp") - age);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		// Resetting makes a later LOAD fill the current playlist on its own, and stops the SAVE's
		// broadcasts from counting.
		m.setCurrent.accept(null);
		received.clear();
		return playlist;
	}

	@Test
	public void expandBuildsTheSectionsStationsMakesThemCurrentAndSavesThem() throws Exception {
		Intent expand = expandIntent();
		// A running player holding the seed list; after the expansion it must hold the expanded
		// list.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(m.current.get());
		run(expand);

		// Exactly two broadcasts, EXPANDED first and SAVED second.
		assertEquals(2, received.size());
		assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals("com.mivorio.dev706653.app1030015." + m.section, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(fileName, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, m.status.apply(app));

		Playlist expanded = m.current.get();
		// live, the channel's main and backup streams, the show file, the jingle
		assertEquals(5, expanded.size());
		assertTrue(expanded.getItem(1).source.isLive());
		assertTrue(expanded.getUri(2).startsWith("http://localhost:8263/stream/"));
		assertTrue(expanded.getItem(3).isDownloadable());
		assertTrue(expanded.getItem(4).isAsset());
		assertEquals(m.section + "/radio_playlist_1030015_706653_" + m.section.substring(5), expanded.folder);
		// the running player that holds this playlist takes the expanded one
		assertEquals(5, player.getPlaylist().size());

		// Reads the saved file back without going through the manager, to prove it was written.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, fileName);
		assertEquals(expanded.getUri(1), loader.readPlaylist(app).getUri(1));
	}

	@Test
	public void loadOfAFreshFileGivesThePlaylistBack() throws Exception {
		Playlist saved = savedFile(60000);
		// A file one minute old under a one-day limit of 86400000 ms loads and counts as FRESH.
		run(loadIntent(86400000L));

		Intent loaded = last("PLAYLIST_LOADED");
		assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(fileName, loaded.getStringExtra(EXTRA + "FILENAME"));
		assertTrue(m.current.get().isSameAs(saved));
		assertEquals(saved.getUri(0), m.current.get().getUri(0));
		assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
	}

	@Test
	public void loadOfAFileOlderThanADayIsStaleUnlessAnyAgeIsAsked() throws Exception {
		// 90000000 ms is 25 hours, more than the default one-day limit, so the load is refused and
		// nothing becomes current.
		savedFile(90000000L);
		run(loadIntent(null));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertNull(m.current.get());

		// A maxAge of 0 accepts a file of any age.
		run(loadIntent(0L));
		last("PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
	}

	@Test
	public void loadOfAMissingFileIsNotFound() {
		run(loadIntent(86400000L));
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(app));
	}

	@Test
	public void loadOfAFileThatIsNoPlaylistIsALoadingError() throws Exception {
		// The file exists but does not parse, which is reported as ERROR_LOADING and not
		// NOT_FOUND.
		Files.write(new File(app.getFilesDir(), fileName).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
		run(loadIntent(0L));
		assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertFalse(m.loading.test(app));
	}

	@Test
	public void saveWithNoPlaylistIsAnError() {
		m.setCurrent.accept(null);
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", fileName));
		assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		// No file is written when there is nothing to save.
		assertFalse(new File(app.getFilesDir(), fileName).exists());
		assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(app));
	}

	@Test
	public void cancelEndsALoadAsCancelled() throws Exception {
		savedFile(0);
		// CANCEL goes through onStartCommand before the LOAD is handled, so when handleIntent
		// runs, the load ends as cancelled.
		IntentServiceController<? extends IntentService> service =
				Robolectric.buildIntentService(m.type, loadIntent(0L)).create();
		service.get().onStartCommand(intent("CANCEL"), 0, 1);
		service.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(m.current.get());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
	}

	@Test
	public void cancelStopsAnExpansionUnderWayAndTheQueriesFollowTheStatus() throws Exception {
		station.stop();
		// The station now delays its answers by 3000 ms, so a fetch is still waiting when CANCEL
		// arrives.
		startStation("3000");
		// started as the section starts it: onStartCommand queues it for the service's worker thread
		IntentService service = Robolectric.buildIntentService(m.type, null).create().get();
		service.onStartCommand(expandIntent(), 0, 1);
		// Polls for up to 5 seconds (250 tries of 20 ms) until the status reaches EXPANDING.
		for (int i = 0; i < 250 && m.status.apply(app) != PlaylistStatus.EXPANDING; i++) {
			Thread.sleep(20);
		}
		assertTrue(m.expanding.test(app));
		assertTrue(m.loading.test(app));
		assertTrue(m.saving.test(app));

		Thread.sleep(500); // the fetch is now waiting for the station's answer
		long start = System.currentTimeMillis();
		// Sent while the worker is still busy with EXPAND, so it takes effect only if the manager
		// acts on it as it arrives.
		service.onStartCommand(intent("CANCEL"), 0, 2);
		// Polls for up to 10 seconds, idling the looper on each pass so the posted broadcast is
		// delivered.
		for (int i = 0; i < 500 && received.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// About 2500 ms of the station's 3000 ms delay remains, so finishing within that proves
		// the fetch was stopped rather than allowed to complete.
		assertTrue(System.currentTimeMillis() - start < 2500);

		Intent error = last("ERROR");
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals("com.mivorio.dev706653.app1030015." + m.section, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertFalse(m.expanding.test(app) || m.loading.test(app) || m.saving.test(app));
		// A cancelled expansion saves nothing, even though SAVE_AFTER_EXPANDING was asked for.
		assertFalse(new File(app.getFilesDir(), fileName).exists());
	}
}
