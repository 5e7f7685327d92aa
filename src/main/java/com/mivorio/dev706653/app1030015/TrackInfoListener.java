package com.mivorio.dev706653.app1030015;

/**
 * Receives the tags AssetInfoTask or HttpInfoTask read, on the main thread; null when the file
 * could not be read.
 */
public interface TrackInfoListener {
    void showMetadata(TrackDetails details);
}
