/*
 * Owns at most one MediaPlayer and a PlaybackState that changes only through setState, which
 * mirrors it into the playlist and broadcasts STATE_CHANGED. Commands come as start intents
 * through onStartCommand and as bound calls. Play, previous and next lead to playCurrent, which
 * releases the old player, builds a new one and prepares it asynchronously. The player's callbacks
 * then start playback (onPrepared), advance through the playlist (onCompletion), or stop with an
 * ERROR broadcast (onError). No play action does anything until setPlaylist has supplied a
 * playlist.
 */
package com.alvario.Pac;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the playlist's asset folder, other tracks
 * from their URLs. Clients bind to it and send it the actions below; it tells them what it does
 * with broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PLAY = "com.alvario.Pac.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.alvario.Pac.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.alvario.Pac.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.alvario.Pac.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.alvario.Pac.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.alvario.Pac.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.alvario.Pac.extra.PLAYER_TYPE";

	/**
	 * Where the next prepared track starts, in milliseconds, while an update is pending.
	 */
	public int startPosition;
	/**
	 * Set through setUpdatePending; onPrepared consumes it once, seeking to startPosition before
	 * starting.
	 */
	private boolean updatePending;
	/**
	 * Taken from each start intent that carries it, and echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * The item the player was built for; it is kept after stop, but getCurrentItem hides it while
	 * stopped.
	 */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// A start intent without the extra keeps the last type; PLAY without an index passes
			// -1, so play picks the current track.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action))
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			else if (ACTION_PAUSE.equals(action))
				pause();
			else if (ACTION_STOP.equals(action))
				stop();
			else if (ACTION_PREVIOUS.equals(action))
			{
				// Previous and next play only when the playlist reports that it moved.
				if (playlist != null && playlist.moveToPrevious())
					playCurrent();
			}
			else if (ACTION_NEXT.equals(action))
			{
				if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
					playCurrent();
			}
		}
		// With START_NOT_STICKY the system does not restart a killed service with a null intent,
		// though the check above still tolerates one.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setUpdatePending(boolean updatePending)
	{
		this.updatePending = updatePending;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isActive()
	{
		return state != PlaybackState.Stopped;
	}

	/**
	 * Whether the track in play comes over the network.
	 */
	public boolean isStreaming()
	{
		// Any non-asset track counts, so a FILE_URL track is reported as streaming too.
		return isActive() && currentItem != null && !currentItem.isAsset();
	}

	/**
	 * The track in play, or null when stopped.
	 */
	public AudioItem getCurrentItem()
	{
		return isActive() ? currentItem : null;
	}

	public String getNowPlayingText()
	{
		AudioItem item = getCurrentItem();
		if (item == null)
			return "";
		// Falls back to the URI's file name when the title is null or empty.
		return (item.title != null && item.title.length() > 0) ? item.title : AudioItem.getFileName(item.uri);
	}

	private boolean isPrepared()
	{
		// Preparing is excluded: position and duration are asked of the player only once it is
		// prepared, and are -1 otherwise.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	public int getCurrentPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if (isPrepared())
		{
			player.seekTo(position);
			// Broadcast only when a seek was made, carrying the position as asked.
			send(new Intent("com.alvario.Pac.broadcast.POSITION_CHANGED").putExtra("com.alvario.Pac.extra.SEEK_POSITION", position));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		// Without a playlist the mode is dropped, and getRepeatMode reports OFF.
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist == null) ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	/**
	 * Plays the track at index, or the playlist's current track (else the first) for an invalid
	 * index; the paused track resumes.
	 */
	private void play(int index)
	{
		// With no playlist, or an empty one, nothing changes.
		if (playlist == null || playlist.size() == 0)
			return;
		// Index -1 with current index 3 plays track 3; with no valid current index, track 0 plays.
		if (!playlist.isValidIndex(index))
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		// Resumes only when paused on that index and the playlist still holds the same item there,
		// so a replaced playlist starts afresh instead of resuming an old track.
		if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index)))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		playCurrent();
	}

	private void playCurrent()
	{
		AudioItem item = playlist.getCurrentItem();
		if (item == null)
			return;
		// The previous player is released before the new one is built, so at most one exists.
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.assetFolder));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer has its own hold on the descriptor once setDataSource returns, so it
				// can be closed here.
				afd.close();
			}
			else
				player.setDataSource(item.uri);
			// Listeners learn of the new track before prepareAsync; playback begins later, in
			// onPrepared.
			setState(PlaybackState.Preparing);
			send(new Intent("com.alvario.Pac.broadcast.TRACK_CHANGED"));
			send(new Intent("com.alvario.Pac.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.alvario.Pac.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// A failed source stops playback and broadcasts the message, or the URI when the
			// exception has none.
			fail(e.getMessage() != null ? e.getMessage() : item.uri);
		}
	}

	private void pause()
	{
		// Only a playing track pauses; in Preparing the call is ignored.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		release();
		// Stopped is broadcast even when already stopped.
		setState(PlaybackState.Stopped);
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void fail(String message)
	{
		stop();
		send(new Intent("com.alvario.Pac.broadcast.ERROR").putExtra("com.alvario.Pac.extra.ERROR_MESSAGE", message));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The start position applies only to the first track prepared after an update is flagged;
		// later tracks start from the beginning.
		if (updatePending)
		{
			mp.seekTo(startPosition);
			updatePending = false;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the playlist's repeat and shuffle modes choose the next track, if any.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// When moveToNext reports no next track, or there is no playlist, the player is released
		// and the state goes to Stopped.
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED))
			playCurrent();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail("Cannot play " + (currentItem != null ? currentItem.uri : "") + " (" + what + ", " + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		// The playlist keeps a copy of the state for whoever holds it.
		if (playlist != null)
			playlist.playerState = newState;
		send(new Intent("com.alvario.Pac.broadcast.STATE_CHANGED").putExtra("com.alvario.Pac.extra.STATE", newState.name())
				.putExtra("com.alvario.Pac.extra.PLAYER_TYPE", playerType));
	}

	private void send(Intent intent)
	{
		// Every broadcast carries CATEGORY_DEFAULT, so receivers must accept that category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
