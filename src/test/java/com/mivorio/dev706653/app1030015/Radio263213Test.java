/*
 * Drives the Radio263213 screen under Robolectric through the shared harness of
 * SectionTestSupport. Each test first runs the service commands the screen started, so the
 * manager's load and expand have filled the list before any row is clicked or long-clicked.
 * Playback tests check the controls against the bound AudioService's state and current item, and
 * track info tests compare the six fields of the info dialog. One test replaces the station server
 * with a local HttpServer on the same port, and the last two save or recreate the activity and
 * show a dialog again by hand.
 */
package com.mivorio.dev706653.app1030015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Radio263213 opened from its launcher entry, as SectionTestSupport sets it up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class Radio263213Test extends SectionTestSupport<Radio263213> {
    /**
     * Server that one test binds to the station port in place of station; it stays null in the
     * other tests, so tearDown stops it only when it was set.
     */
    private HttpServer badStation;

    public Radio263213Test() {
        // The activity class is what the launcher intent targets, and the manager class is the
        // only IntentService that runNextService runs through handleIntent.
        super(Radio263213.class, Radio263213_PlaylistManager.class);
    }

    @Override
    void awaitInfoTask() throws Exception {
        // Blocks for up to 10 seconds on the lookup, so trackInfoShown reads the dialog only after
        // it has been filled; with no lookup started it returns at once, and a lookup still
        // running fails the test through the exception get throws.
        if (activity.infoTask != null) {
            activity.infoTask.get(10, TimeUnit.SECONDS);
        }
    }

    @Override
    public void tearDown() {
        // The superclass skips a null station, which the bad-status test leaves behind, and then
        // the replacement server is stopped with no delay.
        super.tearDown();
        if (badStation != null) {
            badStation.stop(0);
        }
    }

    @Test
    public void opensWithItsStationsExpandedByItsManagerAndTheSpinnerStops() {
        assertEquals("Radio 4", ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Its M3U channel needs expanding: with no saved playlist the load falls back to an
        // expansion, which spins the refresh item until the manager is done.
        assertEquals(PKG + "Radio263213.PlaylistManager.action.LOAD", runNextService());
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());

        // runNextService runs one command per call, which is what lets the test see the spinner
        // still expanded between the load and the expand.
        assertEquals(PKG + "Radio263213.PlaylistManager.action.EXPAND", runNextService());

        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        // Five rows after expansion, in playlist order; row 2 is the backup news stream that the
        // next test taps.
        assertEquals(Arrays.asList("Radio 4 Live", "Radio 4 News", "Radio 4 News (backup)", "Radio 4 Evening Show", "Radio 4 Jingle"), rowTitles());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        // Runs the load and the expand first, because row() needs a bound view holder at each
        // position.
        runServices();

        // The click is posted to the main looper, runServices then runs the play command it
        // started, and 3500 ms of idle time moves the shadow player on, so the elapsed label reads
        // 0:03.
        row(2).performClick();
        idle(0);
        runServices();
        idle(3500);

        assertEquals("http://localhost:8263/stream/news263213_backup", service().getCurrentItem().uri);
        assertEquals("Radio 4 News (backup)", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // click idles and drains the services after each tap, so every check below sees the state
        // AudioService reached after handling the command.
        click(R.id.pause);
        assertSame(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.next);
        assertEquals("Radio 4 Evening Show", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Radio 4 News (backup)", text(R.id.track_title));
        click(R.id.stop);
        assertSame(AudioService.State.Stopped, service().getState());
        // Stop brings the elapsed label back to 0:00 and hides pause, while pause itself only
        // swaps the play and pause buttons.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchModeWithAToast() {
        runServices();
        // The playlist is fetched once and checked after every tap, so the test needs each toggle
        // to change this same instance in place.
        Playlist playlist = service().getPlaylist();

        click(R.id.indicator_shuffle);
        assertSame(Playlist.PlaylistOrder.SHUFFLE, playlist.order);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertSame(Playlist.PlaylistOrder.SEQUENTIAL, playlist.order);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Repeat cycles from off to one track to all tracks and back to off, so three taps return
        // it to where it started.
        click(R.id.indicator_repeat);
        assertSame(Playlist.RepeatMode.ONE_TRACK, playlist.repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, playlist.repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertSame(Playlist.RepeatMode.OFF, playlist.repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsRefreshSetTheModesStopAndGoToTheCurrentTrack() {
        runServices();

        // Because the list is already loaded, the first command that refresh starts is the expand
        // alone, and the spinner stays expanded until that command has run.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        idle(0);
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PKG + "Radio263213.PlaylistManager.action.EXPAND", runNextService());
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        // Expanding a second time still leaves five rows, so the items are not duplicated.
        assertEquals(5, rowTitles().size());

        Playlist playlist = service().getPlaylist();
        selectOption(R.id.shuffle_mode_on);
        assertSame(Playlist.PlaylistOrder.SHUFFLE, playlist.order);
        selectOption(R.id.shuffle_mode_off);
        assertSame(Playlist.PlaylistOrder.SEQUENTIAL, playlist.order);
        selectOption(R.id.repeat_mode_single);
        assertSame(Playlist.RepeatMode.ONE_TRACK, playlist.repeat);
        selectOption(R.id.repeat_mode_all);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, playlist.repeat);
        selectOption(R.id.repeat_mode_off);
        assertSame(Playlist.RepeatMode.OFF, playlist.repeat);

        // Playing is expected here even though no row was tapped in this test.
        assertSame(AudioService.State.Playing, service().getState());
        selectOption(R.id.stop);
        assertSame(AudioService.State.Stopped, service().getState());
        // After stop there is no current track, so going to it only raises a toast.
        selectOption(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStationShowsItsStatusPage() throws Exception {
        runServices();
        // A listener on the news channel gives the status page its song title.
        new URL("http://localhost:8263/stream/news263213_main").openStream().close();

        // The dialog showing right after the menu click is the progress dialog; trackInfoShown
        // later reads whichever dialog is latest once the lookup has ended.
        Dialog progress = trackInfo(0);

        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The listener has left before the lookup, so current listeners reads 0 while unique and
        // peak count it once; the song title follows the item title after a blank line, and
        // artist, album and year stay hidden.
        assertEquals(Arrays.asList("Radio 4 Live" + SEP + SEP + "Radio 4 News", null, null, null,
                "Stream is online" + SEP + "Listeners: 0 (1 unique)" + SEP + "Peak listeners: 1" + SEP + "Max listeners: 100" + SEP + "Bitrate: 128 kbps",
                "The live stream of Radio 4"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAStationWhoseStatusPageCannotBeReadShowsTheItemOnly() throws Exception {
        runServices();
        // In the station's place, a server whose status page is not a status line.
        station.stop();
        // Nulled so that the superclass tearDown does not stop the server a second time.
        station = null;
        // Binds the port the playlist's stream URIs point at, so the lookup reaches this server.
        badStation = HttpServer.create(new InetSocketAddress("127.0.0.1", StationServer.DEFAULT_PORT), 0);
        // The root context answers every path with a 200 HTML page, so the request succeeds but
        // its body is not a status line.
        badStation.createContext("/", exchange -> {
            byte[] body = "<html><body>Server busy</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        badStation.start();

        trackInfo(0);

        // Only the item's own title and description stay visible, and the page body is kept as the
        // activity's last error message.
        assertEquals(Arrays.asList("Radio 4 Live", null, null, null, null, "The live stream of Radio 4"), trackInfoShown());
        assertEquals("<html><body>Server busy</body></html>", activity.lastErrorMessage);
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsUnderTheItemTitle() throws Exception {
        runServices();
        String url = "http://localhost:8263/files/show_263213.wav";
        // The shadow retriever returns these tags only for this exact URL, which has to match the
        // file row's URI.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Show");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 4");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        trackInfo(3);

        // The title shown is the item's, not the tag title; artist, album and year come from the
        // tags, and the stream field stays hidden.
        assertEquals(Arrays.asList("Radio 4 Evening Show", "Radio 4", "Shows", "2024", null, "Last evening's show, to play or download"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemOnly() throws Exception {
        runServices();
        // The item is changed in place on the service's playlist, so the lookup tries to open a
        // name that does not exist.
        service().getPlaylist().getItem(4).uri = "missing.wav";

        trackInfo(4);

        // All four tag fields and the stream field are hidden, leaving only the item's title and
        // description.
        assertEquals(Arrays.asList("Radio 4 Jingle", null, null, null, null, "The station jingle, shipped with the app"), trackInfoShown());
    }

    /*
     * Robolectric's activity shadow keeps the dialogs of showDialog in a map of its own, so a
     * recreated activity gets none back: the tests below show a dialog that was showing again, as
     * the framework's restore of managed dialogs does (onCreateDialog, then onPrepareDialog).
     */

    @Test
    public void aLookupLostWithTheScreenEndsWithAToast() {
        runServices();
        service().getPlaylist().getItem(4).uri = "missing.wav";
        // The asset can't be opened: its answer is posted, and the screen's state is saved
        // before it runs. The screen restored from that state has no lookup to finish.
        trackInfo(4);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        // A new activity built from the saved state is asked for the progress dialog, as a restore
        // would ask; once the looper runs it ends with a toast, because no lookup is behind it.
        Robolectric.buildActivity(Radio263213.class, launcher()).setup(state).get().showDialog(Radio263213.DIALOG_PROGRESS);
        idle(0);

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatingKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        runServices();
        trackInfo(0);
        // Reading the fields waits for the lookup, so the screen is recreated while the info
        // dialog is up with content.
        List<String> shown = trackInfoShown();
        assertEquals("Radio 4 Live", text(R.id.track_title));
        selectOption(R.id.shuffle_mode_on);

        // recreate replaces the activity instance, and every helper reads views through the
        // activity field, so it has to be reassigned.
        controller.recreate();
        activity = controller.get();
        idle(0);
        // The playlist saved on the way down is the one the recreated screen loads back.
        runServices();
        // Shown by hand, as the restore described above would show it.
        activity.showDialog(Radio263213.DIALOG_INFO);

        // The same six fields after recreation show that the dialog's content survived the saved
        // state.
        assertEquals(shown, trackInfoShown());
        assertEquals("Radio 4 Live", text(R.id.track_title));
        assertSame(Playlist.PlaylistOrder.SHUFFLE, service().getPlaylist().order);
    }
}
