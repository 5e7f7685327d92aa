package com.mivorio.dev706653.app1030015;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * An audio file's tags as MediaMetadataRetriever reads them; a missing tag is null.
 */
public final class TrackDetails {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags of the source the retriever was given, then releases it. The author tag
     * stands in for a missing artist tag.
     */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (details.artist == null) {
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        }
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        release(retriever);
        return details;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing is left to read from it
        }
    }
}
