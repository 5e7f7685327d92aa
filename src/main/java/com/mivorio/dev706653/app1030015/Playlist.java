package com.mivorio.dev706653.app1030015;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import com.mivorio.dev706653.app1030015.Playlist.PlaylistLoader.State;

/**
 * A section's list of tracks with its current track, order and repeat mode, and the metadata the
 * playlist managers carry over. Built by a PlaylistExpander from the section's four parallel
 * string arrays (files, titles, descriptions, track types), saved and read back by a
 * PlaylistLoader.
 *
 * Track types: "live" is a live stream URL, "file" an audio file URL over HTTP, "asset" an audio
 * file under the playlist's asset folder, and "pls" or "m3u" the URL of a station playlist file,
 * which expanding fetches and turns into one live stream item per entry.
 */
public class Playlist {
	public enum PlaylistOrder {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why the list moves on; a manual step skips even a track on repeat. */
	public enum AdvanceMode {
		MANUAL
	}

	public String id;
	public String title;
	public String description;
	public String author;
	public String artwork;
	public String link;
	public String extras;
	public String category;
	public String album;
	public String genre;
	/** The asset folder that the uris of asset items are relative to. */
	public String folder;
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public RepeatMode repeat = RepeatMode.OFF;
	/** The player's state for this list, set by the player service; saved by the sections by name. */
	public AudioService.State playerState = AudioService.State.Stopped;

	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** Tracks left by shuffled steps, so that rewind goes back the way the list came. */
	private final ArrayDeque<Integer> shuffleHistory = new ArrayDeque<Integer>();
	private final Random random = new Random();

	Playlist() {
	}

