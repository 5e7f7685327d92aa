package com.mivorio.dev706653.app1030015;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default sound of a type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM): it copies the track (an asset under AUDIO_FOLDER, or a file fetched over HTTP) to
 * that type's public folder on external storage, adds it to the media store and sets it as the
 * default. It broadcasts RINGTONE_SET, or ERROR when the track can't be read or stored.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev706653.app1030015.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev706653.app1030015.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.mivorio.dev706653.app1030015.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		File file = null;
		try {
			File dir = Environment.getExternalStoragePublicDirectory((type == RingtoneManager.TYPE_ALARM)
					? Environment.DIRECTORY_ALARMS
					: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
							: Environment.DIRECTORY_RINGTONES);
			dir.mkdirs();
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
					: HttpDownloads.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
			try {
				// named only once the track could be opened, so a failure before never deletes a file
				file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1)
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.Media.ARTIST, item.artist);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException("The media store refused " + file);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		} catch (IOException e) {
			e.printStackTrace();
			if (file != null)
				file.delete();
		}
		Intent broadcast = new Intent("com.mivorio.dev706653.app1030015.SetRingtoneService." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
