/*
 * Exercises two asynchronous track-info tasks, MetadataFetchTask and HttpInfoTask, through
 * listeners that append each callback argument to calls in arrival order. For Shoutcast status, a
 * local server answers only /7.html, and the task is given a stream URL on the same host and port.
 * For file tags, Robolectric's ShadowMediaMetadataRetriever supplies the tags or the failure for a
 * URL, so nothing is fetched. finish waits for the background work and then runs the main-thread
 * callbacks before the assertions.
 */
package com.mivorio.dev706653.app1030015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /** What the callbacks received, in order. */
    private final List<Object> calls = new ArrayList<>();

    private final MetadataFetchTask.ItemCallback itemCallback = new MetadataFetchTask.ItemCallback() {
        @Override
        public void showShoutcastInfo(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String html, int code) {
            // Joining the code and the HTML into one string lets a single assertEquals check both,
            // for example "-1 <html>...".
            calls.add(code + " " + html);
        }
    };

    private final TrackInfoListener detailsListener = new TrackInfoListener() {
        @Override
        public void showMetadata(TrackDetails details) {
            calls.add(details);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves page with status at /7.html and returns a stream URL on the same server. */
    private String serveStatusPage(final int status, final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler. The /stream/station1 path in the returned URL gets no
        // answer, so each test's outcome depends only on the page served here.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Any status is sent with the body, so a 404 still delivers the error page that the
            // task reports.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/station1";
    }

    private void finish(TrackInfoTask<?, ?> task) throws Exception {
        // get blocks for at most 10 seconds on the background part and throws if it times out. The
        // idle that follows then delivers the results posted to the main looper.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageThatIsNotAStatusLineGivesItsHtmlWithCodeMinus3ThenNoInfo() throws Exception {
        String page = "<html><body>Server busy</body></html>";
        MetadataFetchTask task = new MetadataFetchTask(itemCallback);
        task.execute(serveStatusPage(200, page));
        finish(task);

        // Two calls are expected in this order: onError first, then showShoutcastInfo with null.
        assertEquals(2, calls.size());
        // The server answers 200, but the page body is not a status line, which yields code -3
        // rather than the -1 seen for an HTTP error.
        assertEquals("-3 " + page, calls.get(0));
        assertNull(calls.get(1));
    }

    @Test
    public void httpErrorGivesTheErrorPageWithCodeMinus1ThenNoInfo() throws Exception {
        String page = "<html><body>Not found</body></html>";
        MetadataFetchTask task = new MetadataFetchTask(itemCallback);
        task.execute(serveStatusPage(404, page));
        finish(task);

        assertEquals(2, calls.size());
        assertEquals("-1 " + page, calls.get(0));
        assertNull(calls.get(1));
    }

    @Test
    public void httpFileTagsAreRead_authorStandsInForMissingArtist() throws Exception {
        // Nothing listens on this port. The shadow retriever answers from the metadata registered
        // for this exact URL string.
        String url = "http://127.0.0.1:8263/files/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        // No METADATA_KEY_ARTIST is registered, so the artist the task reports must come from the
        // author key.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_AUTHOR, "Author");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        HttpInfoTask task = new HttpInfoTask(detailsListener);
        task.execute(url);
        finish(task);

        TrackDetails details = (TrackDetails)calls.get(0);
        assertEquals("Song", details.title);
        assertEquals("Author", details.artist);
        assertEquals("Album", details.album);
        assertEquals("1999", details.year);
    }

    @Test
    public void unreadableHttpFileGivesNoDetails() throws Exception {
        String url = "http://127.0.0.1:8263/files/broken.mp3";
        // Registering an exception for this data source makes the retriever throw when the task
        // sets it. The listener then gets exactly one null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("bad file"));

        HttpInfoTask task = new HttpInfoTask(detailsListener);
        task.execute(url);
        finish(task);

        assertEquals(1, calls.size());
        assertNull(calls.get(0));
    }
}
