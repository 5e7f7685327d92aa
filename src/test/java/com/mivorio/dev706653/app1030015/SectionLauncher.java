/*
 * Opens one section of the app under Robolectric, chosen by the section system property, and
 * reports what it shows. It starts a StationServer from the station settings, registers
 * AudioService's binder for binds, and opens the activity whose launcher entry ends with the
 * section name. It then drains the service commands the screen started, prints the toolbar title,
 * the texts of each laid-out row and the control texts, and draws the decor view into a PNG under
 * target. The finally block stops the station server even when a step fails.
 */
package com.mivorio.dev706653.app1030015;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start, as the README gives it: `mvn -B test -Dtest=SectionLauncher -Dsection=Radio263210`.
 * Does the host's part under Robolectric: starts the stand-in station server, opens the chosen
 * section from its launcher entry, runs the services it starts, prints what the screen shows and
 * saves a screenshot to target/<section>.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SectionLauncher {
    /**
     * Application of the Robolectric environment; the bind registrations and the started-service
     * queue read below belong to its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launch() throws Exception {
        String section = System.getProperty("section", "Radio263210");
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/station/stations.properties")) {
            settings.load(in);
        }
        // Started before the activity is built, so the screen's first playlist load can reach it.
        StationServer station = new StationServer(StationServer.DEFAULT_PORT, new File("stubs/station/files"), settings).start();
        try {
            // Every media source reports a duration of 600000 ms with no preparation delay, so the
            // shadow player can prepare any stream.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
            Intent bind = new Intent("com.mivorio.dev706653.app1030015.audio.action.START", null, app, AudioService.class);
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class, bind).create();
            // The service is created once and its onBind result registered, so the activity's bind
            // connects to the same instance that later receives started commands.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(bind));

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Intent start = null;
            for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                // Matching on "." plus the section name means Radio263210 matches a class ending
                // in .Radio263210 but not one ending in XRadio263210; if several entries match,
                // the last one wins.
                if (entry.activityInfo.name.endsWith("." + section)) {
                    start = new Intent(launcher).setClassName(app, entry.activityInfo.name);
                }
            }
            if (start == null) {
                // An unknown section fails the run and names the section it was given.
                throw new IllegalArgumentException("No launcher entry for " + section);
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(start.getComponent().getClassName());
            // setup brings the activity to resumed and visible, and a second of looper time then
            // lets its posted work run before the services are drained.
            Activity activity = Robolectric.buildActivity(type, start).setup().get();
            idle();
            runStartedServices(audio);

            View screen = activity.getWindow().getDecorView();
            System.out.println("== " + section + ": " + ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
            RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
            // Prints only the rows the RecyclerView has laid out as children, which may be fewer
            // than the adapter's items.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
            }
            // The play and pause marks appear only for the button that is shown, while stop is
            // printed every time.
            System.out.println("  controls: " + texts(activity.findViewById(R.id.music_controls))
                    + (activity.findViewById(R.id.play).isShown() ? " [play]" : "")
                    + (activity.findViewById(R.id.pause).isShown() ? " [pause]" : "") + " [stop]");

            // The view is measured and laid out again at its current size before drawing; a size
            // of 0 would make createBitmap throw.
            int width = screen.getWidth(), height = screen.getHeight();
            screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/" + section + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getAbsolutePath());
        } finally {
            station.stop();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs each service command the screen started: a playlist manager's on its worker, AudioService's. */
    @SuppressWarnings("unchecked")
    private void runStartedServices(ServiceController<AudioService> audio) throws Exception {
        Intent intent;
        // Runs until the queue is empty, and commands started while one runs join the queue; each
        // IntentService intent gets a newly built service run at once, AudioService commands go to
        // the bound instance, and the loop drops any other service's intent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>)service, intent).create().handleIntent();
            } else if (service == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            }
            idle();
        }
    }

    /**
     * A TextView yields its text in quotes, a group joins its children's non-empty results with
     * single spaces, and any other view yields an empty string. Only the group's own isShown is
     * checked, so a hidden group yields nothing, while a hidden TextView inside a shown group is
     * still listed.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "\"" + ((TextView)view).getText() + "\"";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                String inner = texts(((ViewGroup)view).getChildAt(i));
                if (!inner.isEmpty() && view.isShown()) {
                    all.append(all.length() > 0 ? " " : "").append(inner);
                }
            }
        }
        return all.toString();
    }
}
