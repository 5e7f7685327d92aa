/*
 * Reads the tags of one audio asset: doInBackground points a MediaMetadataRetriever at the first
 * descriptor passed and hands it to TrackDetails.read. onPostExecute then passes the result to the
 * listener's showMetadata, or null if reading failed.
 */
package com.mivorio.dev706653.app1030015;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file in the app's assets, from the descriptor the caller opened.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length select this asset's bytes within the descriptor's file,
            // which can hold more than the asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // On failure the retriever is released here, and null tells the listener that there
            // are no details.
            TrackDetails.release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.showMetadata(details);
    }
}
