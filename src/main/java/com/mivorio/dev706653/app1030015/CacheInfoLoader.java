package com.mivorio.dev706653.app1030015;

/**
 * The cache as the sections see it (AudioCacheService implements it).
 */
public interface CacheInfoLoader {
	/**
	 * Told of every status change of a cached URL.
	 */
	interface StatusListener {
		void onStatusChanged(String url, CacheItem.Status status);
	}
}
