// Stand-in station server: NOT part of the app. A small HTTP server (com.sun.net.httpserver) that
// plays the part of the internet radio stations, which can't be reached here, for the tests and for
// trying the app by hand. Every answer is computed from the folder and settings it is started with.
//
//   java stubs/station/StationServer.java [port (8263)] [folder] [settings.properties]
// From the project folder with no folder given, it serves the shipped stations: the folder
// stubs/station/files with the settings stubs/station/stations.properties.
//
// Stations: each audio file in the folder (.mp3 .aac .ogg .m4a .wav) is a station named by the
// file's base name (jazz.mp3 is station "jazz"), and so is each station.<name>=<file of the folder>
// of the settings. It serves
//   /<name>.pls, /<name>.m3u  a station playlist: one entry per station; <name> is a station, or
//                             a list set in the settings as playlist.<name>=station1,station2
//   /stream/<station>         the station's audio bytes
//   /files/<file>             a file of the folder
//   /7.html                   Shoutcast v1 status: <html><body>currentlisteners,streamstatus,
//                             peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>
// Settings (all optional): title.<station> (default: the station name), bitrate (128),
// maxlisteners (100), delay (ms to wait before each answer, 0).
package com.mivorio.dev706653.app1030015;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer {
	public static final int DEFAULT_PORT = 8263;

	private final int requestedPort;
	private final File folder;
	private final Properties settings;
	private HttpServer server;
	private ExecutorService executor;
	private final AtomicInteger listeners = new AtomicInteger();
	private volatile int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<String>();
	private volatile String lastStation;

	/** port 0 takes a free port (see getPort()); settings may be null. */
	public StationServer(int port, File folder, Properties settings) {
		this.requestedPort = port;
		this.folder = folder;
		this.settings = settings != null ? settings : new Properties();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File(args.length > 1 ? args[1] : "stubs/station/files");
		Properties settings = new Properties();
		String settingsFile = args.length > 2 ? args[2] : args.length > 1 ? null : "stubs/station/stations.properties";
		if (settingsFile != null) {
			try (InputStream in = new FileInputStream(settingsFile)) {
				settings.load(in);
			}
		}
		StationServer station = new StationServer(port, folder, settings).start();
		System.out.println("Stations " + station.stations().keySet() + " on http://localhost:" + station.getPort() + "/");
	}

	public StationServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Station name to its audio file. */
	TreeMap<String, File> stations() {
		TreeMap<String, File> stations = new TreeMap<String, File>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				int dot = name.lastIndexOf('.');
				if (f.isFile() && dot > 0 && name.substring(dot + 1).toLowerCase().matches("mp3|aac|ogg|m4a|wav")) {
					stations.put(name.substring(0, dot), f);
				}
			}
		}
		for (String key : settings.stringPropertyNames()) {
			File file = new File(folder, settings.getProperty(key));
			if (key.startsWith("station.") && file.isFile()) {
				stations.put(key.substring(8), file);
			}
		}
		return stations;
	}

	private String title(String station) {
		return settings.getProperty("title." + station, station);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			long delay = Long.parseLong(settings.getProperty("delay", "0"));
			if (delay > 0) {
				Thread.sleep(delay);
			}
			String path = exchange.getRequestURI().getPath();
			TreeMap<String, File> stations = stations();
			if (path.equals("/7.html")) {
				String status = listeners.get() + "," + (stations.isEmpty() ? 0 : 1) + "," + peakListeners + ","
						+ settings.getProperty("maxlisteners", "100") + "," + uniqueCount() + ","
						+ settings.getProperty("bitrate", "128") + ","
						+ (lastStation != null ? title(lastStation) : "");
				send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.matches("/[^/]+\\.(pls|m3u)")) {
				String name = path.substring(1, path.lastIndexOf('.'));
				List<String> entries = new ArrayList<String>();
				String list = settings.getProperty("playlist." + name);
				for (String s : list != null ? list.split(",") : new String[] { name }) {
					if (stations.containsKey(s.trim())) {
						entries.add(s.trim());
					}
				}
				if (entries.isEmpty()) {
					send(exchange, 404, "text/plain", ("No station " + name).getBytes(StandardCharsets.UTF_8));
					return;
				}
				String host = exchange.getRequestHeaders().getFirst("Host");
				String base = "http://" + (host != null ? host : "localhost:" + getPort()) + "/stream/";
				StringBuilder body = new StringBuilder();
				if (path.endsWith(".pls")) {
					body.append("[playlist]\nNumberOfEntries=").append(entries.size()).append('\n');
					for (int i = 0; i < entries.size(); i++) {
						body.append("File").append(i + 1).append('=').append(base).append(entries.get(i)).append('\n');
						body.append("Title").append(i + 1).append('=').append(title(entries.get(i))).append('\n');
						body.append("Length").append(i + 1).append("=-1\n");
					}
					body.append("Version=2\n");
				} else {
					body.append("#EXTM3U\n");
					for (String s : entries) {
						body.append("#EXTINF:-1,").append(title(s)).append('\n').append(base).append(s).append('\n');
					}
				}
				send(exchange, 200, path.endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl",
						body.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/stream/") && stations.containsKey(path.substring(8))) {
				String station = path.substring(8);
				int now = listeners.incrementAndGet();
				peakListeners = Math.max(peakListeners, now);
				synchronized (uniqueListeners) {
					uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
				}
				lastStation = station;
				try {
					exchange.getResponseHeaders().add("icy-name", title(station));
					exchange.getResponseHeaders().add("icy-br", settings.getProperty("bitrate", "128"));
					send(exchange, 200, contentType(stations.get(station)), Files.readAllBytes(stations.get(station).toPath()));
				} finally {
					listeners.decrementAndGet();
				}
			} else if (path.matches("/files/[^/]+") && new File(folder, path.substring(7)).isFile()) {
				File file = new File(folder, path.substring(7));
				send(exchange, 200, contentType(file), Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (InterruptedException e) {
			exchange.close();
		} catch (IOException e) {
			// the client went away
			exchange.close();
		}
	}

	private int uniqueCount() {
		synchronized (uniqueListeners) {
			return uniqueListeners.size();
		}
	}

	private static String contentType(File file) {
		String name = file.getName().toLowerCase();
		return name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg"
				: name.endsWith(".wav") ? "audio/wav" : name.endsWith(".aac") ? "audio/aac"
				: name.endsWith(".m4a") ? "audio/mp4" : "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
