package com.mivorio.dev706653.app1030015;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads over HttpURLConnection.
 */
public final class HttpDownloads {
	/**
	 * Told of the size before the transfer and of the bytes received after every chunk and at the
	 * end; onProgress returns true to stop the transfer.
	 */
	public interface ProgressListener {
		int getChunkSize();

		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private HttpDownloads() {
	}

	/**
	 * Opens a GET connection with the given Accept header, User-Agent (either may be null) and
	 * timeouts in milliseconds.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout,
			int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return connection;
	}

	/**
	 * True when the response's media type (without parameters such as charset) is one of the
	 * given types.
	 */
	public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		String type = connection.getContentType();
		if (type == null)
			return false;
		int i = type.indexOf(';');
		if (i >= 0)
			type = type.substring(0, i);
		return types.contains(type.trim().toLowerCase(Locale.US));
	}

	/**
	 * Writes the response body to the file in chunks of listener.getChunkSize() bytes, reporting
	 * progress after each chunk and at the end. A transfer that fails or is stopped once
	 * writing began leaves no file.
	 */
	public static void download(HttpURLConnection connection, File destination, ProgressListener listener)
			throws IOException {
		OutputStream out = null;
		boolean complete = false;
		try {
			listener.setTotalBytes(connection.getContentLength());
			long chunk = listener.getChunkSize();
			InputStream in = connection.getInputStream();
			out = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[8192];
				long received = 0;
				long nextReport = chunk;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					received += n;
					if (received >= nextReport) {
						nextReport += chunk;
						if (listener.onProgress(received))
							return;
					}
				}
				complete = !listener.onProgress(received);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
			if ((out != null) && !complete)
				destination.delete();
		}
	}
}
