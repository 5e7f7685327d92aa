/*
 * Runs AudioService inside Robolectric and checks what it does, both through its own queries and
 * through the local broadcasts it sends. setUp gives every URL a one-second length. It records
 * each MediaPlayer the service creates, subscribes a receiver to the service's five broadcast
 * actions, and then creates and binds the service. Each test loads a playlist and calls send,
 * which hands an action to onStartCommand and then drains the paused main looper so that
 * preparation, state changes and broadcasts finish before the asserts run. Playback time moves
 * forward only when idle advances the looper clock. tearDown unregisters the receiver and destroys
 * the service.
 */
package com.mivorio.dev706653.app1030015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven as the sections drive it: bound with the START action, given a playlist,
 * then sent the play/pause/stop/prev/next actions; its local broadcasts are read back.
 * ShadowMediaPlayer plays each URL for one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Ends with a dot so that action, extra, broadcast and class names can all be built by plain
	 * concatenation.
	 */
	private static final String PKG = "com.mivorio.dev706653.app1030015.";
	private static final String SECTION = PKG + "Radio263210";
	/**
	 * playlist(id, count) takes the first count entries of this array, so count must be at most
	 * three or it throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] URLS = {
			"http://localhost:8263/files/one.mp3", "http://localhost:8263/files/two.mp3",
			"http://localhost:8263/stream/three" };

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Filled in arrival order and never cleared within a test, so counts of a broadcast add up
	 * across all the steps of a test.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Filled by the create listener in creation order, so the first entry is the first MediaPlayer
	 * the service made.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		for (String url : URLS) {
			// MediaInfo(1000, 0) gives each URL a duration of 1000 ms and no preparation delay, so
			// a track completes once the looper clock has moved 1000 ms past its start.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// Has to be registered before the service creates any player, or that player's shadow is
		// never recorded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(PKG + "broadcast." + action);
		}
		// With this category in the filter, broadcasts that carry CATEGORY_DEFAULT still match,
		// and so do broadcasts that carry no category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

		// The same START intent, carrying player type 3, both creates the service and is passed to
		// onBind.
		Intent bind = new Intent(PKG + "audio.action.START", null, context, AudioService.class);
		bind.putExtra(PKG + "extra.PLAYER_TYPE", 3);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The binder's serviceRef is dereferenced to get the instance; the first test checks it is
		// the controller's own service.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		controller.destroy();
	}

	private static Playlist playlist(String id, int count) {
		String[] files = new String[count], titles = new String[count], descriptions = new String[count], types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = URLS[i];
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = "file";
		}
		return new Playlist.PlaylistExpander(id, "Radio 1").addTracks(files, titles, descriptions, types).build();
	}

	/**
	 * A negative trackIndex sends the action without extras, as PAUSE, STOP, PREV and NEXT are
	 * sent here.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(PKG + "audio.action." + action, null, context, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
			intent.putExtra(PKG + "extra.PLAYER_TYPE", 3);
		}
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	private static void idle(long millis) {
		// Advances the paused main looper's clock and runs every task that falls due within it;
		// with zero it runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> received(String broadcast, String extra) {
		List<String> values = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if ((PKG + "broadcast." + broadcast).equals(intent.getAction())) {
				// With a null extra each matching broadcast adds "", so the list size counts
				// broadcasts; otherwise String.valueOf turns the extra into text, such as the
				// state "Playing" or the player type "3".
				values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(PKG + "extra." + extra)));
			}
		}
		return values;
	}

	private List<String> states() {
		return received("STATE_CHANGED", "STATE");
	}

	@Test
	public void bindWithStartHandsOverTheRunningService() {
		assertSame(controller.get(), service);
		assertTrue(service.isStopped());
		assertFalse(service.hasCurrentTrack());
		// With nothing loaded the service reports -1 rather than 0 as its position.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void playActionPlaysTheTrackAndBroadcasts() {
		service.setPlaylist(playlist(SECTION, 3));
		// Set directly here; the other tests play with the player type the bind intent gave.
		service.playerType = 3;
		service.setPendingStart(false);
		send("PLAY", 1);

		assertEquals(DataSource.toDataSource(URLS[1]), players.get(0).getDataSource());
		// One PLAY gives two state broadcasts, Preparing and then Playing, and each one carries
		// player type 3.
		assertEquals(List.of("Preparing", "Playing"), states());
		assertEquals(List.of("3", "3"), received("STATE_CHANGED", "PLAYER_TYPE"));
		assertEquals(List.of("Track 1"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals(1, received("TRACK_CHANGED", null).size());
		assertEquals(AudioService.State.Playing, service.getState());
		assertTrue(service.isPlaying() && service.hasCurrentTrack() && service.isStreaming());
		assertEquals("Track 1", service.getNowPlayingText());
		assertEquals(URLS[1], service.getCurrentItem().uri);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		// The looper clock moves 400 ms, so the reported position must have moved with it.
		idle(400);
		assertTrue(service.getPosition() >= 400);
	}

	@Test
	public void pauseResumesOnPlayThenStopEndsTheService() {
		service.setPlaylist(playlist(SECTION, 2));
		send("PLAY", 0);
		idle(300);
		send("PAUSE", -1);
		assertTrue(service.isPaused());
		int paused = service.getPosition();
		idle(300);
		// While paused the position stays frozen even though the clock keeps moving.
		assertEquals(paused, service.getPosition());

		// The POSITION_CHANGED broadcast holding 0 is delivered only once the looper is idled.
		service.clearPosition();
		idle(0);
		assertEquals(List.of("0"), received("POSITION_CHANGED", "SEEK_POSITION"));
		assertEquals(0, service.getPosition());

		send("PLAY", 0);
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
		// A second PLAY of the paused index resumes the existing player instead of creating
		// another one.
		assertEquals("the paused track resumes", 1, players.size());

		send("STOP", -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasCurrentTrack());
		assertEquals(-1, service.getPosition());
		// STOP both leaves the foreground and stops the service itself.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void prevAndNextMoveThroughTheList() {
		service.setPlaylist(playlist(SECTION, 3));
		send("PLAY", 1);
		send("NEXT", -1);
		assertEquals(URLS[2], service.getCurrentItem().uri);
		send("PREV", -1);
		send("PREV", -1);
		assertEquals(URLS[0], service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		// One TRACK_CHANGED per move: PLAY of index 1, NEXT to 2, PREV to 1, PREV to 0.
		assertEquals(4, received("TRACK_CHANGED", null).size());
	}

	@Test
	public void endOfTrackFollowsRepeatMode() {
		Playlist list = playlist(SECTION, 2);
		service.setPlaylist(list);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 0);
		// At about 1000 ms the track ends and ONE_TRACK restarts index 0, which sends a second
		// TRACK_CHANGED; the clock now stands at 1100.
		idle(1100);
		assertEquals(0, list.getCurrentIndex());
		assertEquals(2, received("TRACK_CHANGED", null).size());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// The replay that began at 1000 ends at 2000 and moves to index 1; that track ends at 3000
		// and wraps to 0 before the clock reaches 3300.
		idle(1100);
		assertEquals(1, list.getCurrentIndex());
		idle(1100);
		assertEquals("ALL_TRACKS wraps to the first track", URLS[0], service.getCurrentItem().uri);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Track 0 ends at 4000 and moves on to index 1, which is still playing at 4400; it ends at
		// 5000 and, being last with OFF, playback stops there but it stays current.
		idle(1100);
		assertTrue(service.isPlaying());
		idle(1100);
		assertTrue("OFF stops after the last track", service.isStopped());
		assertEquals(URLS[1], service.getCurrentItem().uri);
	}

	@Test
	public void playWithLoadIntentReloadsThePlaylistThenPlays() {
		service.setPlaylist(playlist(SECTION, 1));
		// Targets the section's playlist manager by class name; the service must start it instead
		// of playing the list it already holds.
		Intent load = new Intent(PKG + "Radio263210.PlaylistManager.action.LOAD").setClassName(context, SECTION + "_PlaylistManager");
		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
		play.putExtra(PKG + "extra.TRACK_INDEX", 1);
		play.putExtra(PKG + "extra.PLAYER_TYPE", 3);
		play.putExtra(PKG + "extra.PLAYLIST_ID", SECTION);
		// Request code 7 with FLAG_IMMUTABLE; the service receives the LOAD intent wrapped in this
		// PendingIntent.
		play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		idle(0);

		// The next started service proves the LOAD was sent, and the player has stayed stopped
		// while it waits.
		assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
		assertTrue("nothing plays before the reload", service.isStopped());

		Playlist reloaded = playlist(SECTION, 2);
		// The reloaded list carries the id named in PLAYLIST_ID, so the service takes it and then
		// plays the TRACK_INDEX that was held back from the PLAY intent.
		AudioService.onPlaylistLoaded(reloaded);
		idle(0);
		assertSame(reloaded, service.getPlaylist());
		assertEquals(URLS[1], service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void loadedOrExpandedListWithTheSameIdReplacesTheHeldOne() {
		service.setPlaylist(playlist(SECTION, 3));
		send("PLAY", 2);

		// A list whose id differs from the held one is ignored.
		AudioService.onPlaylistExpanded(playlist(PKG + "Radio263211", 3));
		idle(0);
		assertEquals(SECTION, service.getPlaylist().id);

		Playlist reloaded = playlist(SECTION, 3);
		AudioService.onPlaylistLoaded(reloaded);
		idle(0);
		assertSame(reloaded, service.getPlaylist());
		// The new object takes over the current index and the player state, and no extra
		// TRACK_CHANGED is sent for the swap.
		assertEquals("the playing track stays current", 2, reloaded.getCurrentIndex());
		assertEquals(AudioService.State.Playing, reloaded.playerState);
		assertEquals(1, received("TRACK_CHANGED", null).size());
	}

	@Test
	public void notificationOpensTheSectionFromNotification() {
		service.setPlaylist(playlist(SECTION, 1));
		send("PLAY", 0);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		// The notification's content intent opens the section class and marks that it came from
		// the notification.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SECTION, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void indexOutsideTheListOrUnplayableSourceSendsError() {
		service.setPlaylist(playlist(SECTION, 2));
		// Index 2 lies outside a two-track list, so only an ERROR is sent: there is no state
		// change and no player is created.
		send("PLAY", 2);
		assertEquals(List.of("No track to play"), received("ERROR", "ERROR_MESSAGE"));
		assertTrue(states().isEmpty());
		assertTrue(players.isEmpty());

		// From now on setDataSource throws IOException for the second URL, which produces the
		// second error message.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[1]), new IOException("unreachable"));
		send("PLAY", 1);
		assertEquals("Unable to play Track 1", received("ERROR", "ERROR_MESSAGE").get(1));
		assertTrue(service.isStopped());
	}
}
