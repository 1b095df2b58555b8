/*
 * Keeps one CacheItem per URI in insertion order. itemFor creates an item on the first write,
 * while reads answer unknown URIs with a fresh empty item, so lookups never add entries. Access is
 * synchronized on the map, but setStatus calls its listener outside the lock. The same binary
 * layout, written by write and read back by read, serves both the saved cache file and the
 * Parcelable form.
 */
package com.alvario.Pac;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvario.Pac.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from track URI to CacheItem; its files are in the app's folder of the
 * shared Music directory. A status set for an unknown URI adds it.
 */
public class AudioCacheMap implements CacheManager, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * The one listener told of every setStatus; null means no one is told.
	 */
	private StatusListener listener;

	@Override
	public String getCacheDirectory()
	{
		// The path is built on every call; nothing here creates the directory.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "com.alvario.Pac").getPath();
	}

	@Override
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// An unknown URI gets a new empty item that is not stored, so changing it does not change
		// the cache.
		return (item == null) ? CacheItem.empty() : item;
	}

	@Override
	public synchronized boolean containsItem(String uri)
	{
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean hasFile(String uri)
	{
		CacheItem item = items.get(uri);
		// Only a stored item marked downloaded counts; the file itself is not checked.
		return item != null && item.downloaded;
	}

	/**
	 * Callers must hold the lock. Every caller is synchronized, or works on a map not yet shared,
	 * as read does.
	 */
	private CacheItem itemFor(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized void setDownloaded(String uri, boolean downloaded)
	{
		itemFor(uri).downloaded = downloaded;
	}

	@Override
	public synchronized void setProgress(String uri, int progress)
	{
		itemFor(uri).progress = progress;
	}

	@Override
	public synchronized CacheState getStatus(String uri)
	{
		return getItem(uri).state;
	}

	@Override
	public void setStatus(String uri, CacheState state)
	{
		// The lock covers only the store; the listener runs outside it, so other threads are not
		// held up while it works.
		synchronized (this)
		{
			itemFor(uri).state = state;
		}
		if (listener != null)
			listener.onStatusChanged(uri, state);
	}

	@Override
	public void setProgressStatus(String uri, int progress, CacheState state)
	{
		// The two updates take the lock separately, so another thread can see the new progress
		// before the new state.
		setProgress(uri, progress);
		setStatus(uri, state);
	}

	@Override
	public synchronized void setFilePath(String uri, String path)
	{
		itemFor(uri).filePath = path;
	}

	@Override
	public synchronized String getFilePath(String uri)
	{
		return getItem(uri).filePath;
	}

	@Override
	public String getFileName(String uri)
	{
		return AudioItem.getFileName(getFilePath(uri));
	}

	/**
	 * The track's file name in the cache directory, prefixed by its URI's hash so that two URIs
	 * with one file name do not share a file.
	 */
	@Override
	public String makeTempPath(String uri)
	{
		return getCacheDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + AudioItem.getFileName(uri);
	}

	@Override
	public void setListener(StatusListener listener)
	{
		this.listener = listener;
	}

	public synchronized void write(DataOutputStream out) throws IOException
	{
		// Layout: the item count, then for each item its URI, file path, downloaded flag, state
		// name and progress. read must follow this order exactly, and writeUTF throws for a string
		// longer than 65535 encoded bytes.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeBoolean(item.downloaded);
			// The state is stored by name, so reordering CacheState keeps old files readable, but
			// renaming a constant does not.
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	public static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			// itemFor merges duplicate URIs into one entry, and the later record's values win.
			CacheItem item = map.itemFor(in.readUTF());
			item.filePath = in.readUTF();
			item.downloaded = in.readBoolean();
			try
			{
				item.state = CacheState.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException e)
			{
				// An unknown state name is reported as an IOException like any other bad input,
				// which AudioCacheLoader turns into ERROR.
				throw new IOException("Not an audio cache", e);
			}
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The parcel carries the map in its file form.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			write(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			// writeToParcel cannot throw a checked exception, so a declared IOException such as an
			// over-long string from writeUTF is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		// Sent as one byte array, which createFromParcel reads back with createByteArray.
		dest.writeByteArray(bytes.toByteArray());
	}

	/**
	 * The listener is not carried, so a map rebuilt from a parcel has none.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			try
			{
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
