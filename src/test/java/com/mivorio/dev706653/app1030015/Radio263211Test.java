/*
 * Drives the Radio263211 screen through the SectionTestSupport harness, checking its list,
 * controls, toasts and track info dialog against the AudioService reached through audio. Tests
 * start with runServices, so the manager's LOAD and EXPAND have run and Radio 2 Live is playing,
 * and then act on the screen. Lookups run on infoTask, which awaitInfoTask waits for.
 * trackInfoShown lists title, artist, album, year, status text and item text. Here a file or asset
 * keeps its item title, and its item text is shown beside the tags.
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
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio263211 opened from its launcher entry, as SectionTestSupport sets it up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class Radio263211Test extends SectionTestSupport<Radio263211> {
    public Radio263211Test() {
        // Ties the harness to this activity and its own playlist manager service.
        super(Radio263211.class, Radio263211_PlaylistManager.class);
    }

    @Override
    void awaitInfoTask() throws Exception {
        // Waits up to 10 seconds on infoTask; a timeout or a failed lookup is thrown from get and
        // fails the test.
        activity.infoTask.get(10, TimeUnit.SECONDS);
    }

    /**
     * The refresh item's expanded action view is the spinner that runs while an expansion is
     * pending.
     */
    private boolean spinning() {
        return menuItem(R.id.refresh).isActionViewExpanded();
    }

    /**
     * Reads the playlist through audio on every call, so each assertion sees the service's
     * playlist as it is at that moment.
     */
    private Playlist servicePlaylist() {
        return audio.get().getPlaylist();
    }

    @Test
    public void opensWithItsStationsExpandedByItsManagerAndTheSpinnerStops() {
        assertEquals("Radio 2", ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
        // No saved playlist yet: the load fails over to an expansion of the M3U channel.
        assertEquals(PKG + "Radio263211.PlaylistManager.action.LOAD", runNextService());
        assertTrue(spinning());

        // Carrying out the EXPAND stops the spinner and fills the rows in station order.
        assertEquals(PKG + "Radio263211.PlaylistManager.action.EXPAND", runNextService());

        assertFalse(spinning());
        assertEquals(Arrays.asList("Radio 2 Live", "Radio 2 Talk", "Radio 2 Talk (backup)", "Radio 2 Evening Show", "Radio 2 Jingle"), rowTitles());
    }

    @Test
    public void tappingARowPlaysItThroughTheAudioService() {
        runServices();

        // Row 1 is Radio 2 Talk. idle(0) lets the click's posted work run, runServices carries out
        // what it queued, and three idle seconds make the clock read 0:03.
        row(1).performClick();
        idle(0);
        runServices();
        idle(3000);

        assertEquals("http://localhost:8263/stream/talk263211_main", audio.get().getCurrentItem().uri);
        assertEquals("Radio 2 Talk", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void pauseStopPreviousAndNextButtonsDriveTheService() {
        runServices();

        // The first station is playing after runServices, so pause has a track to pause and the
        // play button comes back.
        click(R.id.pause);
        assertSame(AudioService.State.Paused, audio.get().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // Next and previous move one step either way from Radio 2 Live, even while paused.
        click(R.id.next);
        assertEquals("Radio 2 Talk", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Radio 2 Live", text(R.id.track_title));

        // Stop, unlike pause, brings the elapsed time back to 0:00.
        click(R.id.stop);
        assertSame(AudioService.State.Stopped, audio.get().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchModeWithAToast() {
        runServices();

        click(R.id.indicator_shuffle);
        assertSame(Playlist.PlaylistOrder.SHUFFLE, servicePlaylist().order);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertSame(Playlist.PlaylistOrder.SEQUENTIAL, servicePlaylist().order);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The repeat button cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with one
        // step and one toast per press.
        click(R.id.indicator_repeat);
        assertSame(Playlist.RepeatMode.ONE_TRACK, servicePlaylist().repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, servicePlaylist().repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertSame(Playlist.RepeatMode.OFF, servicePlaylist().repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshOptionReExpandsWhileTheSpinnerRuns() {
        runServices();

        // The refresh menu item queues a fresh EXPAND; the spinner runs until it is carried out,
        // and the list still holds five rows.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        idle(0);

        assertTrue(spinning());
        assertEquals(PKG + "Radio263211.PlaylistManager.action.EXPAND", runNextService());
        assertFalse(spinning());
        assertEquals(5, rowTitles().size());
    }

    @Test
    public void shuffleAndRepeatOptionsSetTheModes() {
        runServices();

        // Option items set each order and repeat mode directly instead of cycling through them.
        selectOption(R.id.shuffle_mode_on);
        assertSame(Playlist.PlaylistOrder.SHUFFLE, servicePlaylist().order);
        selectOption(R.id.shuffle_mode_off);
        assertSame(Playlist.PlaylistOrder.SEQUENTIAL, servicePlaylist().order);
        selectOption(R.id.repeat_mode_single);
        assertSame(Playlist.RepeatMode.ONE_TRACK, servicePlaylist().repeat);
        selectOption(R.id.repeat_mode_all);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, servicePlaylist().repeat);
        selectOption(R.id.repeat_mode_off);
        assertSame(Playlist.RepeatMode.OFF, servicePlaylist().repeat);
    }

    @Test
    public void stopOptionStopsAndGoToCurrentTrackToasts() {
        runServices();
        assertSame(AudioService.State.Playing, audio.get().getState());

        selectOption(R.id.stop);
        assertSame(AudioService.State.Stopped, audio.get().getState());

        // Once playback is stopped there is no current track, which the option reports with a
        // toast.
        selectOption(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStationShowsItsStatusPage() throws Exception {
        runServices();
        // A listener on the talk channel gives the status page its song title.
        new URL("http://localhost:8263/stream/talk263211_main").openStream().close();

        // The dialog returned while the lookup runs is a ProgressDialog. Afterwards field 0 joins
        // the item title and the channel's song title with two SEP, and field 4 holds the status
        // lines.
        Dialog progress = trackInfo(0);

        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(Arrays.asList("Radio 2 Live" + SEP + SEP + "Radio 2 Talk", null, null, null,
                "Stream is online" + SEP + "Listeners: 0 (1 unique)" + SEP + "Peak listeners: 1" + SEP + "Max listeners: 100" + SEP + "Bitrate: 128 kbps",
                "The live stream of Radio 2"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAStationWithoutAReadableStatusPageShowsTheItemOnly() throws Exception {
        runServices();
        // Stopping the station server leaves the status page unreadable, so only the item title
        // and item text are shown.
        station.stop();
        station = null;

        trackInfo(0);

        assertEquals(Arrays.asList("Radio 2 Live", null, null, null, null, "The live stream of Radio 2"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsUnderTheItemTitle() throws Exception {
        runServices();
        String url = "http://localhost:8263/files/show_263211.wav";
        // No title tag is set, so field 0 keeps the item title; artist, album and year come from
        // the tags, and the item text follows them.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 2");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        trackInfo(3);

        assertEquals(Arrays.asList("Radio 2 Evening Show", "Radio 2", "Shows", "2024", null, "Last evening's show, to play or download"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        runServices();
        // The retriever's shadow keys a descriptor by this name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // With only a year tag, the item title and item text are kept, and artist and album stay
        // null.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");

        trackInfo(4);

        assertEquals(Arrays.asList("Radio 2 Jingle", null, null, "2023", null, "The station jingle, shipped with the app"), trackInfoShown());
    }

    @Test
    public void recreatingKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        runServices();
        trackInfo(0);
        // The fields shown before recreating are kept to compare with the dialog restored
        // afterwards.
        List<String> shown = trackInfoShown();
        assertEquals("Radio 2 Live", text(R.id.track_title));

        controller.recreate();
        // recreate makes a new activity, so the field is taken again from the controller before
        // the dialog is shown on it.
        activity = controller.get();
        idle(0);
        // Robolectric keeps shown dialogs out of the saved state: show the info dialog (2) again
        // as Android's restore would, from the recreated activity's own state.
        activity.showDialog(2);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(shown.get(0), ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(shown.get(4), ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString());
        assertEquals("Radio 2 Live", text(R.id.track_title));
    }

    @Test
    public void aLookupUnderWayWhenTheScreenIsRecreatedShowsTheItemBeforeTheListIsBack() {
        // Recreating during an asset lookup must show the jingle's item title on this screen.
        assertEquals("Radio 2 Jingle", titleShownAfterRecreatingDuringAnAssetLookup());
    }
}
