package com.mivorio.dev706653.app1030015;

/**
 * One URL's entry in an AudioCacheMap.
 */
public class CacheItem {
	/**
	 * Saved in the cache file by name(), so the constants keep their names.
	 */
	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public Status status = Status.NONE;

	/** True while the downloaded file is there to be played. */
	public boolean available;

	/** The file's name in the cache folder (AudioCacheMap.getDirectoryPath()). */
	public String fileName = "";

	/** Download progress in percent. */
	public int progress;

	/** Saved playback position. */
	public int position;

	/**
	 * A fresh entry for an URL that is not tracked.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
