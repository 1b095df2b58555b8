/*
 * Runs on the IntentService worker thread: it reads the file named by the FILENAME extra with
 * AudioCacheMap.read and reports the outcome by broadcast.
 */
package com.alvario.Pac;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the audio cache from the app file FILENAME (no file is an empty cache), and broadcasts
 * LOADED with it in AUDIO_CACHE, or ERROR, with the file's name.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.alvario.Pac.extra.FILENAME");
		// Starts as ERROR; the action is switched to LOADED only when a map was obtained, so a
		// missing FILENAME ends in ERROR.
		Intent broadcast = new Intent("com.alvario.Pac.AudioCacheLoader.broadcast.ERROR");
		if (fileName != null)
		{
			AudioCacheMap map = null;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName))))
			{
				map = AudioCacheMap.read(in);
			}
			catch (FileNotFoundException e)
			{
				map = new AudioCacheMap();
			}
			catch (IOException e)
			{
				// Any other read failure leaves map null, so the ERROR action stays.
				e.printStackTrace();
			}
			if (map != null)
			{
				broadcast.setAction("com.alvario.Pac.AudioCacheLoader.broadcast.LOADED");
				broadcast.putExtra("com.alvario.Pac.extra.AUDIO_CACHE", map);
			}
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME is echoed, even when null, so receivers can tell which cache file the result is
		// for.
		broadcast.putExtra("com.alvario.Pac.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
