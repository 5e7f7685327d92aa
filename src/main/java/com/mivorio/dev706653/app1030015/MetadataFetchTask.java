package com.mivorio.dev706653.app1030015;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast v1 status page (http://host:port/7.html) of the server a stream URL points
 * at. A page that parses goes to showShoutcastInfo. Otherwise onError gets the page and a code,
 * then showShoutcastInfo(null), so the caller still shows what it knows of the item:
 * -1 the server answered with an HTTP error (the html is its error page),
 * -2 the server could not be reached or read (no html),
 * -3 the page is not a status line (the html is the page).
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface ItemCallback {
        void showShoutcastInfo(ShoutcastInfo info);

        void onError(String html, int code);
    }

    private final ItemCallback callback;
    private String errorHtml;
    private int errorCode;

    public MetadataFetchTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            // Shoutcast servers give the status page to browsers and the stream to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                errorHtml = read(connection.getErrorStream());
                return null;
            }
            String html = read(connection.getInputStream());
            // The status line is the page's text: everything outside the tags.
            ShoutcastInfo info = ShoutcastInfo.parse(html.replaceAll("<[^>]*>", ""));
            if (info == null) {
                errorCode = -3;
                errorHtml = html;
            }
            return info;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(errorHtml, errorCode);
        }
        callback.showShoutcastInfo(info);
    }
}
