/*
 * A plain mutable record that AudioCacheMap stores per URI and writes field by field into the
 * cache file.
 */
package com.alvario.Pac;

/**
 * One track in the audio cache.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR
	}

	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	/**
	 * How far the track was played, in milliseconds.
	 */
	public int progress;
	/**
	 * Empty rather than null, because AudioCacheMap.write passes it straight to writeUTF.
	 */
	public String filePath = "";

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
