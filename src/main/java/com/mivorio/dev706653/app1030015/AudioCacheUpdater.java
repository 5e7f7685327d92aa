/*
 * Records a downloaded audio file in the saved cache map and reports the result to local receivers
 * as SAVED, ERROR or CANCELLED, each carrying the request's extras. onStartCommand runs on the
 * main thread for every start. It counts the request, on Android O and later puts the service in
 * the foreground on the channel that onCreate registers, and on CANCEL cancels the token of the
 * load or save in progress. onHandleIntent then handles the queued intents one at a time on the
 * worker thread: it loads the map, marks the key, saves it, and leaves the foreground once the
 * counter reaches zero.
 */
package com.mivorio.dev706653.app1030015;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheUpdater extends IntentService {

    /**
     * Every startForeground call uses this one id, so each new start replaces the saving
     * notification rather than adding another.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * onCreate registers this channel on O and later before onStartCommand builds any notification
     * on it.
     */
    private static String channelId = "audio_cache";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set where startForeground is called and checked before each stopForeground, so the
     * foreground is left at most once per entry.
     */
    private boolean isForeground;
    /** Requests started and not yet handled; the foreground is left only when none is waiting. */
    private final AtomicInteger queuedRequests = new AtomicInteger();

    /**
     * Token of the load or save now running on the worker thread; onStartCommand and onDestroy
     * cancel through it, and it is null between steps.
     */
    private Cancelable activeTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so receivers can tell which request failed.
     */
    private void sendErrorBroadcast(Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev706653.app1030015.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev706653.app1030015.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here because onCreate runs before any intent reaches onStartCommand or
        // onHandleIntent, and both broadcast helpers depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance together with secret lockscreen visibility and no badge, lights or
            // vibration keeps the saving notification quiet.
            NotificationChannel channel = new NotificationChannel(channelId, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a load or save still running when the service ends, for instance after the
        // stopSelf that a CANCEL triggers.
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // every exit from this block still leaves the foreground state below
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev706653.app1030015.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String sourceFilename = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.AUDIO_CACHE_FILENAME");
                // All three extras are required; a missing or empty one sends ERROR and leaves the
                // saved cache file untouched.
                if (sourceFilename == null || sourceFilename.length() == 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }
                String key = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.KEY");
                if (key == null || key.length() == 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }
                String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.PATH");
                if (filename == null || filename.length() == 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }
                AudioCacheMap map = new AudioCacheMap();

                // Kept in a field so a CANCEL arriving through onStartCommand on the main thread
                // can cancel the work running here on the worker thread.
                // onDestroy may clear the field meanwhile, so its cancel is read through the local.
                Cancelable loadTask = activeTask = new CancelToken();
                try {
                    // A missing file goes on with an empty map, while any other IOException sends
                    // ERROR and skips the save.
                    map.load(this, sourceFilename, loadTask);
                    if (loadTask.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        activeTask = null;
                        break handling;
                    }
                    activeTask = null;
                } catch (FileNotFoundException e) {
                    // no saved cache yet, start from an empty map
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    activeTask = null;
                    break handling;
                }

                // Sets the path, the cached flag and DOWNLOADED status for the key on the loaded
                // map, changing only that entry.
                map.setFilename(key, filename);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                try {
                    if (sourceFilename.length() > 0) {
                        Cancelable saveTask = activeTask = new CancelToken();
                        // Writes back to the same file the map was loaded from, under a fresh
                        // token so a CANCEL can reach the save as well.
                        map.save(this, sourceFilename, saveTask);
                        if (saveTask.isCancelled()) {
                            sendCancelledBroadcast(intent);
                            break handling;
                        }
                        activeTask = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    break handling;
                }
                // Sent only after both the load and the save finished without being cancelled.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev706653.app1030015.AudioCacheUpdater.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } else if ("com.mivorio.dev706653.app1030015.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        // Leaves foreground after the last queued intent, including failures and cancels.
        if (queuedRequests.decrementAndGet() == 0 && isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Counted before anything else, for CANCEL and null intents too, because onHandleIntent
        // decrements once for each intent it receives, so the count reaches zero only after the
        // last one.
        queuedRequests.incrementAndGet();
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // CANCEL acts here because the worker thread is busy with the current request; the
            // CANCEL intent is still queued, and onHandleIntent only counts it down.
            if (action != null && action.equals("com.mivorio.dev706653.app1030015.AudioCacheUpdater.action.CANCEL")) {
                if (activeTask != null)
                    activeTask.cancel();
                stopForeground(true);
                isForeground = false;
                // onDestroy then cancels any token still set.
                stopSelf();
            }
        }
        // The superclass queues the intent, null included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
