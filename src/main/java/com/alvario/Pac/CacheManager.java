/*
 * The contract for the per-URI cache store that AudioCacheMap implements: getters answer for any
 * URI, setters record the file path, downloaded flag, progress and state, and one StatusListener
 * is told of state changes.
 */
package com.alvario.Pac;

import com.alvario.Pac.CacheItem.CacheState;

/**
 * The audio cache: for each track URI, its downloaded file and state.
 */
public interface CacheManager
{
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheState state);
	}

	String getCacheDirectory();

	CacheItem getItem(String uri);

	boolean containsItem(String uri);

	/**
	 * Whether the track is marked downloaded.
	 */
	boolean hasFile(String uri);

	void setDownloaded(String uri, boolean downloaded);

	void setProgress(String uri, int progress);

	CacheState getStatus(String uri);

	void setStatus(String uri, CacheState state);

	void setProgressStatus(String uri, int progress, CacheState state);

	void setFilePath(String uri, String path);

	String getFilePath(String uri);

	String getFileName(String uri);

	/**
	 * A path in the cache directory for the track's file.
	 */
	String makeTempPath(String uri);

	void setListener(StatusListener listener);
}
