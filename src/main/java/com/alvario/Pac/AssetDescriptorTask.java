/*
 * Runs MediaMetadataRetriever over one asset descriptor in doInBackground, then hands the result
 * to TaskCallbacks on the main thread in onPostExecute. The result is either a four-entry String
 * array or the caught exception, so a callback must check its type.
 */
package com.alvario.Pac;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads an asset track's metadata off the main thread. The callback gets the title, artist, album
 * and year (each may be null), or the exception that stopped the reading.
 */
public class AssetDescriptorTask extends AsyncTask<AssetFileDescriptor, Object, Object> implements CancelableTask
{
	private final TaskCallbacks callbacks;

	public AssetDescriptorTask(TaskCallbacks callbacks)
	{
		this.callbacks = callbacks;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... descriptors)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first descriptor is read; try-with-resources closes it whether or not the
		// reading succeeds.
		try (AssetFileDescriptor afd = descriptors[0])
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readMetadata(retriever);
		}
		catch (IOException | RuntimeException e)
		{
			// Failures are returned rather than thrown, so they reach the callback instead of
			// ending the task.
			return e;
		}
		finally
		{
			// The retriever is released on every path; release swallows its own failures, so a
			// failed release cannot replace the value returned above.
			release(retriever);
		}
	}

	static String[] readMetadata(MediaMetadataRetriever retriever)
	{
		return new String[] {retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException | RuntimeException e)
		{
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		callbacks.onPostExecute(result);
	}
}
