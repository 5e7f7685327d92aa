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
 * Radio263210 opened from its launcher entry, its stations served by the stand-in station server
 * on port 8263. The services it starts are run as Robolectric runs them: the playlist manager's
 * intents through onHandleIntent, AudioService's through its controller; AudioService is also the
 * one the activity binds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class Radio263210Test {
    private static final String PKG = "com.mivorio.dev706653.app1030015.";

    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer station;
    private ServiceController<AudioService> audio;
    private ActivityController<Radio263210> controller;
    private Radio263210 activity;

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

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Radio263210.class.getName());
        controller = Robolectric.buildActivity(Radio263210.class, launcher).setup();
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

    /**
     * Runs the next service command the app started (binds are left out) and returns its action;
     * null when there is none.
     */
    private String runNextService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && (PKG + "audio.action.START").equals(intent.getAction()));
        if (intent == null) {
            return null;
        }
        if (intent.getComponent().getClassName().equals(Radio263210_PlaylistManager.class.getName())) {
            Robolectric.buildIntentService(Radio263210_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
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

    private TextView text(int id) {
        return (TextView)activity.findViewById(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void selectOption(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(0);
    }

    /** Track info from the row's context menu; returns the progress dialog it shows. */
    private Dialog trackInfo(int position) {
        row(position).performLongClick();
        idle(0);
        AlertDialog contextMenu = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals("Track info", contextMenu.getListView().getAdapter().getItem(0).toString());
        shadowOf(contextMenu).clickOnItem(0);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the lookup, then returns the info dialog's texts: title, artist, album, year, stream, description. */
    private List<String> trackInfoShown() throws Exception {
        activity.trackInfoTask.get(10, TimeUnit.SECONDS);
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
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            titles.add(((TextView)row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void opensWithItsStationsExpandedByItsManagerAndTheSpinnerStops() {
        assertEquals("Radio 1", ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
        // No saved playlist yet: the load fails over to an expansion, which spins the refresh item.
        assertEquals(PKG + "Radio263210.PlaylistManager.action.LOAD", runNextService());
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());

        assertEquals(PKG + "Radio263210.PlaylistManager.action.EXPAND", runNextService());

        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Radio 1 Live", "Radio 1 Hits", "Radio 1 Hits (backup)", "Radio 1 Evening Show", "Radio 1 Jingle"), rowTitles());
    }

    @Test
    public void tappingARowPlaysItThroughTheAudioService() {
        runServices();

        row(1).performClick();
        idle(0);
        runServices();
        idle(3000);

        assertEquals("http://localhost:8263/stream/hits263210_main", service().getCurrentItem().uri);
        assertEquals("Radio 1 Hits", text(R.id.track_title).getText().toString());
        assertEquals("0:03", text(R.id.time_current).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseStopPreviousAndNextButtonsDriveTheService() {
        runServices();

        click(R.id.pause);
        runServices();
        assertSame(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        runServices();
        assertEquals("Radio 1 Hits", text(R.id.track_title).getText().toString());
        click(R.id.prev);
        runServices();
        assertEquals("Radio 1 Live", text(R.id.track_title).getText().toString());

        click(R.id.stop);
        runServices();
        assertSame(AudioService.State.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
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

        selectOption(R.id.refresh);

        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PKG + "Radio263210.PlaylistManager.action.EXPAND", runNextService());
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
        runServices();
        assertSame(AudioService.State.Stopped, service().getState());

        selectOption(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStationShowsItsStatusPage() throws Exception {
        runServices();
        // A listener on the hits channel gives the status page its song title.
        new URL("http://localhost:8263/stream/hits263210_main").openStream().close();

        Dialog progress = trackInfo(0);

        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        String sep = System.lineSeparator();
        assertEquals(Arrays.asList("Radio 1 Live" + sep + sep + "Radio 1 Hits", null, null, null,
                "Stream is online" + sep + "Listeners: 0 (1 unique)" + sep + "Peak listeners: 1" + sep + "Max listeners: 100" + sep + "Bitrate: 128 kbps",
                "The live stream of Radio 1"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAStationWithoutAReadableStatusPageShowsTheItemOnly() throws Exception {
        runServices();
        station.stop();
        station = null;

        trackInfo(0);

        assertEquals(Arrays.asList("Radio 1 Live", null, null, null, null, "The live stream of Radio 1"), trackInfoShown());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        runServices();
        String url = "http://localhost:8263/files/show_263210.wav";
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
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");

        trackInfo(4);

        assertEquals(Arrays.asList("Jingle", null, null, "2023", null, null), trackInfoShown());
    }

    @Test
    public void recreatingKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        runServices();
        trackInfo(0);
        List<String> shown = trackInfoShown();
        assertEquals("Radio 1 Live", text(R.id.track_title).getText().toString());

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
        assertEquals("Radio 1 Live", text(R.id.track_title).getText().toString());
    }
}