	/** Does the section's list hold a station playlist (pls or m3u) that must be expanded? */
	public static boolean needsExpansion(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if ("pls".equals(types[i]) || "m3u".equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the sections before they compare the service's list with a new one. Playlists are
	 * compared by id and hold no shared state, so there is nothing to bring into line.
	 */
	public static void normalize() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** A row can be played when it exists and has a uri. */
	public boolean canPlay(int index) {
		String uri = getUri(index);
		return uri != null && uri.length() > 0;
	}

	/**
	 * Moves to the next track: in SHUFFLE order to a random other track, otherwise to the next
	 * one, wrapping from the last to the first only when repeating ALL_TRACKS. From no current
	 * track it goes to the first (or, shuffled, any) track.
	 */
	public void advance(AdvanceMode mode) {
		int count = items.size();
		if (count == 0) {
			return;
		}
		if (order == PlaylistOrder.SHUFFLE && count > 1) {
			if (isValidIndex(currentIndex)) {
				shuffleHistory.push(currentIndex);
				int next = random.nextInt(count - 1);
				currentIndex = next >= currentIndex ? next + 1 : next;
			} else {
				currentIndex = random.nextInt(count);
			}
		} else if (currentIndex < count - 1) {
			currentIndex = Math.max(currentIndex + 1, 0);
		} else if (repeat == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the previous track: in SHUFFLE order back to the track played before, otherwise to
	 * the one before, wrapping from the first to the last only when repeating ALL_TRACKS.
	 */
	public void rewind() {
		int count = items.size();
		if (count == 0) {
			return;
		}
		if (order == PlaylistOrder.SHUFFLE && !shuffleHistory.isEmpty()) {
			currentIndex = shuffleHistory.pop();
		} else if (currentIndex > 0) {
			currentIndex--;
		} else if (repeat == RepeatMode.ALL_TRACKS) {
			currentIndex = count - 1;
		} else {
			currentIndex = 0;
		}
	}

	/** The same playlist, perhaps another copy of it: the ids match. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same list object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/**
	 * Builds a Playlist from a section's four parallel arrays. Entries of type pls or m3u are
	 * fetched over HTTP and each of their entries becomes a live stream item; a failed fetch fails
	 * the whole build. cancel() may be called from another thread and stops a fetch under way.
	 */
	public static class PlaylistExpander {
		/** The asset folder, which becomes Playlist.folder. */
		public String folder;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeat = RepeatMode.OFF;
		public String id;
		public String title;
		public String description;
		public String author;
		public String artwork;
		public String link;
		public String extras;
		public String category;
		public String album;
		public String genre;

		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void cancel() {
			state = State.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				String type = types[i];
				if ("pls".equals(type) || "m3u".equals(type)) {
					try {
						fetch(files[i], titles[i], descriptions[i], "pls".equals(type));
					} catch (IOException e) {
						if (state == State.RUNNING) {
							e.printStackTrace();
							state = State.FAILED;
						}
					}
				} else {
					AudioItem.Source source = "live".equals(type) ? AudioItem.Source.LIVE
							: "asset".equals(type) ? AudioItem.Source.ASSET : AudioItem.Source.FILE;
					items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
				}
			}
			return this;
		}

		/** Reads a PLS (FileN=, TitleN=) or M3U (#EXTINF:secs,title then the url) station list. */
		private void fetch(String url, String title, String description, boolean pls) throws IOException {
			URL base = new URL(url);
			HttpURLConnection c = (HttpURLConnection)base.openConnection();
			connection = c;
			try {
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				if (state != State.RUNNING) {
					return;
				}
				int code = c.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
				String entryTitle = null;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (pls) {
						int eq = line.indexOf('=');
						String name = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
						int kind = name.startsWith("file") ? 0 : name.startsWith("title") ? 1 : -1;
						String number = kind < 0 ? "" : name.substring(kind == 0 ? 4 : 5);
						if (kind >= 0 && number.matches("\\d+")) {
							String[] entry = entries.get(Integer.valueOf(number));
							if (entry == null) {
								entry = new String[2];
								entries.put(Integer.valueOf(number), entry);
							}
							entry[kind] = line.substring(eq + 1).trim();
						}
					} else if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						entries.put(entries.size(), new String[] { line, entryTitle });
						entryTitle = null;
					}
				}
				reader.close();
				for (Map.Entry<Integer, String[]> entry : entries.entrySet()) {
					String[] value = entry.getValue();
					if (value[0] != null) {
						String entryUrl = new URL(base, value[0]).toString();
						String name = value[1] != null && value[1].length() > 0 ? value[1] : title;
						items.add(new AudioItem(entryUrl, name, description, AudioItem.Source.LIVE));
					}
				}
			} finally {
				connection = null;
				c.disconnect();
			}
		}

		/** The playlist, or null when the expansion failed or was cancelled. */
		public Playlist build() {
			if (state == State.FAILED || state == State.CANCELLED) {
				return null;
			}
			state = State.FINISHED;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.link = link;
			playlist.extras = extras;
			playlist.category = category;
			playlist.album = album;
			playlist.genre = genre;
			playlist.folder = folder;
			playlist.order = order;
			playlist.repeat = repeat;
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist file in the app's files folder: a JSON object holding the time it
	 * was written ("timestamp", ms) and the playlist ("playlist"). A missing file throws
	 * FileNotFoundException from open(); a file that is not such JSON leaves the loader failed.
	 * The managers cancel a load by setting state to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum State {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		public volatile State state = State.PENDING;
		/** When the opened file was written, in ms since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject body;

		/** A loader to open and read a file. */
		public PlaylistLoader() {
			this(null);
		}

		/** A loader to write the given playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		public void open(Context context, String filename) throws IOException {
			if (state == State.CANCELLED) {
				return;
			}
			state = State.RUNNING;
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1 && state != State.CANCELLED) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (state == State.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				body = json.getJSONObject("playlist");
			} catch (JSONException e) {
				e.printStackTrace();
				state = State.FAILED;
			}
		}

		/** The playlist of the opened file. */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				Playlist p = new Playlist();
				p.id = string(body, "id");
				p.title = string(body, "title");
				p.description = string(body, "description");
				p.author = string(body, "author");
				p.artwork = string(body, "artwork");
				p.link = string(body, "link");
				p.extras = string(body, "extras");
				p.category = string(body, "category");
				p.album = string(body, "album");
				p.genre = string(body, "genre");
				p.folder = string(body, "folder");
				p.order = PlaylistOrder.valueOf(body.getString("order"));
				p.repeat = RepeatMode.valueOf(body.getString("repeat"));
				JSONArray array = body.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
							string(o, "description"), AudioItem.Source.valueOf(o.getString("source")));
					item.artist = string(o, "artist");
					item.album = string(o, "album");
					item.year = string(o, "year");
					p.items.add(item);
				}
				p.currentIndex = body.getInt("currentIndex");
				state = State.FINISHED;
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Bad playlist file", e);
			}
		}

		public void write(Context context, String filename) throws IOException {
			state = State.RUNNING;
			JSONObject json = new JSONObject();
			try {
				JSONObject p = new JSONObject();
				p.put("id", playlist.id);
				p.put("title", playlist.title);
				p.put("description", playlist.description);
				p.put("author", playlist.author);
				p.put("artwork", playlist.artwork);
				p.put("link", playlist.link);
				p.put("extras", playlist.extras);
				p.put("category", playlist.category);
				p.put("album", playlist.album);
				p.put("genre", playlist.genre);
				p.put("folder", playlist.folder);
				p.put("order", playlist.order.name());
				p.put("repeat", playlist.repeat.name());
				p.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("source", item.source.name());
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					array.put(o);
				}
				p.put("items", array);
				json.put("timestamp", System.currentTimeMillis());
				json.put("playlist", p);
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = State.FINISHED;
		}

		private static String string(JSONObject o, String name) throws JSONException {
			return o.isNull(name) ? null : o.getString(name);
		}
	}
}
