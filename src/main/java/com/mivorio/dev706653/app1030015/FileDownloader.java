package com.mivorio.dev706653.app1030015;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
* An {@link IntentService} subclass for handling asynchronous task requests in
* a service on a separate handler thread.
*/
public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile boolean cancelled;
    private volatile String uri;
    private volatile long timestamp;
    /** Set by a cancel request that has already broadcast CANCELLED, so the worker does not repeat it. */
    private volatile boolean cancelBroadcastSent;

    /**
     * Replaced for each download; its stopped flag is set from the main thread to stop progress
     * reporting.
     */
    volatile DownloadProgress listener;

    /**
    * An {@link HttpDownloads.ProgressListener} that broadcasts progress on the local broadcast manager.
     */
    private final class DownloadProgress implements HttpDownloads.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean stopped;

        DownloadProgress(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Examples: 100 MiB total gives 5 MiB chunks; 10 MiB gives 0.5 MiB, so the 2 MiB floor
         * applies. Before setTotalBytes the total is 0, which also gives 2 MiB.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        /**
         * No progress broadcast is sent once stopped. The returned flag tells HttpDownloads
         * whether a stop was requested.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!stopped) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private static final String ACTION_CANCEL = "com.mivorio.dev706653.app1030015.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev706653.app1030015.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev706653.app1030015.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "com.mivorio.dev706653.app1030015.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev706653.app1030015.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev706653.app1030015.FileDownloader.broadcast.PROGRESS";
    /**
     * The request's extras are copied onto every broadcast, so receivers see these keys too.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev706653.app1030015.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev706653.app1030015.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev706653.app1030015.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev706653.app1030015.extra.TIMESTAMP";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev706653.app1030015.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev706653.app1030015.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev706653.app1030015.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev706653.app1030015.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev706653.app1030015.extra.TOTAL_BYTES";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Broadcast an intent indicating that the specified file has downloaded.
     */
    private void sendCompleteBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_DOWNLOADED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            newIntent.putExtras(originalIntent.getExtras());
        }
        // Set after copying the request's extras, so these values replace any same-named ones from
        // the request.
        newIntent.putExtra(EXTRA_FROM_URI, fromUri);
        newIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Broadcast an intent indicating that the operation was cancelled.
     */
    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_CANCELLED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            newIntent.putExtras(originalIntent);
        }
        newIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Broadcast an intent indicating that an error has occurred.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            newIntent.putExtras(originalIntent);
        }
        newIntent.putExtra(EXTRA_FROM_URI, fromUri);
        newIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Broadcast an intent indicating that the specified file is downloading.
     */
    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_DOWNLOADING);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            newIntent.putExtras(originalIntent.getExtras());
        }
        newIntent.putExtra(EXTRA_FROM_URI, fromUri);
        newIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Broadcast an intent indicating the file download progress (in bytes).
     */
    final void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PROGRESS);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            newIntent.putExtras(originalIntent.getExtras());
        }
        newIntent.putExtra(EXTRA_FROM_URI, fromUri);
        newIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        newIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
    * Downloads an HTTP resource to the specified path on the file system, optionally overwriting
     * an existing file.
     */
    @SuppressWarnings("ConstantConditions")
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        // Validate both source URI and destination path.
        if (fromUri == null || toPath == null)
            return null;

        File destination = new File(toPath);

        // Determine if the destination path is a directory.
        if (destination.isDirectory()) {
            // Guess the filename.
            String filename = URLUtil.guessFileName(fromUri, null, null);

            // Only IOException is caught below, so this exception leaves onHandleIntent uncaught.
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            // Create the destination file.
            destination = new File(destination, filename);
        }

        // Return existing file if not overwriting.
        if (!overwrite && destination.exists()) {
            // No downloading or progress broadcast is sent here; onHandleIntent still reports this
            // file as complete.
            return destination;
        }

        // Create Wi-Fi lock.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps Wi-Fi from going idle while the transfer runs.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // The download goes on without the lock if it cannot be acquired.
                    e.printStackTrace();
                }
            }

            // Get destination as absolute path.
            String path = destination.getAbsolutePath();

            // Send download begun broadcast.
            sendDownloadingBroadcast(fromUri, path, originalIntent);

            // Establish connection and stream.
            listener = new DownloadProgress(fromUri, new Intent(originalIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloads.openConnection(fromUri, acceptHeader, null, 30000, 60000);

            if (connection != null) {
                // Connection opened, validate content type if applicable.
                if (unacceptableMimeTypes != null) {
                    if (HttpDownloads.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so the catch below reports it
                        // as an error broadcast with this message.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                }

                HttpDownloads.download(connection, destination, listener);
            }

            // The file was downloaded successfully.
            return destination;
        } catch (IOException e) {
            e.printStackTrace();
            // The caller then gets null and sends no complete broadcast.
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
        } finally {
            // The held check covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set before super.onDestroy so the worker thread sees the stop during or
        // after the transfer.
        cancelled = true;
        if (listener != null) {
            listener.stopped = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        uri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which any cancel request matches.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (uri == null || toPath == null) {
            // The URI in this broadcast may be null.
            sendErrorBroadcast(uri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(uri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked first, so a download stopped by a cancel reports cancelled even when a file was
        // returned. A cancel request has already reported it from onStartCommand.
        if (cancelled) {
            if (!cancelBroadcastSent) {
                sendCancelledBroadcast(uri, intent);
            }
        } else if (downloadedFile != null) {
            sendCompleteBroadcast(uri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
        // current download.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel request older than the current download does not apply to it.
                boolean cancelTimestampIsGreaterThanCurrentTimestamp = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                // Cancel when no URI is given, or when the URI matches the current download and the request is not older than it.
                if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(uri) && cancelTimestampIsGreaterThanCurrentTimestamp) {
                    // Stop the current download and the service.
                    cancelBroadcastSent = true;
                    cancelled = true;
                    if (listener != null) {
                        listener.stopped = true;
                    }

                    sendCancelledBroadcast(uri, intent);
                    // This leads to onDestroy, which sets the same stop flags again.
                    this.stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
