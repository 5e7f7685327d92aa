/*
 * Checks the broadcasts that SetRingtoneService sends after it handles a start intent, and whether
 * the system's default ringtone setting changes. Each test starts from setUp: a local HTTP server
 * serves the AUDIO bytes, and a receiver records the suffix of each broadcast action in received.
 * setAsRingtone then runs the service synchronously and drains the main looper before the test
 * asserts anything. tearDown clears the broadcast manager's singleton so that receivers never
 * carry over between tests.
 */
package com.mivorio.dev706653.app1030015;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String P = "com.mivorio.dev706653.app1030015.SetRingtoneService.";
	/**
	 * The bytes are compared one for one against what the ringtone URI reads back, so any short
	 * array would do.
	 */
	private static final byte[] AUDIO = { 'I', 'D', '3', 4, 0, 0, 1, 2, 3 };

	private Application app;
	private HttpServer server;
	private final List<String> received = new ArrayList<String>();

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// Port 0 takes a free port, so the test URL has to read the port back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/tone.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, AUDIO.length);
			ex.getResponseBody().write(AUDIO);
			ex.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Removing the P prefix leaves "RINGTONE_SET" or "ERROR", which the tests compare
				// as plain strings.
				received.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		// LocalBroadcastManager is a process-wide singleton. Without clearing its instance field,
		// receivers registered by earlier tests would stay registered and feed their own lists.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Starts the service as the sections do, with the item, its folder and the sound type. */
	private void setAsRingtone(AudioItem item) {
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", "Radio263210/radio_playlist_1030015_706653_263210")
				.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// onHandleIntent is called directly on the test thread, so the service's work is finished
		// when the call returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Broadcasts are delivered on the main looper, so it must be idled before received is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fileTrackBecomesTheDefaultRingtone() throws IOException {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/tone.mp3";
		setAsRingtone(new AudioItem(url, "Tone", "", AudioItem.Source.FILE));

		// Exactly one broadcast is expected, and no ERROR may come with it.
		assertEquals(List.of("RINGTONE_SET"), received);
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// Reads through the URI that the system setting now points to, which proves that the
		// downloaded bytes were stored there.
		try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
			assertArrayEquals(AUDIO, in.readAllBytes());
		}
	}

	@Test
	public void unreadableTrackGivesError() {
		setAsRingtone(new AudioItem("missing.mp3", "Missing", "", AudioItem.Source.ASSET));

		assertEquals(List.of("ERROR"), received);
		// The failed run must leave the default ringtone setting unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
