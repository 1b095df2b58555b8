package com.alvario.Pac;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves Playlists in the background and broadcasts the results.
 */
public class Audio114841_PlaylistManager extends IntentService
{

    // Constants
    private static final String HIDDEN_PREFS_FILE =
            "com.alvario.Pac.Audio114841.PlaylistManager";

    // Constants defining the available actions (com.alvario ...)
    private static final String ACTION_EXPAND =
            "com.alvario.Pac.Audio114841.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
            "com.alvario.Pac.Audio114841.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL =
            "com.alvario.Pac.Audio114841.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE =
            "com.alvario.Pac.Audio114841.PlaylistManager.action.SAVE";

    // Constants for the broadcasts (com.alvario ...) that are sent from this Service
    private static final String BROADCAST_ERROR =
            "com.alvario.Pac.Audio114841.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.alvario.Pac.Audio114841.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.alvario.Pac.Audio114841.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.alvario.Pac.Audio114841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.alvario.Pac.Audio114841.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Constants representing the available extras for the supported actions (com.alvario ...)
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.alvario.Pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.alvario.Pac.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.alvario.Pac.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.alvario.Pac.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.alvario.Pac.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.alvario.Pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.alvario.Pac.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
            "com.alvario.Pac.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID=
            "com.alvario.Pac.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Static members (member variables of the PlaylistManager.class)
    private static Playlist currentPlaylist;

    // Data members
    private volatile boolean cancelled;
    private volatile Playlist.Expander expander;
    private volatile Playlist.Serializer serializer;
    /**
     * volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    // Constructors and related methods
    @SuppressWarnings("unused")
    public Audio114841_PlaylistManager()
    {

        // The name is used for the worker thread of this IntentService
        super("Audio114841_PlaylistManager");
    }

    // Static methods
    @SuppressWarnings("unused")
    static void setCurrentPlaylist(Playlist playlist)
    {

        // Hold the most recently expanded or loaded Playlist
        currentPlaylist = playlist;
    }

    /**
     * Static, so the held Playlist is shared by every instance of this Service and outlives each
     * one.
     */
    static Playlist getCurrentPlaylist()
    {

        // Returns the currently held Playlist
        return currentPlaylist;
    }

