package com.mivorio.dev706653.app1030015;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default sound of a type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM): it adds the track (an asset under AUDIO_FOLDER, or a file fetched over HTTP) to the
 * media store, in that type's public folder on external storage, and sets it as the default. It
 * broadcasts RINGTONE_SET, or ERROR when the track can't be read or stored.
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
		String folderName = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
				: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
						: Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentResolver resolver = getContentResolver();
		Uri uri = null;
		try {
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
					: HttpDownloads.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
			try {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				values.put(MediaStore.Audio.Media.ARTIST, item.artist);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				// From Android 10 the media store places the file itself; before, it is given the path.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(folderName);
					dir.mkdirs();
					values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
				}
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					throw new IOException("The media store refused " + name);
				OutputStream out = resolver.openOutputStream(uri);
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
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		} catch (IOException e) {
			e.printStackTrace();
			if (uri != null)
				resolver.delete(uri, null, null);
		}
		Intent broadcast = new Intent("com.mivorio.dev706653.app1030015.SetRingtoneService." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
