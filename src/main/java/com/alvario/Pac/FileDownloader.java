/*
 * Cancel marks from onStartCommand and the worker thread's download loop share the concurrent
 * cancelled set. Each download writes to a .part file beside the target and renames it to the
 * target only when complete. Every outcome goes out on one result intent that carries FROM_URI,
 * TO_PATH and AUTOPLAY. An existing target is reported DOWNLOADED without any request unless
 * OVERWRITE is set.
 */
package com.alvario.Pac;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR with FROM_URI, TO_PATH and AUTOPLAY. The action CANCEL with
 * FROM_URI stops that download.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.alvario.Pac.FileDownloader.action.CANCEL";

	/**
	 * Concurrent because onStartCommand adds marks on the main thread while onHandleIntent reads
	 * and removes them on the worker thread.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * A cancel is marked here, on the main thread, so that the running download sees it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra("com.alvario.Pac.extra.FROM_URI") != null)
			cancelled.add(intent.getStringExtra("com.alvario.Pac.extra.FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra("com.alvario.Pac.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// The download it was for has ended, or never ran.
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra("com.alvario.Pac.extra.TO_PATH");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.alvario.Pac.extra.FROM_URI", fromUri);
		result.putExtra("com.alvario.Pac.extra.TO_PATH", toPath);
		result.putExtra("com.alvario.Pac.extra.AUTOPLAY", intent.getBooleanExtra("com.alvario.Pac.extra.AUTOPLAY", false));
		File target = new File(toPath);
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try
		{
			if (!target.exists() || intent.getBooleanExtra("com.alvario.Pac.extra.OVERWRITE", false))
			{
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				String accept = intent.getStringExtra("com.alvario.Pac.extra.ACCEPT_HEADER");
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				// A 15 s limit for connecting and for each read, so a stalled server ends in ERROR
				// instead of blocking the queue.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// Only 200 counts; any other status, such as 206 or a redirect the connection did
				// not follow, is an error.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + ": " + fromUri);
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.alvario.Pac.extra.UNACCEPTABLE_MIME_TYPES");
				// A Content-Type of "Audio/MPEG; charset=x" is compared as "audio/mpeg", so the
				// list must hold lowercase types without parameters.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
					throw new IOException("Unacceptable type " + type + ": " + fromUri);
				// DOWNLOADING goes out only after the response passes the checks, on a copy, so
				// the result intent keeps no action.
				sendBroadcast(new Intent(result).setAction("com.alvario.Pac.FileDownloader.broadcast.DOWNLOADING"));
				File parent = target.getParentFile();
				if (parent != null)
					parent.mkdirs();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) > 0)
					{
						// Checked once per 8 KB buffer, so a cancel takes effect within one read.
						if (cancelled.contains(fromUri))
							break;
						out.write(buffer, 0, count);
					}
				}
				// remove both tests and clears the mark; a cancel that arrives after the last read
				// still discards the finished .part file.
				if (cancelled.remove(fromUri))
				{
					part.delete();
					sendBroadcast(result.setAction("com.alvario.Pac.FileDownloader.broadcast.CANCELLED"));
					return;
				}
				// The rename makes the complete file appear in one step; a failure goes to the
				// ERROR path, which deletes the part file.
				if (!part.renameTo(target))
					throw new IOException("Cannot write " + toPath);
			}
			sendBroadcast(result.setAction("com.alvario.Pac.FileDownloader.broadcast.DOWNLOADED"));
		}
		catch (IOException | RuntimeException e)
		{
			// part.delete also runs when nothing was written; ERROR_MESSAGE is "null" when the
			// exception has no message.
			part.delete();
			result.putExtra("com.alvario.Pac.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
			sendBroadcast(result.setAction("com.alvario.Pac.FileDownloader.broadcast.ERROR"));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
