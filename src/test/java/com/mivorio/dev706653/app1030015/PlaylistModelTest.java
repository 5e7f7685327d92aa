/*
 * Exercises Playlist on its own: navigation with advance and rewind under repeat and shuffle,
 * lookup by track or by URL, detecting station playlists that need expanding, and failure of
 * PlaylistExpander and PlaylistLoader. Each test gets a StationServer started before it and
 * stopped after it, with base holding that server's root URL. Most playlists come from list, which
 * feeds a PlaylistExpander one synthetic track per type.
 */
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

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private StationServer station;
	private String base;

	@Before
	public void startStation() throws Exception {
		// Port 0 is passed and the real port is read back with getPort, so base points at wherever
		// the server ended up; its directory is a fresh, empty temp folder.
		station = new StationServer(0, Files.createTempDirectory("station").toFile(), null).start();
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
		expander.folder = "Folder/list";
		return expander.addTracks(files, titles, titles, types).build();
	}

	@Test
	public void advanceStopsAtTheEndUnlessRepeatingAllTracks() {
		Playlist p = list("live", "file", "asset");
		assertEquals(0, p.getCurrentIndex());
		// Two manual steps go from 0 to 1 to 2; a third step at the last index stays at 2 until
		// ALL_TRACKS makes it wrap to 0.
		p.advance(Playlist.AdvanceMode.MANUAL);
		p.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, p.getCurrentIndex());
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
		// From 1, rewind reaches 0 and stays there; with ALL_TRACKS it wraps to the last index, 2.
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
		// Five tracks give shuffle room to pick a different index each time; the three rewinds
		// must retrace the recorded path backwards: visited[2], visited[1], visited[0].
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
		// The same URI with another title is not the same track for indexOf, yet indexOfUrl finds
		// it; a differing third argument with matching URI, title and source is still found at 1.
		AudioItem renamed = new AudioItem(p.getUri(1), "other title", null, AudioItem.Source.FILE);
		assertEquals(-1, p.indexOf(renamed));
		assertEquals(1, p.indexOfUrl(renamed.uri));
		assertEquals(1, p.indexOf(new AudioItem(p.getUri(1), "t1", "x", AudioItem.Source.FILE)));
		assertEquals(-1, p.indexOfUrl("http://elsewhere/"));
	}

	@Test
	public void needsExpansionOnlyForStationPlaylists() {
		assertTrue(Playlist.needsExpansion(context, R.array.Radio263211_track_types, R.array.Radio263211_track_files));
		// the framework's own string array holds no pls or m3u entry
		assertFalse(Playlist.needsExpansion(context, android.R.array.emailAddressTypes, android.R.array.emailAddressTypes));
	}

	@Test
	public void aFailedFetchFailsTheExpansion() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		// The expander is pending before any track is added; the pls track points at a file the
		// empty station folder does not hold, so the fetch fails and build returns null.
		assertTrue(expander.isPending());
		expander.addTracks(new String[] { base + "none.pls" }, new String[] { "x" }, new String[] { "x" },
				new String[] { "pls" });
		assertNull(expander.build());
	}

	@Test
	public void loaderReportsAMissingFileAndFailsOnOtherContent() throws Exception {
		try {
			new Playlist.PlaylistLoader().open(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// A file that exists but is not JSON makes open return normally with hasFailed set, unlike
		// the missing file, which throws.
		FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("not json".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "bad.json");
		assertTrue(loader.hasFailed());
	}
}
