package com.mivorio.dev706653.app1030015;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under the FILENAME extra to that file in the
 * app's files folder, and broadcasts SAVED, CANCELLED (the service was destroyed meanwhile) or
 * ERROR with the same FILENAME. AudioCacheService starts it in the foreground, and the notification
 * channel is the one AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
	private LocalBroadcastManager broadcaster;

	private volatile Cancelable activeTask;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
			Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.audio_notification_saving)).setContentText("")
					.setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false).build();
			startForeground(R.id.audio_cache_save_notification, notification);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Cancelable task = activeTask;
		if (task != null)
			task.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			Cancelable task = new CancelToken();
			activeTask = task;
			try {
				map.save(this, filename, task);
				result = task.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
			activeTask = null;
		}
		Intent broadcast = new Intent("com.mivorio.dev706653.app1030015.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev706653.app1030015.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			stopForeground(true);
	}
}
