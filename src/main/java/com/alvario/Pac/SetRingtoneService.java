/*
 * Handles each request on the IntentService worker thread. It opens the asset, describes it for
 * MediaStore with the flags of the chosen sound type, creates the media entry and copies the bytes
 * into it, then sets that entry as the system default for the type. The broadcast intent starts as
 * RINGTONE_SET and becomes ERROR only when an IOException or RuntimeException interrupts these
 * steps, so exactly one broadcast goes out per request.
 */
package com.alvario.Pac;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets an asset track (AUDIO_ITEM, in AUDIO_FOLDER) as the default sound of RINGTONE_TYPE: copies
 * it where the system keeps such sounds, adds it to the media store and makes it the default.
 * Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.alvario.Pac.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.alvario.Pac.SetRingtoneService.AUDIO_FOLDER");
		// Without this extra, the track becomes the phone ringtone.
		int type = intent.getIntExtra("com.alvario.Pac.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent("com.alvario.Pac.SetRingtoneService.RINGTONE_SET");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			// Only asset items are accepted; a missing item or one that is not an asset ends in
			// the ERROR broadcast.
			if (item == null || !item.isAsset())
				throw new IOException("Only a track of the app can be set as a sound");
			// TYPE_NOTIFICATION and TYPE_ALARM each pick their own public folder; every other type
			// value, TYPE_RINGTONE included, uses the ringtones folder.
			String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			String name = AudioItem.getFileName(item.uri);
			try (InputStream in = getAssets().open(item.getAssetPath(folder)))
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				String mimeType = URLConnection.guessContentTypeFromName(name);
				// guessContentTypeFromName goes by the file name's extension; when it knows none,
				// audio/mpeg is assumed.
				values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
				// Only the flag that matches the type is true, and IS_MUSIC false marks the entry
				// as not music.
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				ContentResolver resolver = getContentResolver();
				Uri uri;
				OutputStream out;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					// The media store places the file in the shared folder of that kind of sound.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					// insert can return null; out then stays null and the check below raises the
					// error.
					uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					out = (uri == null) ? null : resolver.openOutputStream(uri);
				}
				else
				{
					// Below Q the file is written straight to its public path, and the media entry
					// points at it through DATA. mkdirs creates the folder when it is missing.
					File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
					file.getParentFile().mkdirs();
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					out = new FileOutputStream(file);
					// On this branch the entry is created before the copy, and a null uri is
					// detected only after the copy below.
					uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				}
				if (out == null)
					throw new IOException("The media store did not take " + name);
				// try-with-resources closes the output on both branches, even when a read or write
				// fails.
				try (OutputStream sound = out)
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) > 0)
						sound.write(buffer, 0, count);
				}
				if (uri == null)
					throw new IOException("The media store did not take " + name);
				// A RuntimeException thrown here is caught like any other and becomes the ERROR
				// broadcast.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			}
		}
		catch (IOException | RuntimeException e)
		{
			result.setAction("com.alvario.Pac.SetRingtoneService.ERROR");
			// String.valueOf turns a null message into the text "null", so the extra is always
			// present.
			result.putExtra("com.alvario.Pac.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		sendBroadcast(result);
	}
}
