package com.mivorio.dev706653.app1030015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private StationServer station;
	private String base;

	@Before
	public void startStation() throws Exception {
		File folder = Files.createTempDirectory("station").toFile();
		Files.write(new File(folder, "one.mp3").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(folder, "two.mp3").toPath(), new byte[] { 4, 5 });
		Properties settings = new Properties();
		settings.setProperty("playlist.both", "one,two");
		settings.setProperty("title.two", "Station Two");
		station = new StationServer(0, folder, settings).start();
		base = "http://127.0.0.1:" + station.getPort() + "/";
	}

	@After
	public void stopStation() {
		station.stop();
	}

	private static Playlist list(String... types) {
		String[] files = new String[types.length];
		String[] titles = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			files[i] = "http://example/" + i;
			titles[i] = "t" + i;
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		expander.key = "Folder/list";
		return expander.addTracks(files, titles, titles, types).build();
	}

	@Test
	public void advanceStopsAtTheEndUnlessRepeatingAllTracks() {
		Playlist p = list("live", "file", "asset");
		assertEquals(0, p.getCurrentIndex());
		p.advance(Playlist.AdvanceMode.MANUAL);
		p.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.repeat = Playlist.RepeatMode.ONE_TRACK;
		p.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.repeat = Playlist.RepeatMode.ALL_TRACKS;
		p.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void rewindStopsAtTheStartUnlessRepeatingAllTracks() {
		Playlist p = list("live", "file", "asset");
		p.setCurrentIndex(1);
		p.rewind();
		assertEquals(0, p.getCurrentIndex());
		p.rewind();
		assertEquals(0, p.getCurrentIndex());
		p.repeat = Playlist.RepeatMode.ALL_TRACKS;
		p.rewind();
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleMovesToAnotherTrackAndRewindGoesBackTheSameWay() {
		Playlist p = list("live", "live", "live", "live", "live");
		p.order = Playlist.PlaylistOrder.SHUFFLE;
		int[] visited = new int[4];
		visited[0] = p.getCurrentIndex();
		for (int i = 1; i < visited.length; i++) {
			p.advance(Playlist.AdvanceMode.MANUAL);
			visited[i] = p.getCurrentIndex();
			assertTrue(p.isValidIndex(visited[i]));
			assertNotEquals(visited[i - 1], visited[i]);
		}
		for (int i = visited.length - 2; i >= 0; i--) {
			p.rewind();
			assertEquals(visited[i], p.getCurrentIndex());
		}
	}

	@Test
	public void indexOfMatchesTheTrackAndIndexOfUrlOnlyTheUrl() {
		Playlist p = list("live", "file");
		AudioItem renamed = new AudioItem(p.getUri(1), "other title", null, AudioItem.Source.FILE);
		assertEquals(-1, p.indexOf(renamed));
		assertEquals(1, p.indexOfUrl(renamed.uri));
		assertEquals(1, p.indexOf(new AudioItem(p.getUri(1), "t1", "x", AudioItem.Source.FILE)));
		assertEquals(-1, p.indexOfUrl("http://elsewhere/"));
		assertFalse(p.canPlay(2));
		assertTrue(p.getItem(0).source.isLive());
		assertTrue(p.getItem(1).isDownloadable());
		assertFalse(AudioItem.sameTrack(p.getItem(0), AudioItem.empty()));
	}

	@Test
	public void needsExpansionOnlyForStationPlaylists() {
		assertTrue(Playlist.needsExpansion(context, R.array.Radio263211_track_types, R.array.Radio263211_track_files));
		// the framework's own string array holds no pls or m3u entry
		assertFalse(Playlist.needsExpansion(context, android.R.array.emailAddressTypes, android.R.array.emailAddressTypes));
	}

	@Test
	public void expandingTurnsEachPlsAndM3uEntryIntoALiveStream() {
		Playlist p = new Playlist.PlaylistExpander("id", "title")
				.addTracks(new String[] { base + "both.pls", base + "two.m3u", "song.mp3" },
						new String[] { "Both", "Two", "Song" }, new String[] { "d1", "d2", "d3" },
						new String[] { "pls", "m3u", "asset" })
				.build();
		assertEquals(4, p.size());
		assertEquals(base + "stream/one", p.getUri(0));
		assertEquals("one", p.getItem(0).title);
		assertEquals("Station Two", p.getItem(1).title);
		assertEquals(base + "stream/two", p.getUri(2));
		assertEquals("d2", p.getItem(2).description);
		assertTrue(p.getItem(2).source.isLive());
		assertTrue(p.getItem(3).isAsset());
	}

	@Test
	public void aFailedFetchFailsTheExpansion() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		assertTrue(expander.isPending());
		expander.addTracks(new String[] { base + "none.pls" }, new String[] { "x" }, new String[] { "x" },
				new String[] { "pls" });
		assertNull(expander.build());
	}

	@Test
	public void cancelStopsAFetchUnderWay() throws Exception {
		station.stop();
		File folder = Files.createTempDirectory("slow").toFile();
		Files.write(new File(folder, "one.mp3").toPath(), new byte[] { 1 });
		Properties slow = new Properties();
		slow.setProperty("delay", "5000");
		station = new StationServer(0, folder, slow).start();
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		Thread canceller = new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			expander.cancel();
		});
		canceller.start();
		long start = System.currentTimeMillis();
		expander.addTracks(new String[] { "http://127.0.0.1:" + station.getPort() + "/one.pls" },
				new String[] { "x" }, new String[] { "x" }, new String[] { "pls" });
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertTrue(expander.isCancelled());
		assertNull(expander.build());
	}

	@Test
	public void loaderWritesAndReadsThePlaylistBack() throws Exception {
		Playlist p = list("live", "file", "asset");
		p.setCurrentIndex(2);
		p.author = "author";
		p.getItem(1).year = "1999";
		new Playlist.PlaylistLoader(p).write(context, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "list.json");
		assertFalse(loader.hasFailed());
		assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
		Playlist back = loader.readPlaylist(context);
		assertTrue(back.isSameAs(p));
		assertFalse(back.isEqualTo(p));
		assertEquals(3, back.size());
		assertEquals(2, back.getCurrentIndex());
		assertEquals("Folder/list", back.folder);
		assertEquals("author", back.author);
		assertEquals("1999", back.getItem(1).year);
		assertTrue(back.getItem(2).isAsset());
		assertEquals(p.getItem(0).title, back.getItem(0).title);
	}

	@Test
	public void loaderReportsAMissingFileAndFailsOnOtherContent() throws Exception {
		try {
			new Playlist.PlaylistLoader().open(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("not json".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "bad.json");
		assertTrue(loader.hasFailed());
	}
}
