/*
 * Holds one playlist's metadata, items and playback position, and moves the current index through
 * a play order that is either sequential or a stored shuffle. Two builders create instances:
 * PlaylistExpander from fields the screen fills in, and Expander from four parallel arrays, which
 * another thread can cancel. Serializer writes every field as one JSON object and reads a file
 * back into a JSONObject. The Playlist(Serializer, Context) constructor then turns that object
 * into fields, so read must succeed before that constructor runs.
 */
package com.alvario.Pac;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, the order it is played in and its repeat mode. Its id is
 * the screen's infileUri, "folder/name": the folder is the asset folder of its asset tracks.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	public enum AdvanceReason
	{
		MANUAL,
		TRACK_ENDED
	}

	public String id;
	public String title;
	public String name;
	public String description;
	public String genre;
	public String artist;
	public String artwork;
	public String infileUri;
	public String assetFolder;
	public String callerClassName;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public long timestamp;
	public List<AudioItem> items;
	/**
	 * The play order while shuffling: indexes into items. Null until the playlist is shuffled.
	 */
	public List<Integer> shuffleOrder;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * The value -1 means no current track; setCurrentIndex keeps it either -1 or an index that was
	 * valid for items when it was set.
	 */
	private int currentIndex = -1;

	/**
	 * assetFolder is the part of id before the last slash: "music/list" gives "music" and "a/b/c"
	 * gives "a/b". An id with no slash, or one starting with a slash, leaves assetFolder null.
	 */
	private Playlist(String id, String title, List<AudioItem> items, long timestamp)
	{
		this.id = id;
		this.infileUri = id;
		if (id != null && id.indexOf('/') > 0)
			this.assetFolder = id.substring(0, id.lastIndexOf('/'));
		this.title = title;
		this.items = items;
		this.timestamp = timestamp;
	}

	/**
	 * A playlist as a Serializer read it.
	 */
	public Playlist(Serializer serializer, Context context) throws IOException
	{
		try
		{
			// Serializer.write drops keys whose value is null, because org.json removes a key on
			// put with null. optString with a null default therefore restores those fields as
			// null. The enums, timestamp and items use get* and must be present.
			JSONObject json = serializer.json;
			id = json.optString("id", null);
			title = json.optString("title", null);
			name = json.optString("name", null);
			description = json.optString("description", null);
			genre = json.optString("genre", null);
			artist = json.optString("artist", null);
			artwork = json.optString("artwork", null);
			infileUri = json.optString("infileUri", null);
			assetFolder = json.optString("assetFolder", null);
			callerClassName = json.optString("callerClassName", null);
			expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
			timestamp = json.getLong("timestamp");
			JSONArray array = json.getJSONArray("items");
			items = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem();
				item.uri = o.optString("uri", null);
				item.title = o.optString("title", null);
				item.description = o.optString("description", null);
				// An unknown type name makes valueOf throw IllegalArgumentException, which becomes
				// the IOException below, as a missing key does.
				item.type = AudioItem.Type.valueOf(o.getString("type"));
				item.remixInfo = o.optString("remixInfo", null);
				item.mixInfo = o.optString("mixInfo", null);
				item.altInfo = o.optString("altInfo", null);
				items.add(item);
			}
			array = json.optJSONArray("shuffleOrder");
			if (array != null)
			{
				shuffleOrder = new ArrayList<>(array.length());
				for (int i = 0; i < array.length(); i++)
					shuffleOrder.add(array.getInt(i));
			}
			// This is set last, once items exist, because setCurrentIndex checks the index against
			// items. A saved index that is out of range leaves the current index at -1.
			setCurrentIndex(json.getInt("currentIndex"));
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Not a saved playlist", e);
		}
	}

	/**
	 * Whether the screen's playlist is loaded, expanded and saved by its playlist manager: the
	 * app's setting com.alvario.Pac.SCREEN.PLAYLIST_EXPANDABLE, SCREEN being the screen's class.
	 */
	public static boolean isExpandable(Context context)
	{
		try
		{
			// Reads the manifest's application meta-data. For a screen class named Audio114841 the
			// key is com.alvario.Pac.Audio114841.PLAYLIST_EXPANDABLE, and a missing key reads as
			// false.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData != null
					&& info.metaData.getBoolean("com.alvario.Pac." + context.getClass().getSimpleName() + ".PLAYLIST_EXPANDABLE");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * The screen and AudioService share one playlist object; they compare and change it on the
	 * main thread only.
	 */
	public static void checkState()
	{
		// Comparing loopers tells the main thread apart, so a call from a worker thread fails at
		// once instead of racing on the shared object.
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlists are compared on the main thread only");
	}

	public int size()
	{
		// A null item list counts as empty, so the index checks below also work before items are
		// set.
		return (items == null) ? 0 : items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * Takes a valid index, or -1 for no current track; any other value is ignored.
	 */
	public void setCurrentIndex(int index)
	{
		if (index == -1 || isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 is never current, so when there is no current track no row matches.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public String getTrackUri(int index)
	{
		AudioItem item = getItem(index);
		return (item == null) ? null : item.uri;
	}

	/**
	 * A new random play order.
	 */
	public void shuffle()
	{
		// Collections.shuffle permutes the list 0..size-1, so each index appears exactly once.
		List<Integer> order = sequentialOrder();
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	private List<Integer> playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			// A missing order, or one built for a different number of items, is replaced by a new
			// shuffle. An order of the right size is reused, so shuffled play keeps its sequence
			// from call to call.
			if (shuffleOrder == null || shuffleOrder.size() != size())
				shuffle();
			return shuffleOrder;
		}
		// Sequential play rebuilds 0..size-1 on every call and leaves shuffleOrder untouched.
		return sequentialOrder();
	}

	private List<Integer> sequentialOrder()
	{
		List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++)
			order.add(i);
		return order;
	}

	/**
	 * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; past the last
	 * track ALL_TRACKS wraps to the first, and otherwise nothing moves. Returns whether there is a
	 * track to play.
	 */
	public boolean moveToNext(AdvanceReason reason)
	{
		if (size() == 0)
			return false;
		// Only the end of a track repeats it; a manual skip under ONE_TRACK moves on as in any
		// other mode.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		List<Integer> order = playOrder();
		// indexOf gives -1 when there is no current track, so the move lands on position 0, the
		// first track in play order. With order [2, 0, 1] and current index 0, position is 2 and
		// the new current index is 1.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size())
		{
			// Past the end, for example from current index 1 in order [2, 0, 1], ALL_TRACKS wraps
			// to 2. Other modes return false and keep the current index.
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first one ALL_TRACKS wraps to the last.
	 */
	public boolean moveToPrevious()
	{
		if (size() == 0)
			return false;
		List<Integer> order = playOrder();
		// With no valid current track, the first track in play order is taken. With order [2, 0,
		// 1] and current index 2, position is -1: under ALL_TRACKS that wraps to index 1, and
		// otherwise the method returns false with nothing changed.
		int position = isValidIndex(currentIndex) ? order.indexOf(currentIndex) - 1 : 0;
		if (position < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Whether both are the same playlist (the same id), whatever their tracks and state.
	 */
	public boolean isSameAs(Playlist other)
	{
		// A playlist with a null id matches nothing, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The screen's builder: it fills the fields and items, then builds.
	 */
	public static class PlaylistExpander
	{
		public enum Status
		{
			EXPANDING,
			CANCELLED,
			DONE
		}

		public String infileUri;
		public Status status;
		public List<AudioItem> items;
		public long timestamp;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String callerClassName;

		public PlaylistExpander(Context context)
		{
		}

		public Playlist build()
		{
			// The built playlist has no title, no current track and the timestamp the caller set;
			// every other Playlist field keeps its default.
			Playlist playlist = new Playlist(infileUri, null, items, timestamp);
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.callerClassName = callerClassName;
			return playlist;
		}
	}

	/**
	 * The playlist manager's builder: expand() turns the track arrays into items, and cancel()
	 * stops it from any thread.
	 */
	public static class Expander
	{
		public enum State
		{
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		/**
		 * The field is volatile so that isCancelled sees a cancel made on another thread; the
		 * state changes themselves happen under the Expander's lock.
		 */
		volatile State state = State.PENDING;
		private final String id;
		private final String title;
		public String description;
		public String genre;
		public String artist;
		public String artwork;
		private List<AudioItem> items;

		public Expander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Marks the run cancelled from any thread. A running expand notices before its next item
		 * and discards its list, and a pending one will not start.
		 */
		public synchronized void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * One item a file; the four arrays must be of one length, else there are no items. The
		 * types are AudioItem.Type names.
		 */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			synchronized (this)
			{
				// Only the first call made while PENDING does the work; a repeated call, or one on
				// a cancelled Expander, returns at once.
				if (state != State.PENDING)
					return this;
				state = State.RUNNING;
			}
			List<AudioItem> list = null;
			// A null array or a length mismatch leaves list null, so the run ends DONE with no
			// items and build returns null. Empty arrays give an empty list, and build then
			// returns a playlist with no tracks.
			if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length
					&& files.length == descriptions.length && files.length == types.length)
			{
				list = new ArrayList<>(files.length);
				// The loop checks for a cancel before every item, so a cancel takes effect within
				// one item.
				for (int i = 0; i < files.length && !isCancelled(); i++)
				{
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.uri = files[i];
					builder.title = titles[i];
					builder.description = descriptions[i];
					builder.type = AudioItem.Type.valueOf(types[i]);
					list.add(builder.build());
				}
			}
			synchronized (this)
			{
				// Items are published only if nothing cancelled the run in the meantime. A cancel
				// during the loop leaves items null and the state CANCELLED, so a partial list
				// never reaches build.
				if (state == State.RUNNING)
				{
					items = list;
					state = State.DONE;
				}
			}
			return this;
		}

		/**
		 * The expanded playlist, or null when the expansion was cancelled or gave no items.
		 */
		public Playlist build()
		{
			if (state != State.DONE || items == null)
				return null;
			// The timestamp is taken when build runs, not when the expansion ran.
			Playlist playlist = new Playlist(id, title, items, System.currentTimeMillis());
			playlist.description = description;
			playlist.genre = genre;
			playlist.artist = artist;
			playlist.artwork = artwork;
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist's saved form, a JSON file.
	 */
	public static class Serializer
	{
		public enum State
		{
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * The field is volatile so that a state change made on another thread is seen by the loop
		 * in read.
		 */
		volatile State state;
		/**
		 * Copied from the playlist for writing, or taken from the file's timestamp key after a
		 * successful read, so callers can compare ages without building a Playlist.
		 */
		long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public Serializer()
		{
		}

		public Serializer(Playlist playlist)
		{
			this.playlist = playlist;
			this.timestamp = playlist.timestamp;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Reads the app file fileName; a cancel stops the reading. Throws FileNotFoundException when
		 * there is no such file, and IOException when it holds no saved playlist.
		 */
		public void read(Context context, String fileName) throws IOException
		{
			state = State.READING;
			StringBuilder text = new StringBuilder();
			try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))
			{
				char[] buffer = new char[4096];
				int count;
				// The state is checked between chunks, so any change away from READING ends the
				// read. The method then returns without parsing, which leaves json unset.
				while (state == State.READING && (count = in.read(buffer)) > 0)
					text.append(buffer, 0, count);
			}
			catch (IOException e)
			{
				// FileNotFoundException from openFileInput is an IOException, so a missing file
				// also ends FAILED and reaches the caller unchanged.
				state = State.FAILED;
				throw e;
			}
			if (state != State.READING)
				return;
			try
			{
				json = new JSONObject(text.toString());
				// A file without a timestamp counts as holding no saved playlist.
				timestamp = json.getLong("timestamp");
				state = State.DONE;
			}
			catch (JSONException e)
			{
				state = State.FAILED;
				throw new IOException("Not a saved playlist: " + fileName, e);
			}
		}

		public void write(DataOutputStream out) throws IOException
		{
			try
			{
				// These keys mirror the ones the Playlist(Serializer, Context) constructor reads;
				// a field added to one must also be added to the other.
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("name", playlist.name);
				json.put("description", playlist.description);
				json.put("genre", playlist.genre);
				json.put("artist", playlist.artist);
				json.put("artwork", playlist.artwork);
				json.put("infileUri", playlist.infileUri);
				json.put("assetFolder", playlist.assetFolder);
				json.put("callerClassName", playlist.callerClassName);
				json.put("expandMode", playlist.expandMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("playerState", playlist.playerState.name());
				json.put("timestamp", playlist.timestamp);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (int i = 0; i < playlist.size(); i++)
				{
					AudioItem item = playlist.items.get(i);
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("type", item.type.name());
					o.put("remixInfo", item.remixInfo);
					o.put("mixInfo", item.mixInfo);
					o.put("altInfo", item.altInfo);
					items.put(o);
				}
				json.put("items", items);
				// The key is left out when the playlist was never shuffled, so reading the file
				// leaves shuffleOrder null.
				if (playlist.shuffleOrder != null)
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				// The text is written as UTF-8, which read also uses. The stream is not closed
				// here, so the caller still owns it.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}
}
