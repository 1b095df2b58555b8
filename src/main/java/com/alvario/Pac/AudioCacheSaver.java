/*
 * Runs on the IntentService worker thread: it writes the AudioCacheMap from the intent into a
 * private app file with the map's write method and broadcasts the outcome. The result stays ERROR
 * unless both extras are present and the write finishes.
 */
package com.alvario.Pac;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saves the audio cache (extra AUDIO_CACHE) to the app file FILENAME, and broadcasts SAVED or
 * ERROR with the file's name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.alvario.Pac.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.alvario.Pac.extra.AUDIO_CACHE");
		String result = "com.alvario.Pac.AudioCacheSaver.broadcast.ERROR";
		if (fileName != null && map != null)
		{
			// MODE_PRIVATE replaces any existing file, so an interrupted write can leave a partial
			// cache that the loader then reports as ERROR.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE))))
			{
				map.write(out);
				result = "com.alvario.Pac.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.alvario.Pac.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
