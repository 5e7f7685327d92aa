/*
 * Drives the Radio263210 screen through the SectionTestSupport harness and checks what it shows
 * against the AudioService and its Playlist. Most tests first call runServices, so the manager's
 * LOAD and EXPAND intents have run and the first station is playing. They then act through row
 * clicks, buttons, option items or the track info dialog. Lookups run on the activity's
 * trackInfoTask, which awaitInfoTask lets the harness wait for; trackInfoShown yields six fields
 * in the order title, artist, album, year, status text and item text, as the tag tests show.
 */
package com.mivorio.dev706653.app1030015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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

/** Radio263210 opened from its launcher entry, as SectionTestSupport sets it up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class Radio263210Test extends SectionTestSupport<Radio263210> {
    public Radio263210Test() {
        // Names the activity under test and its playlist manager service for the harness.
        super(Radio263210.class, Radio263210_PlaylistManager.class);
    }

    @Override
    void awaitInfoTask() throws Exception {
        // Blocks for at most 10 seconds on the lookup started by trackInfo; a timeout, or a lookup
        // that threw, surfaces as an exception from get and fails the calling test.
        activity.trackInfoTask.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void opensWithItsStationsExpandedByItsManagerAndTheSpinnerStops() {
        assertEquals("Radio 1", ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
        // No saved playlist yet: the load fails over to an expansion, which spins the refresh item.
        assertEquals(PKG + "Radio263210.PlaylistManager.action.LOAD", runNextService());
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());

        // Carrying out the queued expansion is what stops the spinner and fills the list, in the
        // station order asserted below.
        assertEquals(PKG + "Radio263210.PlaylistManager.action.EXPAND", runNextService());

        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Radio 1 Live", "Radio 1 Hits", "Radio 1 Hits (backup)", "Radio 1 Evening Show", "Radio 1 Jingle"), rowTitles());
    }

    @Test
    public void tappingARowPlaysItThroughTheAudioService() {
        runServices();

        // Row 1 is Radio 1 Hits. idle(0) runs the work the click posted, runServices carries out
        // the service intents it queued, and idle(3000) moves the clock three seconds so the
        // elapsed time reads 0:03.
        row(1).performClick();
        idle(0);
        runServices();
        idle(3000);

        assertEquals("http://localhost:8263/stream/hits263210_main", service().getCurrentItem().uri);
        assertEquals("Radio 1 Hits", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void pauseStopPreviousAndNextButtonsDriveTheService() {
        runServices();

        // Playback is on Radio 1 Live once the services have run; pausing swaps the pause button
        // for play.
        click(R.id.pause);
        assertSame(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // Next and previous still move between tracks while paused, and the shown title follows
        // the service.
        click(R.id.next);
        assertEquals("Radio 1 Hits", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Radio 1 Live", text(R.id.track_title));

        // Stop, unlike pause, also resets the shown elapsed time.
        click(R.id.stop);
        assertSame(AudioService.State.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchModeWithAToast() {
        runServices();
        // The playlist is fetched once, so the buttons must change this same instance's fields
        // rather than replace it for these checks to hold.
        Playlist playlist = service().getPlaylist();

        click(R.id.indicator_shuffle);
        assertSame(Playlist.PlaylistOrder.SHUFFLE, playlist.order);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertSame(Playlist.PlaylistOrder.SEQUENTIAL, playlist.order);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Each repeat press steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
        // the new mode.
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
    public void refreshOptionReExpandsWhileTheSpinnerRuns() {
        runServices();

        // Refresh queues only a new EXPAND; the spinner runs until that intent is carried out, and
        // the list keeps its five rows.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        idle(0);

        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PKG + "Radio263210.PlaylistManager.action.EXPAND", runNextService());
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, rowTitles().size());
    }

    @Test
    public void shuffleAndRepeatOptionsSetTheModes() {
        runServices();
        Playlist playlist = service().getPlaylist();

        // Unlike the indicator buttons, these option items set each mode directly instead of
        // cycling through them.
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
    }

    @Test
    public void stopOptionStopsAndGoToCurrentTrackToasts() {
        runServices();
        assertSame(AudioService.State.Playing, service().getState());

        selectOption(R.id.stop);
        assertSame(AudioService.State.Stopped, service().getState());

        // With playback stopped there is no current track, so the option only reports that in a
        // toast.
        selectOption(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStationShowsItsStatusPage() throws Exception {
        runServices();
        // A listener on the hits channel gives the status page its song title.
        new URL("http://localhost:8263/stream/hits263210_main").openStream().close();

        // trackInfo returns the dialog shown while the lookup runs, a ProgressDialog here; the
        // finished title joins the item title and the station's song title with two SEP, and field
        // 4 carries the status lines.
        Dialog progress = trackInfo(0);

        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(Arrays.asList("Radio 1 Live" + SEP + SEP + "Radio 1 Hits", null, null, null,
                "Stream is online" + SEP + "Listeners: 0 (1 unique)" + SEP + "Peak listeners: 1" + SEP + "Max listeners: 100" + SEP + "Bitrate: 128 kbps",
                "The live stream of Radio 1"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAStationWithoutAReadableStatusPageShowsTheItemOnly() throws Exception {
        runServices();
        // With the station server stopped the status page cannot be read, so field 4 stays null
        // and the title is the item's alone.
        station.stop();
        station = null;

        trackInfo(0);

        assertEquals(Arrays.asList("Radio 1 Live", null, null, null, null, "The live stream of Radio 1"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        runServices();
        String url = "http://localhost:8263/files/show_263210.wav";
        // The retriever shadow returns these tags for the file URL; the title tag replaces the
        // item title, and the item text stays null.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Show");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 1");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        trackInfo(3);

        assertEquals(Arrays.asList("Evening Show", "Radio 1", "Shows", "2024", null, null), trackInfoShown());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        runServices();
        // The retriever's shadow keys a descriptor by this name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Only title and year are registered, so artist and album come back null.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");

        trackInfo(4);

        assertEquals(Arrays.asList("Jingle", null, null, "2023", null, null), trackInfoShown());
    }

    @Test
    public void aFinishedLookupIsNotTakenForOneUnderWayWhenTheScreenIsRecreated() throws Exception {
        runServices();
        trackInfo(3);
        trackInfoShown();
        // The finished lookup's dialog is cancelled before recreating, so no lookup is left under
        // way.
        ShadowDialog.getLatestDialog().cancel();
        idle(0);

        controller.recreate();
        Intent load;
        // Other service intents started since then may come first; only the LOAD from the
        // recreated activity is checked.
        do {
            load = shadowOf(app).getNextStartedService();
        } while (!load.getAction().endsWith("action.LOAD"));
        // a fresh start's day, not the 0 of a lookup to resume
        assertEquals(86400000L, load.getLongExtra(PKG + "PlaylistManager.extra.MAX_AGE_MILLISECS", -1));
    }

    @Test
    public void recreatingKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        runServices();
        trackInfo(0);
        List<String> shown = trackInfoShown();
        assertEquals("Radio 1 Live", text(R.id.track_title));

        controller.recreate();
        // recreate swaps in a new activity instance, so the field is taken again from the
        // controller before it is used.
        activity = controller.get();
        idle(0);
        // Robolectric keeps shown dialogs out of the saved state: show the info dialog (2) again
        // as Android's restore would, from the recreated activity's own state.
        activity.showDialog(2);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The restored dialog's title and status text must equal what the first lookup showed, and
        // the track title view keeps Radio 1 Live.
        assertEquals(shown.get(0), ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(shown.get(4), ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString());
        assertEquals("Radio 1 Live", text(R.id.track_title));
    }

    @Test
    public void aLookupUnderWayWhenTheScreenIsRecreatedShowsTheItemBeforeTheListIsBack() {
        // The harness recreates the screen during an asset lookup; this screen must then show the
        // jingle's item title.
        assertEquals("Radio 1 Jingle", titleShownAfterRecreatingDuringAnAssetLookup());
    }
}
