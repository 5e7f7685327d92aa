package com.mivorio.dev706653.app1030015;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at an HTTP URL.
 */
public class HttpInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackInfoListener listener;

    public HttpInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes a network URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            TrackDetails.release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.showMetadata(details);
    }
}
