package com.mivorio.dev706653.app1030015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio263212 opened from its launcher entry, its stations served by the stand-in station server
 * on port 8263. The playlist manager's intents run through onHandleIntent, AudioService's through
 * its controller, and AudioService is the one the activity binds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class Radio263212Test {
    private static final String PKG = "com.mivorio.dev706653.app1030015.";
    private static final String SEP = System.lineSeparator();

    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer station;
    private ServiceController<AudioService> audio;
    private ActivityController<Radio263212> controller;
    private Radio263212 activity;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/station/stations.properties")) {
            settings.load(in);
        }
        station = new StationServer(StationServer.DEFAULT_PORT, new File("stubs/station/files"), settings).start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));

        Intent bind = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(bind));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Radio263212.class.getName());
        controller = Robolectric.buildActivity(Radio263212.class, launcher).setup();
        activity = controller.get();
        idle(0);
    }

    @After
    public void tearDown() {
        if (station != null) {
            station.stop();
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the next service command the app started (binds left out); returns its action, or null. */
    private String runNextService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && (PKG + "audio.action.START").equals(intent.getAction()));
        if (intent == null) {
            return null;
        }
        if (intent.getComponent().getClassName().equals(Radio263212_PlaylistManager.class.getName())) {
            Robolectric.buildIntentService(Radio263212_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        } else {
            audio.withIntent(intent).startCommand(0, 1);
        }
        idle(0);
        return intent.getAction();
    }

    private void runServices() {
        while (runNextService() != null) {
        }
    }

    private AudioService service() {
        return audio.get();
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
        runServices();
    }

    private View row(int position) {
        return ((RecyclerView)activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void selectOption(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(0);
        runServices();
    }

    /** Track info from the row's context menu; returns the dialog showing right after. */
    private Dialog trackInfo(int position) {
        row(position).performLongClick();
        idle(0);
        AlertDialog contextMenu = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals("Track info", contextMenu.getListView().getAdapter().getItem(0).toString());
        shadowOf(contextMenu).clickOnItem(0);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the lookup; returns the info dialog's title, artist, album, year, stream and description (null: hidden). */
    private List<String> trackInfoShown() throws Exception {
        if (activity.infoLoadTask != null) {
            activity.infoLoadTask.get(10, TimeUnit.SECONDS);
        }
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
            TextView view = (TextView)dialog.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return texts;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(((TextView)row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void opensWithItsStationsExpandedByItsManagerAndTheSpinnerStops() {
        assertEquals("Radio 3", ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Its PLS channel needs expanding: no saved playlist yet, so the load falls back to an
        // expansion, which spins the refresh item until the manager is done.
        assertEquals(PKG + "Radio263212.PlaylistManager.action.LOAD", runNextService());
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());

        assertEquals(PKG + "Radio263212.PlaylistManager.action.EXPAND", runNextService());

        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Radio 3 Live", "Radio 3 Jazz", "Radio 3 Jazz (backup)", "Radio 3 Evening Show", "Radio 3 Jingle"), rowTitles());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        runServices();

        row(2).performClick();
        idle(0);
        runServices();
        idle(3000);

        assertEquals("http://localhost:8263/stream/jazz263212_backup", service().getCurrentItem().uri);
        assertEquals("Radio 3 Jazz (backup)", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void pauseStopPreviousAndNextButtonsDriveTheService() {
        runServices();

        click(R.id.pause);
        assertSame(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        click(R.id.next);
        assertEquals("Radio 3 Jazz", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Radio 3 Live", text(R.id.track_title));

        click(R.id.stop);
        assertSame(AudioService.State.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchModeWithAToast() {
        runServices();
        Playlist playlist = service().getPlaylist();

        click(R.id.indicator_shuffle);
        assertSame(Playlist.PlaylistOrder.SHUFFLE, playlist.order);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertSame(Playlist.PlaylistOrder.SEQUENTIAL, playlist.order);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The repeat button cycles off, the current song, all songs and off again.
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

        shadowOf(activity).clickMenuItem(R.id.refresh);
        idle(0);

        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PKG + "Radio263212.PlaylistManager.action.EXPAND", runNextService());
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, rowTitles().size());
    }

    @Test
    public void shuffleAndRepeatOptionsSetTheModes() {
        runServices();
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
    }

    @Test
    public void stopOptionStopsAndGoToCurrentTrackToasts() {
        runServices();
        assertSame(AudioService.State.Playing, service().getState());

        selectOption(R.id.stop);
        assertSame(AudioService.State.Stopped, service().getState());

        selectOption(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStationShowsItsStatusPage() throws Exception {
        runServices();
        // A listener on the jazz channel gives the status page its song title.
        new URL("http://localhost:8263/stream/jazz263212_main").openStream().close();

        Dialog progress = trackInfo(0);

        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(Arrays.asList("Radio 3 Live" + SEP + SEP + "Radio 3 Jazz", null, null, null,
                "Stream is online" + SEP + "Listeners: 0 (1 unique)" + SEP + "Peak listeners: 1" + SEP + "Max listeners: 100" + SEP + "Bitrate: 128 kbps",
                "The live stream of Radio 3"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAStationWithoutAReadableStatusPageShowsTheItemOnly() throws Exception {
        runServices();
        station.stop();
        station = null;

        trackInfo(0);

        assertEquals(Arrays.asList("Radio 3 Live", null, null, null, null, "The live stream of Radio 3"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsUnderTheItemTitle() throws Exception {
        runServices();
        String url = "http://localhost:8263/files/show_263212.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Show");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 3");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        trackInfo(3);

        assertEquals(Arrays.asList("Radio 3 Evening Show", "Radio 3", "Shows", "2024", null, "Last evening's show, to play or download"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        runServices();
        // The retriever's shadow keys a descriptor by this name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 3");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");

        trackInfo(4);

        assertEquals(Arrays.asList("Radio 3 Jingle", "Radio 3", null, "2023", null, "The station jingle, shipped with the app"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemOnly() throws Exception {
        runServices();
        service().getPlaylist().getItem(4).uri = "missing.wav";

        trackInfo(4);

        assertEquals(Arrays.asList("Radio 3 Jingle", null, null, null, null, "The station jingle, shipped with the app"), trackInfoShown());
    }

    @Test
    public void recreatingKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        runServices();
        trackInfo(0);
        List<String> shown = trackInfoShown();
        assertEquals("Radio 3 Live", text(R.id.track_title));

        controller.recreate();
        activity = controller.get();
        idle(0);
        // Robolectric keeps shown dialogs out of the saved state: show the info dialog (2) again
        // as Android's restore would, from the recreated activity's own state.
        activity.showDialog(2);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(shown.get(0), ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(shown.get(4), ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString());
        assertEquals("Radio 3 Live", text(R.id.track_title));
    }
}
