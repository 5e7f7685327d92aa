/*
 * Base for section tests under Robolectric. Before each test it starts a StationServer from the
 * station settings, makes AudioService's binder the answer to binds, and launches the section
 * activity through a launcher intent. The helpers drive the screen in a fixed pattern: an action,
 * an idle of the main looper, and a drain of started commands. In that drain, intents for the
 * given manager class run through a new IntentService, and all others go to the one AudioService
 * controller. Subclasses supply awaitInfoTask, which trackInfoShown calls before it reads the info
 * dialog.
 */
package com.mivorio.dev706653.app1030015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the section tests share: a section opened from its launcher entry, its stations served by
 * the stand-in station server on port 8263. The services it starts run as Robolectric runs them:
 * its playlist manager's intents through onHandleIntent, AudioService's through the controller of
 * the AudioService the activity binds.
 */
public abstract class SectionTestSupport<A extends MivorioActivity> {
    /**
     * Ends with a dot, so action names and class names are formed by direct concatenation.
     */
    static final String PKG = "com.mivorio.dev706653.app1030015.";
    /**
     * Line separator of the JVM running the tests; the expected multi-line dialog texts are joined
     * with it.
     */
    static final String SEP = System.lineSeparator();

    final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> type;
    /**
     * The only IntentService that runNextService builds and runs; any other started component is
     * handed to the audio controller.
     */
    private final Class<? extends IntentService> manager;
    /**
     * Not final, so a test can stop it and set it to null; tearDown skips a null server.
     */
    StationServer station;
    ServiceController<AudioService> audio;
    ActivityController<A> controller;
    /**
     * Reassigned by tests that recreate the screen, because every helper finds views through this
     * field.
     */
    A activity;

    SectionTestSupport(Class<A> type, Class<? extends IntentService> manager) {
        this.type = type;
        this.manager = manager;
    }

    /** Waits (10 s at most) for the track info lookup the activity holds. */
    abstract void awaitInfoTask() throws Exception;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/station/stations.properties")) {
            settings.load(in);
        }
        station = new StationServer(StationServer.DEFAULT_PORT, new File("stubs/station/files"), settings).start();
        // Every media source gets a 600000 ms duration, so playback can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));

        Intent bind = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, bind).create();
        // Registered before the activity is built, so the bind the activity makes while starting
        // reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(bind));

        controller = Robolectric.buildActivity(type, launcher()).setup();
        activity = controller.get();
        // With 0 ms only tasks already due are run, so services started during setup stay queued
        // for runNextService.
        idle(0);
    }

    @After
    public void tearDown() {
        if (station != null) {
            station.stop();
        }
    }

    Intent launcher() {
        // Sets the class explicitly, so the intent reaches the section without a package query.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, type.getName());
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs the tasks due by then; 0 runs
        // only what is already pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the next service command the app started (binds left out); returns its action, or null. */
    String runNextService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && (PKG + "audio.action.START").equals(intent.getAction()));
        if (intent == null) {
            return null;
        }
        // Matched on the component's class name; any other class, not only AudioService, goes to
        // the audio controller.
        if (intent.getComponent().getClassName().equals(manager.getName())) {
            Robolectric.buildIntentService(manager, intent).create().handleIntent();
        } else {
            audio.withIntent(intent).startCommand(0, 1);
        }
        // Idles after each command, so work it posted to the main looper reaches the screen before
        // the caller checks it.
        idle(0);
        return intent.getAction();
    }

    void runServices() {
        // A command that starts another keeps the loop going until the queue is empty.
        while (runNextService() != null) {
        }
    }

    AudioService service() {
        return audio.get();
    }

    String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
        // Each click is followed by an idle and a full drain, so checks after click see the
        // service's new state.
        runServices();
    }

    View row(int position) {
        // Works only for positions the RecyclerView has bound to a view, since other positions
        // have no holder.
        return ((RecyclerView)activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        // Counts the adapter's items but reads the titles from bound rows, so every item has to be
        // laid out on screen.
        for (int i = 0; i < ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(((TextView)row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    MenuItem menuItem(int id) {
        return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    void selectOption(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(0);
        runServices();
    }

    /** Track info from the row's context menu; returns the dialog showing right after. */
    Dialog trackInfo(int position) {
        // The long click opens the row's context menu as an AlertDialog whose first entry has to
        // be Track info, and clicking that entry starts the lookup.
        row(position).performLongClick();
        idle(0);
        AlertDialog contextMenu = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals("Track info", contextMenu.getListView().getAdapter().getItem(0).toString());
        shadowOf(contextMenu).clickOnItem(0);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Recreates the screen while the asset row's lookup runs; Android restores its progress dialog
     * (3) before the manager has given the list back. Returns the title the info dialog shows.
     */
    String titleShownAfterRecreatingDuringAnAssetLookup() {
        runServices();
        // Row 4 is the asset row, and nothing waits for its lookup before the screen is recreated.
        trackInfo(4);
        controller.recreate();
        activity = controller.get();
        // The number is passed directly, so every section shares this helper.
        activity.showDialog(3);
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsLetsGoOfItsBinding() {
        // Counts the connections already bound by the activity from setUp, so the checks below are
        // relative to it.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // Only create and start are run, without resume; the bind made on start is expected to add
        // one connection.
        ActivityController<A> early = Robolectric.buildActivity(type, launcher()).create().start();
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
        // Stopping before the connection is made has to unbind it, which brings the count back.
        early.stop();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    /** Waits for the lookup; returns the info dialog's title, artist, album, year, stream and description (null: hidden). */
    List<String> trackInfoShown() throws Exception {
        awaitInfoTask();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        // Fields are read in the order title, artist, album, year, stream and description, and a
        // view that is not visible maps to null, so the lists compare which fields show as well as
        // their text.
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
            TextView view = (TextView)dialog.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return texts;
    }
}
