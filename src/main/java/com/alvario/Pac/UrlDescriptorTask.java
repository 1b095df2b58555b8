/*
 * Reads metadata with MediaMetadataRetriever on an AsyncTask worker, and shares readMetadata and
 * release with AssetDescriptorTask.
 */
package com.alvario.Pac;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the metadata of a track at a URL off the main thread, as AssetDescriptorTask does for an
 * asset.
 */
public class UrlDescriptorTask extends AsyncTask<String, Object, Object> implements CancelableTask
{
	private final TaskCallbacks callbacks;

	public UrlDescriptorTask(TaskCallbacks callbacks)
	{
		this.callbacks = callbacks;
	}

	@Override
	protected Object doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The header map is empty; the overload that takes headers is the one meant for
			// network URLs. A failure is returned as the result, and release in finally runs in
			// both cases.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return AssetDescriptorTask.readMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			return e;
		}
		finally
		{
			AssetDescriptorTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		callbacks.onPostExecute(result);
	}
}
