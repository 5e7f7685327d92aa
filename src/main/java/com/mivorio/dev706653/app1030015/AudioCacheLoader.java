package com.mivorio.dev706653.app1030015;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by the FILENAME extra from the app's files folder into a new map,
 * registers it with AudioCacheService under that name, and broadcasts LOADED; or FILE_NOT_FOUND,
 * ERROR, or CANCELLED (the service was destroyed meanwhile). Every broadcast carries FILENAME and
 * MERGE_AND_DELETE back: with MERGE_AND_DELETE, AudioCacheService merges the loaded map and
 * deletes the file.
 */
public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcaster;

	private volatile Cancelable activeTask;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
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
		boolean merge = intent.getBooleanExtra("com.mivorio.dev706653.app1030015.extra.MERGE_AND_DELETE", false);
		AudioCacheMap map = new AudioCacheMap();
		Cancelable task = new CancelToken();
		activeTask = task;
		String result = "ERROR";
		try {
			map.load(this, filename, task);
			if (task.isCancelled())
				result = "CANCELLED";
			else {
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
		}
		activeTask = null;
		Intent broadcast = new Intent("com.mivorio.dev706653.app1030015.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev706653.app1030015.extra.FILENAME", filename);
		broadcast.putExtra("com.mivorio.dev706653.app1030015.extra.MERGE_AND_DELETE", merge);
		broadcaster.sendBroadcast(broadcast);
	}
}