    // Android state events callbacks
    @Override
    public void onCreate()
    {

        // Always call the superclass when overriding lifecycle callbacks
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {

        // Cancel a running load (unless a save is in progress) and a running expansion;
        //
        // Note: the held Playlist is not cleared, so the most recently expanded or loaded Playlist
        // stays available
        if ((status != PlaylistManagerStatus.SAVING) && (serializer != null) &&
            ((serializer.state == Playlist.Serializer.State.READING) ||
             (serializer.state == Playlist.Serializer.State.WRITING)))
        {
            // While SAVING, the serializer is writing, so the running save is left alone. Otherwise
            // only an active read or write is marked CANCELLED, and finished or failed serializers
            // keep their state.
            serializer.state = Playlist.Serializer.State.CANCELLED;
        }
        if ((expander != null) &&
            ((expander.state == Playlist.Expander.State.PENDING) ||
             (expander.state == Playlist.Expander.State.RUNNING)))
        {
            expander.cancel();
        }

        // Always call the superclass, at least as the last statement in your override
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // A CANCEL request is handled here, outside the worker thread, so that it can interrupt
        // the operation in progress
        String action;

        // Flag the cancellation using the designated data member, cancel the running load and
        // expansion, and stop this instance of the Service
        if (intent != null)
        {
            // A null Intent, which the system may pass on a restart, skips the cancellation check
            // and is queued as usual.
            action = intent.getAction();
            // CANCEL has to be acted on here, on the main thread, because onHandleIntent runs one
            // Intent at a time on the worker thread and would only see this request after the
            // current load or expansion had finished.
            if (ACTION_CANCEL.equals(action))
            {

                // Flag this (and any pending future) Intent as cancelled
                cancelled = true;

                // Flag the current load operation as cancelled
                if (serializer != null)
                {
                    // This also marks a serializer that is writing during a save as CANCELLED.
                    serializer.state = Playlist.Serializer.State.CANCELLED;
                }

                // Flag the current expansion operation as cancelled
                if (expander != null)
                {
                    // The Expander is cancelled through its own method, and the worker thread
                    // checks isCancelled after expanding.
                    expander.cancel();
                }

                // Stop the current execution of this instance of the Service
                stopSelf();
            }
        }

        // Let the IntentService queue the Intent as usual
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {

                // Load a saved Playlist from the app's files unless it is too old, hold it, then
                // broadcast the confirmation to observers; if it could not be loaded, broadcast a
                // failure notice
                setStatus(PlaylistManagerStatus.LOADING);

                // Get the data passed in the Intent extras
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved Playlist older than one day is
                // rejected unless the caller passes another limit. Longs are used so the product
                // cannot overflow.
                long max_age = (intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    (24L * 60L * 60L * 1000L)));

                // Load the Playlist (if allowed)
                if ((filename != null) &&
                    (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // The result is checked only after loadPlaylist returns. A Playlist read while
                    // a cancel arrived is dropped and is never held.
                    if ((!cancelled) &&
                        ((serializer == null) ||
                         (!serializer.isCancelled())) &&
                        ((expander == null) ||
                         (!expander.isCancelled())))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                setCurrentPlaylist(playlist);
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                result.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(result);
                            }
                        }
                        else
                        {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, for example STALE or
                            // NOT_FOUND, so observers can tell why nothing was loaded.
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(result);
                        }
                    }
                    else
                    {
                        // The cancellation is reported through the error broadcast, with status
                        // CANCELLED_LOADING.
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A null or empty filename cannot be loaded, and the error broadcast then
                    // carries no filename for a null one.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {

                // Collect data from the Intent and load the respective String.class resources
                // (plus other members of the current Playlist), then expand the Playlist with a
                // Playlist.Expander
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Declare and initialize the requested new Playlist
                Playlist playlist = null;

                // The expansion starts from the currently held Playlist
                Playlist current = currentPlaylist;
                // Expansion needs a Playlist that was loaded or expanded earlier. Without one, the
                // error is broadcast with neither filename nor playlist id.
                if (current == null)
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Get the data from the Intent extras and from the current Playlist
                String playlist_id = current.id;
                // A missing extra yields 0, and getStringArray throws Resources.NotFoundException
                // for an id that does not exist, so all four ids must be supplied.
                int files_res_id = (intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
                int titles_res_id = (intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
                int descriptions_res_id = (intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                int track_types_res_id = (intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
                String filename = (intent.getStringExtra(EXTRA_FILENAME));
                // A null filename passes the empty-string test, so saving is attempted and
                // savePlaylist then reports ERROR_SAVING. An empty filename turns saving off.
                boolean save_after_expanding =
                        ((!"".equals(filename)) &&
                         (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                // Load the associated String.class resources
                if (cancelled)
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                else if (current != null)
                {
                    Resources context_resources = getResources();
                    if (context_resources != null)
                    {

                        // Instantiate a Playlist expansion request for the current Playlist
                        expander = (new Playlist.Expander(current.id, current.title));
                        if (expander != null)
                        {

                            // Load data and metadata
                            String[] files =
                                    context_resources.getStringArray(files_res_id);
                            String[] titles =
                                    context_resources.getStringArray(titles_res_id);
                            String[] descriptions =
                                    context_resources.getStringArray(descriptions_res_id);
                            String[] track_types =
                                    context_resources.getStringArray(track_types_res_id);

                            // Copy the members of the current Playlist, expand the Playlist with
                            // the collected data and metadata, and build it
                            Playlist.Expander request = expander;
                            // These members are not passed to the Expander constructor, so they
                            // are copied here to carry over into the expanded Playlist.
                            request.description = current.description;
                            request.genre = current.genre;
                            request.artist = current.artist;
                            request.artwork = current.artwork;
                            playlist =
                                    request.expand(files,
                                                   titles,
                                                   descriptions,
                                                   track_types).build();
                        }
                    }
                }

                // Broadcast a success notice (or a failure notice if it was cancelled or could
                // not be expanded)
                if ((expander != null) &&
                    (expander.isCancelled()))
                {
                    // A cancellation wins over a successfully built Playlist, which is then
                    // discarded and not held.
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    if (playlist != null)
                    {
                        setCurrentPlaylist(playlist);
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(result);
                    }
                    if (save_after_expanding)
                    {
                        // Saving happens only after the expanded Playlist has been held and
                        // EXPANDED has been broadcast, so observers are notified even if the save
                        // then fails.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {

                // Save the Playlist held by this PlaylistManager.class
                setStatus(PlaylistManagerStatus.SAVING);

                // Save it under the filename designated in the Intent extras
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {

                // Cancellation is handled in onStartCommand
                ;
            }
        }
    }

    // Private helper methods
    private Playlist loadPlaylist(String filename, long max_age)
    {

        // Returns the loaded Playlist, or null if it is too old or if it could not be retrieved
        Playlist playlist = null;

        // Read the saved Playlist data
        serializer = new Playlist.Serializer();
        // The new Serializer replaces any earlier one, so onDestroy and CANCEL always act on the
        // most recent load or save.
        if (serializer != null)
        {
            try
            {
                // The time is taken before reading, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                serializer.read(this, filename);
                if ((!serializer.isCancelled()) &&
                    (serializer.state != Playlist.Serializer.State.FAILED))
                {

                    // Accept the data if no maximum age was requested or if it has not expired
                    long age = (now - serializer.timestamp);
                    // && binds tighter than ||, so this reads max_age <= 0 || (age >= 0 && age <=
                    // max_age). A zero or negative max_age accepts data of any age. A timestamp
                    // later than now gives a negative age and counts as STALE. With the default
                    // 86,400,000 ms, data saved 25 hours ago is STALE.
                    if ((max_age <= 0) ||
                        (age >= 0) &&
                        (age <= max_age))
                    {
                        // FRESH is set only here. When the read was cancelled or FAILED, playlist
                        // stays null and the status is left unchanged.
                        playlist = new Playlist(serializer, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // A missing file is reported as NOT_FOUND rather than as an I/O error, and the
                // method returns null.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        // Return the Playlist (or null if none could be loaded)
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {

        // Create, initialize, and use the saver instance
        if ((playlist != null) &&
            (filename != null) &&
            (!"".equals(filename)))
        {
            setStatus(PlaylistManagerStatus.SAVING);

            // Wrap the designated Playlist.class for writing
            serializer = new Playlist.Serializer(playlist);

            // Save the Playlist
            try
            {
                if (serializer != null)
                {
                    // Marking WRITING lets onDestroy and CANCEL recognise a write in progress.
                    serializer.state = Playlist.Serializer.State.WRITING;
                    DataOutputStream dos = null;
                    try
                    {
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
                                                                                            Context.MODE_PRIVATE)));
                        serializer.write(dos);
                        serializer.state = Playlist.Serializer.State.DONE;
                    }
                    catch (IOException ioe)
                    {
                        // Marking FAILED before rethrowing lets the outer catch fall through to
                        // the ERROR_SAVING broadcast.
                        serializer.state = Playlist.Serializer.State.FAILED;
                        throw ioe;
                    }
                    finally
                    {
                        if (dos != null)
                        {
                            // The stream is flushed and closed whether or not the write succeeded.
                            // Buffered bytes reach the file only on flush.
                            try
                            {
                                dos.flush();
                            }
                            finally
                            {
                                dos.close();
                            }
                        }
                    }

                    // Notify the caller that the Playlist has been saved and that it can be loaded
                    setStatus(PlaylistManagerStatus.SAVED);
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_SAVED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(result);
                }

                // Returning here skips the error broadcast below, which is reached only for a null
                // Playlist, a null or empty filename, or an IOException.
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        // This covers every failed save, including a null Playlist when SAVE arrives before
        // anything was loaded or expanded.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept in private SharedPreferences as well as the field, so the static
     * getStatus helpers can read it without a running instance.
     */
    private void setStatus(PlaylistManagerStatus newStatus)
    {

        // Initialize the status data member, then store it persistently
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(HIDDEN_PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a caller of getStatus sees the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    static PlaylistManagerStatus getStatus(ContextWrapper context)
    {

        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(HIDDEN_PREFS_FILE, Context.MODE_PRIVATE);
        if ((settings != null) &&
            (settings.contains("STATUS")))
        {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistManagerStatus constant.
            status =
                    PlaylistManagerStatus.valueOf(settings.getString("STATUS",
                                                   PlaylistManagerStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {

        return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {

        PlaylistManagerStatus status = getStatus(context);
        return ((status == PlaylistManagerStatus.LOADING) ||
                (status == PlaylistManagerStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {

        PlaylistManagerStatus status = getStatus(context);
        return ((status == PlaylistManagerStatus.SAVING) ||
                (status == PlaylistManagerStatus.EXPANDING));
    }

    private void broadcastError(String filename, String playlist_id)
    {

        // Send an error notice to observers
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Observers read the outcome from the status name. The filename and playlist id are added
        // only when known.
        result.putExtra(EXTRA_STATUS,
                        status.name());
        if (filename != null)
        {
            result.putExtra(EXTRA_FILENAME,
                            filename);
        }
        if (playlist_id != null)
        {
            result.putExtra(EXTRA_PLAYLIST_ID,
                            playlist_id);
        }
        sendBroadcast(result);

    }
}
