package com.mivorio.dev706653.app1030015;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by URL. The downloaded files live in one folder on external
 * storage (getDirectoryPath()); the map itself is saved as a JSON object in the app's files
 * folder. It is changed on the main thread while a helper service may save it on its own thread,
 * hence the concurrent map.
 */
public class AudioCacheMap {
	/**
	 * Told of the outcome of a file deletion made for the map.
	 */
	public interface DeleteCallback {
		void onDeleted(String url, String filename, boolean success);
	}

	/** A shared placeholder map, never to be changed. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	CacheInfoLoader.StatusListener statusListener;

	DeleteCallback deleteCallback;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap() {
	}

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	private CacheItem obtain(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	/**
	 * Takes every entry of the other map; where both hold an URL, the other map's entry wins.
	 */
	public void merge(AudioCacheMap other) {
		items.putAll(other.items);
	}

	public boolean contains(String url) {
		return (url != null) && items.containsKey(url);
	}

	public CacheItem getItem(String url) {
		CacheItem item = (url != null) ? items.get(url) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	public boolean isCached(String url) {
		return getItem(url).available;
	}

	public CacheItem.Status getStatus(String url) {
		return getItem(url).status;
	}

	/**
	 * Full path of a tracked URL's file, or of a file name in the cache folder; "" when there is
	 * no name.
	 */
	public String getFilePath(String urlOrName) {
		CacheItem item = (urlOrName != null) ? items.get(urlOrName) : null;
		String name = (item != null) ? item.fileName : urlOrName;
		if ((name == null) || (name.length() == 0))
			return "";
		return new File(getDirectoryPath(), name).getAbsolutePath();
	}

	/** Only the file's name is kept: the file is in the cache folder. */
	public void setFilename(String url, String filename) {
		obtain(url).fileName = new File(filename).getName();
	}

	public void setCached(String url, boolean cached) {
		obtain(url).available = cached;
	}

	/** The status listener hears of real changes only. */
	public void setStatus(String url, CacheItem.Status status) {
		CacheItem item = obtain(url);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChanged(url, status);
		}
	}

	public void setProgress(String url, int percent) {
		if (contains(url))
			items.get(url).progress = percent;
	}

	public void setPlaybackPosition(String url, int position) {
		if (contains(url))
			items.get(url).position = position;
	}

	public String getDirectoryPath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev706653.app1030015/files/audio").getAbsolutePath();
	}

	/** A name for the URL's file, unique per URL: its hash, then the name the URL suggests. */
	public String generateFilename(String url) {
		return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
	}

	/**
	 * Adds the entries saved in the file. Stops early when cancelled. Throws FileNotFoundException
	 * when there is no such file.
	 */
	public void load(Context context, String filename, Cancelable cancelable) throws IOException {
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			Iterator<String> urls = json.keys();
			while (urls.hasNext() && !cancelable.isCancelled()) {
				String url = urls.next();
				JSONObject entry = json.getJSONObject(url);
				CacheItem item = new CacheItem();
				item.status = CacheItem.Status.valueOf(entry.getString("status"));
				item.available = entry.getBoolean("available");
				item.fileName = entry.getString("filePath");
				item.position = entry.getInt("position");
				items.put(url, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes every entry to the file, replacing it. Nothing is written when cancelled.
	 */
	public void save(Context context, String filename, Cancelable cancelable) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				if (cancelable.isCancelled())
					return;
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
						.put("available", item.available).put("filePath", item.fileName)
						.put("position", item.position));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
