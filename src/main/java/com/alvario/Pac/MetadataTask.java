/*
 * Runs on an AsyncTask worker thread. It builds the statistics page URL from the stream URI's
 * scheme, host and port, downloads the page, and hands its text to ShoutcastStats.parse. Any
 * IOException or RuntimeException is returned as the result instead of being thrown.
 * TaskCallbacks.onPostExecute therefore receives either a ShoutcastStats or an exception on the
 * main thread, and must check which.
 */
package com.alvario.Pac;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from its server's 7.html page. The callback gets a
 * ShoutcastStats, or the exception that stopped the fetch.
 */
public class MetadataTask extends AsyncTask<String, Object, Object> implements CancelableTask
{
	private final TaskCallbacks callbacks;

	public MetadataTask(TaskCallbacks callbacks)
	{
		this.callbacks = callbacks;
	}

	@Override
	protected Object doInBackground(String... uris)
	{
		HttpURLConnection connection = null;
		try
		{
			Uri stream = Uri.parse(uris[0]);
			// Only the scheme, host and port are kept; the stream's path and query are dropped. A
			// port of -1 (none in the URI) makes URL use the scheme's default port.
			URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// Stream servers answer the statistics page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// The limit is ten seconds for connecting and ten for each read, so a silent server
			// ends the task with a SocketTimeoutException returned as the result.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + page);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream())
			{
				byte[] buffer = new byte[1024];
				int count;
				// Checking isCancelled between chunks stops a cancelled fetch early. AsyncTask
				// then calls onCancelled instead of onPostExecute, so the result of parsing the
				// partial text is never delivered.
				while (!isCancelled() && (count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
			}
			// ISO-8859-1 maps every byte to one char, so decoding never fails. A page that holds
			// no statistics fails in parse with a NumberFormatException, which the catch below
			// returns.
			return ShoutcastStats.parse(out.toString("ISO-8859-1"));
		}
		catch (IOException | RuntimeException e)
		{
			return e;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		callbacks.onPostExecute(result);
	}
}
