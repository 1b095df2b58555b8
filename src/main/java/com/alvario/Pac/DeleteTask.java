/*
 * Deletes one path with File.delete on a background thread and passes the Boolean result to
 * DeleteCallback on the main thread.
 */
package com.alvario.Pac;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and says whether it is gone.
 */
public class DeleteTask extends AsyncTask<String, Object, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteFinished(boolean deleted);
	}

	private final DeleteCallback callback;

	public DeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; false also covers a file that was already absent, and
		// delete fails on a non-empty directory.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleteFinished(deleted);
	}
}
