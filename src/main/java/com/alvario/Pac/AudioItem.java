/*
 * Holds a track's URI, texts and source Type, and passes between components as a Parcelable;
 * Builder fills only the four core fields. equals compares every field while hashCode uses only
 * the URI, which stays consistent because equal items share a URI. getFileName gives the name used
 * for display and for cache file names.
 */
package com.alvario.Pac;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's asset folder, an audio file's URL or a live
 * stream's URL.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		ASSET,
		FILE_URL,
		LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public Type type;
	public String remixInfo;
	public String mixInfo;
	public String altInfo;

	public static AudioItem empty()
	{
		return new AudioItem();
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * An asset track's path among the app's assets: in the folder, when there is one.
	 */
	public String getAssetPath(String folder)
	{
		// Folder "music" with uri "a.mp3" gives "music/a.mp3"; a null or empty folder returns the
		// uri unchanged.
		return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
	}

	/**
	 * Only a URL can be shared: an asset's name means nothing outside the app.
	 */
	public boolean isUrlShareable()
	{
		// It must also contain "://", so a non-asset item holding a bare name is not offered.
		return type != Type.ASSET && uri != null && uri.contains("://");
	}

	/**
	 * Only an audio file's URL can be downloaded into the cache.
	 */
	public boolean isCacheable()
	{
		return type == Type.FILE_URL;
	}

	/**
	 * The last part of a path or URL: "a/b/c.mp3" gives "c.mp3".
	 */
	public static String getFileName(String uri)
	{
		if (uri == null)
			return "";
		String path = uri;
		int end = path.indexOf('?');
		if (end >= 0)
			path = path.substring(0, end);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return ObjectUtil.areEqual(a, b);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtil.areEqual(uri, other.uri) && ObjectUtil.areEqual(title, other.title)
				&& ObjectUtil.areEqual(description, other.description) && type == other.type
				&& ObjectUtil.areEqual(remixInfo, other.remixInfo) && ObjectUtil.areEqual(mixInfo, other.mixInfo)
				&& ObjectUtil.areEqual(altInfo, other.altInfo);
	}

	@Override
	public int hashCode()
	{
		// Only uri is hashed, and a null uri hashes to 0.
		return (uri == null) ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// Type travels by name and may be null; createFromParcel reads the fields back in this
		// same order.
		dest.writeString(type == null ? null : type.name());
		dest.writeString(remixInfo);
		dest.writeString(mixInfo);
		dest.writeString(altInfo);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			String type = in.readString();
			// Type.valueOf throws IllegalArgumentException for a name that Type does not have.
			item.type = (type == null) ? null : Type.valueOf(type);
			item.remixInfo = in.readString();
			item.mixInfo = in.readString();
			item.altInfo = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public static class Builder
	{
		public String uri;
		public String title;
		public String description;
		public Type type;

		public AudioItem build()
		{
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}
}
