package com.mivorio.dev706653.app1030015;

import android.os.Environment;

/**
 * The cache's settings. The app has no settings screen for them: downloads are kept, and
 * downloads left queued are queued again.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	/** Downloaded files are kept for offline use, so their presence is checked. */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Items left QUEUED are handed to the downloader again. */
	public static boolean autoDownload() {
		return true;
	}

	/** The cache folder is on external storage, which must be mounted read-write. */
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
