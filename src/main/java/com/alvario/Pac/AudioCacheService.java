/*
 * Runs an Android service that holds a map of audio cache entries keyed by source URI and drives
 * three helper services: FileDownloader, AudioCacheSaver and AudioCacheLoader. It starts each
 * helper with an explicit intent. It hears their results through receivers that onCreate
 * registers, writes those results into the cache state, and re-announces them as AudioCache
 * broadcasts. Commands arrive as onStartCommand actions, while bound clients call the CacheManager
 * methods, which forward to the current map. Every status change reported by the map goes first to
 * a STATUS_CHANGE broadcast and then to one optional external listener. A finished load replaces
 * the whole map with the one the loader sends back.
 */
package com.alvario.Pac;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.alvario.Pac.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheManager by wrapping an inner manager, so clients can treat the service itself as
 * the cache while its own code swaps that inner manager on load and drops it on destroy.
 */
public class AudioCacheService
  extends Service
  implements CacheManager
{
  /**
   * Each receiver is created and registered once in onCreate and unregistered and nulled in
   * onDestroy; the null checks keep a receiver from being registered twice.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private boolean isSaving;
  /**
   * Set only when the loader reports LOADED for the load in flight; onDestroy saves back to this
   * name, and while it is empty saveCache does nothing.
   */
  String loadedFileName = "";
  /**
   * Name of the save in flight, or empty when none; saveCache drops a second request for the same
   * name, and the saver receiver accepts only replies carrying this name.
   */
  private String savingFileName;
  private boolean isLoading;
  /**
   * Name of the load in flight, or empty when none; it has the same duplicate and reply-matching
   * role for loads that savingFileName has for saves.
   */
  private String loadingFileName;
  /**
   * A load that waits for a running save: the saver receiver starts it after SAVED, CANCELLED or
   * ERROR for the current save, and it is cleared once a load for that name starts or finishes.
   */
  String pendingLoadFileName = "";
  /**
   * Starts as a fresh map, may be replaced by a loaded map, and is null after onDestroy, which is
   * why the forwarding methods check for null.
   */
  CacheManager cacheManager = new AudioCacheMap();

  /**
   * The single external listener; it is called after each STATUS_CHANGE broadcast, never attached
   * to the inner map, so it survives a map swap.
   */
  private CacheManager.StatusListener statusListener;

  public AudioCacheService()
  {
  }

  @Override
  public void onCreate()
  {
    // A null manager, or the shared AudioCacheMap.EMPTY instance, is replaced by a new map before
    // a listener is attached to it.
    if ((this.cacheManager == null) || (this.cacheManager == AudioCacheMap.EMPTY))
      this.cacheManager = new AudioCacheMap();
    // Forwards each state change as a broadcast and then to statusListener; the loader receiver
    // attaches the same kind of listener to every map it swaps in.
    this.cacheManager.setListener(new CacheManager.StatusListener()
    {
      @Override
      public final void onStatusChanged(String file, CacheState state)
      {
        broadcastStatus(file, state);
        if (AudioCacheService.this.statusListener != null)
          AudioCacheService.this.statusListener.onStatusChanged(file, state);
      }
    });
    if (this.downloaderReceiver == null)
    {
      // Matches the four FileDownloader outcomes; broadcasts that carry the DEFAULT category, as
      // the ones in this class do, still match because the filter lists it.
      IntentFilter filter = new IntentFilter("com.alvario.Pac.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.alvario.Pac.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.alvario.Pac.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.alvario.Pac.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null)
        registerAppReceiver(this.downloaderReceiver, filter);
    }
    // Registers for the three saver outcomes and starts with no save in flight.
    if (this.saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.alvario.Pac.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.alvario.Pac.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.alvario.Pac.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null)
      {
        registerAppReceiver(this.saverReceiver, filter);
        this.isSaving = false;
        this.savingFileName = "";
      }
    }
    // Registers for the three loader outcomes and starts with no load in flight.
    if (this.loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.alvario.Pac.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.alvario.Pac.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.alvario.Pac.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null)
      {
        registerAppReceiver(this.loaderReceiver, filter);
        this.isLoading = false;
        this.loadingFileName = "";
      }
    }
  }

  /**
   * From API 33 (TIRAMISU) the receiver is registered as not exported, so broadcasts from other
   * apps do not reach it; older releases use the two-argument form.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(receiver, filter);
  }

  /**
   * Dispatches on the intent action: SAVE_CACHE and LOAD_CACHE take the FILENAME extra, DOWNLOAD
   * takes FROM_URI with OVERWRITE and AUTOPLAY defaulting to false, DELETE takes FROM_URI, and any
   * other action leaves the running service unchanged.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if (!action.equals("com.alvario.Pac.AudioCache.action.START"))
    {
      if (action.equals("com.alvario.Pac.AudioCache.action.SAVE_CACHE"))
      {
        String fileName = intent.getStringExtra("com.alvario.Pac.extra.FILENAME");
        // A missing or empty FILENAME extra falls back to the built-in name; for example, a bare
        // SAVE_CACHE writes to "com.alvario.Pac_cache.dat".
        saveCache((fileName == null) || (fileName.length() == 0) ? "com.alvario.Pac_cache.dat" : fileName);
      }
      else if (action.equals("com.alvario.Pac.AudioCache.action.LOAD_CACHE"))
      {
        String fileName = intent.getStringExtra("com.alvario.Pac.extra.FILENAME");
        loadCache((fileName == null) || (fileName.length() == 0) ? "com.alvario.Pac_cache.dat" : fileName);
      }
      else if (!action.equals("com.alvario.Pac.AudioCache.action.SET_ITEM"))
      {
        if (action.equals("com.alvario.Pac.AudioCache.action.DOWNLOAD"))
          downloadAudio(intent.getStringExtra("com.alvario.Pac.extra.FROM_URI"), intent.getBooleanExtra("com.alvario.Pac.extra.OVERWRITE", false), intent.getBooleanExtra("com.alvario.Pac.extra.AUTOPLAY", false));
        else if (action.equals("com.alvario.Pac.AudioCache.action.DELETE"))
          deleteAudio(intent.getStringExtra("com.alvario.Pac.extra.FROM_URI"));
      }
    }
    // START_NOT_STICKY: if the process is killed, the system does not restart the service until a
    // new command arrives.
    return START_NOT_STICKY;
  }

  /**
   * Sends the whole current map as a parcel, with the target name, to AudioCacheSaver. The name is
   * recorded before the start, so calling saveCache("a.dat") twice before the saver replies starts
   * only one save. A null or empty name, or a missing manager, does nothing.
   */
  final void saveCache(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) && (this.cacheManager != null) && (!fileName.equals(this.savingFileName)))
    {
      Intent intent = new Intent(this,AudioCacheSaver.class);
      // The cast needs the manager to be an AudioCacheMap; every assignment of cacheManager in
      // this class gives one or null, and null was excluded above.
      intent.putExtra("com.alvario.Pac.extra.AUDIO_CACHE",(AudioCacheMap)this.cacheManager);
      intent.putExtra("com.alvario.Pac.extra.FILENAME", fileName);
      this.isSaving = true;
      this.savingFileName = fileName;
      startService(intent);
    }
  }

  /**
   * Starts AudioCacheLoader for the name. The loaded map arrives later in
   * AudioCacheLoaderReceiver, and the map in place stays active until then.
   */
  final void loadCache(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) && (this.cacheManager != null) && (!fileName.equals(this.loadingFileName)))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.alvario.Pac.extra.FILENAME", fileName);
      this.isLoading = true;
      this.loadingFileName = fileName;
      startService(intent);
      // A load that was pending for this same name is now under way, so it is cleared and will not
      // start again after a save.
      if (fileName.equals(this.pendingLoadFileName))
        this.pendingLoadFileName = "";
    }
  }

  /**
   * Returns true when the cached copy is reused or a download is started. It returns false when
   * there is no manager, the URI is empty, or no network is available and reuse was not possible.
   */
  public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay)
  {
    if ((this.cacheManager != null) && (fromUri != null) && (fromUri.length() > 0))
    {
      // Reuse the cached file unless an overwrite is requested; a missing file is downloaded again
      if ((!overwrite) && (this.cacheManager.hasFile(fromUri)))
      {
        String toPath = this.cacheManager.getFilePath(fromUri);
        if (new File(toPath).exists())
        {
          this.cacheManager.setStatus(fromUri, CacheItem.CacheState.READY);
          Intent intent = new Intent();
          intent.setAction("com.alvario.Pac.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.alvario.Pac.extra.FROM_URI", fromUri);
          intent.putExtra("com.alvario.Pac.extra.TO_PATH", toPath);
          intent.putExtra("com.alvario.Pac.extra.AUTOPLAY", autoplay);
          sendBroadcast(intent);
          return true;
        }
      }
      // The network is checked only after reuse fails, so a cached copy is served offline; for
      // example, overwrite=true with no network returns false.
      if (NetworkChecker.isAvailable())
      {
        this.cacheManager.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // Makes sure the cache directory exists before the downloader writes into it; the result
        // of mkdirs is ignored because an existing directory is fine.
        new File(this.cacheManager.getCacheDirectory()).mkdirs();
        String toPath = this.cacheManager.makeTempPath(fromUri);
        // The temp path is stored on the entry first and read back for the intent, so the
        // downloader writes to the path the entry records.
        this.cacheManager.setFilePath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.alvario.Pac.extra.FROM_URI", fromUri);
        intent.putExtra("com.alvario.Pac.extra.TO_PATH", this.cacheManager.getFilePath(fromUri));
        // The accepted and rejected MIME types go to FileDownloader as ACCEPT_HEADER and
        // UNACCEPTABLE_MIME_TYPES.
        intent.putExtra("com.alvario.Pac.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.alvario.Pac.extra.AUTOPLAY", autoplay);
        // The caller's overwrite flag only decides whether reuse is skipped; the downloader is
        // always asked not to overwrite.
        intent.putExtra("com.alvario.Pac.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.alvario.Pac.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false when there is no manager, the URI is empty, no network is available, or the
   * entry has no file; otherwise it returns true, even when the stored path is empty and nothing
   * is done. An existing file is deleted off the calling thread by DeleteTask, and the outcome is
   * reported in the callback.
   */
  public final boolean deleteAudio(final String fromUri)
  {
    boolean accepted = true;
    if ((this.cacheManager != null) && (fromUri != null) && (fromUri.length() > 0) && (NetworkChecker.isAvailable()) && (this.cacheManager.hasFile(fromUri)))
    {
      // Final so the callback can put the path in the DELETED broadcast and in the error message.
      final String filePath = this.cacheManager.getFilePath(fromUri);
      if ((filePath != null) && (filePath.length() > 0))
      {
        if (new File(filePath).exists())
          new DeleteTask(new DeleteTask.DeleteCallback()
          {
            @Override
            public final void onDeleteFinished(boolean deleted)
            {
              if (deleted)
              {
                // After a successful delete the entry stays in the cache but is marked not
                // downloaded and READY, through the methods that skip a manager dropped in
                // onDestroy.
                setDownloaded(fromUri, false);
                setStatus(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.alvario.Pac.AudioCache.broadcast.DELETED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.alvario.Pac.extra.FROM_URI", fromUri);
                intent.putExtra("com.alvario.Pac.extra.TO_PATH", filePath);
                sendBroadcast(intent);
              }
              else
              {
                // On failure, ERROR carries a localized message built around the path, and FILE
                // carries the source URI.
                String message = getString(R.string.unable_to_delete_file, filePath);
                Intent intent = new Intent();
                intent.setAction("com.alvario.Pac.AudioCache.broadcast.ERROR");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.alvario.Pac.extra.ERROR_MESSAGE", message);
                intent.putExtra("com.alvario.Pac.extra.FILE", fromUri);
                sendBroadcast(intent);
              }
            }
          }
          ).execute(filePath);
        else
        {
          // The file is already gone, so the entry is reset at once, without DeleteTask and
          // without a DELETED broadcast.
          this.cacheManager.setDownloaded(fromUri, false);
          this.cacheManager.setStatus(fromUri, CacheItem.CacheState.READY);
        }
      }
    }
    else
      accepted = false;
    return accepted;
  }

  /**
   * Like the other forwarding methods, it returns a neutral value once onDestroy has nulled the
   * manager: an empty string here.
   */
  @Override
  public final String getCacheDirectory()
  {
    String directory;
    if (this.cacheManager != null)
      directory = this.cacheManager.getCacheDirectory();
    else
      directory = "";
    return directory;
  }


  /**
   * Falls back to CacheItem.empty() rather than null when there is no manager.
   */
  @Override
  public final CacheItem getItem(String uri)
  {
    CacheItem item;
    if (this.cacheManager != null)
      item = this.cacheManager.getItem(uri);
    else
      item = CacheItem.empty();
    return item;
  }

  @Override
  public final boolean containsItem(String uri)
  {
    boolean contains;
    if (this.cacheManager != null)
      contains = this.cacheManager.containsItem(uri);
    else
      contains = false;
    return contains;
  }

  @Override
  public final boolean hasFile(String uri)
  {
    boolean hasFile;
    if (this.cacheManager != null)
      hasFile = this.cacheManager.hasFile(uri);
    else
      hasFile = false;
    return hasFile;
  }

  @Override
  public final void setDownloaded(String uri, boolean downloaded)
  {
    if (this.cacheManager != null)
      this.cacheManager.setDownloaded(uri, downloaded);
  }

  @Override
  public final void setProgress(String uri, int progress)
  {
    if (this.cacheManager != null)
      this.cacheManager.setProgress(uri, progress);
  }

  /**
   * Reports NONE when there is no manager.
   */
  @Override
  public final CacheState getStatus(String uri)
  {
    CacheState state;
    if (this.cacheManager != null)
      state = this.cacheManager.getStatus(uri);
    else
      state = CacheItem.CacheState.NONE;
    return state;
  }

  @Override
  public final void setStatus(String uri, CacheState state)
  {
    if (this.cacheManager != null)
      this.cacheManager.setStatus(uri, state);
  }

  @Override
  public final void setProgressStatus(String uri, int progress, CacheState state)
  {
    if (this.cacheManager != null)
      this.cacheManager.setProgressStatus(uri, progress, state);
  }

  @Override
  public final void setFilePath(String uri, String path)
  {
    if (this.cacheManager != null)
      this.cacheManager.setFilePath(uri, path);
  }

  @Override
  public final String getFilePath(String uri)
  {
    String path;
    if (this.cacheManager != null)
      path = this.cacheManager.getFilePath(uri);
    else
      path = "";
    return path;
  }

  @Override
  public final String getFileName(String uri)
  {
    String name;
    if (this.cacheManager != null)
      name = this.cacheManager.getFileName(uri);
    else
      name = "";
    return name;
  }

  /**
   * Returns an empty string without a manager; downloadAudio calls the inner manager directly and
   * checks it for null first.
   */
  @Override
  public final String makeTempPath(String uri)
  {
    String path;
    if (this.cacheManager != null)
      path = this.cacheManager.makeTempPath(uri);
    else
      path = "";
    return path;
  }

  /**
   * Stores the listener only on the service; the inner map's own listener forwards to it, so
   * replacing the map does not lose it.
   */
  @Override
  public final void setListener(CacheManager.StatusListener listener)
  {
    this.statusListener = listener;
  }

  /**
   * Unregisters the receivers and resets the in-flight state first. Because savingFileName is now
   * empty, the following saveCache passes its duplicate check whenever a cache was loaded. The
   * listener is then detached and the manager nulled, after which the forwarding methods return
   * their fallbacks.
   */
  @Override
  public void onDestroy()
  {
    if (this.downloaderReceiver != null)
    {
      unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null)
    {
      unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.isSaving = false;
      this.savingFileName = "";
    }
    if (this.loaderReceiver != null)
    {
      unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.isLoading = false;
      this.loadingFileName = "";
    }
    // Persist the cache to the file it was loaded from
    saveCache(this.loadedFileName);
    if (this.cacheManager != null)
      this.cacheManager.setListener(null);
    this.cacheManager = null;
  }

  private final Handler handler = new Handler();

  /**
   * Hands clients a ServiceBinder built around this instance, so they can call the CacheManager
   * methods directly.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<AudioCacheService>(this);
  }

  /**
   * Returning true asks Android to call onRebind when a client binds again after every client has
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }

  /**
   * STATUS carries the enum constant's name, for example READY becomes "READY", so a receiver can
   * recover it with CacheState.valueOf.
   */
  final void broadcastStatus(String file, CacheState state)
  {
    Intent intent = new Intent();
    intent.setAction("com.alvario.Pac.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.alvario.Pac.extra.STATUS", state.name());
    intent.putExtra("com.alvario.Pac.extra.FILE", file);
    sendBroadcast(intent);
  }

  /**
   * Reports a cancelled save or load under the file name that was in flight.
   */
  final void broadcastCancelled(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.alvario.Pac.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.alvario.Pac.extra.FILENAME", fileName);
    sendBroadcast(intent);
  }

  /**
   * A generic error with an empty FILE extra and no message.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("com.alvario.Pac.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.alvario.Pac.extra.FILE", "");
    sendBroadcast(intent);
  }

  /**
   * Turns FileDownloader outcomes into cache states and AudioCache broadcasts; events for URIs not
   * in the current map are ignored.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String fromUri;
      String toPath;
      boolean autoplay;
      String errorMessage;
      // DOWNLOADING has its own if while the other three form an else-if chain; an intent carries
      // one action, so at most one branch runs.
      if ("com.alvario.Pac.FileDownloader.broadcast.DOWNLOADING".equals(intent.getAction()))
      {
        fromUri = intent.getStringExtra("com.alvario.Pac.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.cacheManager.containsItem(fromUri)))
        {
          toPath = intent.getStringExtra("com.alvario.Pac.extra.TO_PATH");
          AudioCacheService.this.cacheManager.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.alvario.Pac.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory("android.intent.category.DEFAULT");
          downloadingIntent.putExtra("com.alvario.Pac.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.alvario.Pac.extra.TO_PATH", toPath);
          sendBroadcast(downloadingIntent);
        }
      }
      if ("com.alvario.Pac.FileDownloader.broadcast.DOWNLOADED".equals(intent.getAction()))
      {
        fromUri = intent.getStringExtra("com.alvario.Pac.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.cacheManager.containsItem(fromUri)))
        {
          toPath = intent.getStringExtra("com.alvario.Pac.extra.TO_PATH");
          AudioCacheService.this.cacheManager.setDownloaded(fromUri, true);
          AudioCacheService.this.cacheManager.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
          // AUTOPLAY comes back from the downloader, which received it from the downloadAudio
          // call, so the original request's choice reaches the DOWNLOADED listeners.
          autoplay = intent.getBooleanExtra("com.alvario.Pac.extra.AUTOPLAY", false);
          Intent downloadedIntent = new Intent();
          downloadedIntent.setAction("com.alvario.Pac.AudioCache.broadcast.DOWNLOADED");
          downloadedIntent.addCategory("android.intent.category.DEFAULT");
          downloadedIntent.putExtra("com.alvario.Pac.extra.FROM_URI", fromUri);
          downloadedIntent.putExtra("com.alvario.Pac.extra.TO_PATH", toPath);
          downloadedIntent.putExtra("com.alvario.Pac.extra.AUTOPLAY", autoplay);
          sendBroadcast(downloadedIntent);
        }
      }
      else if ("com.alvario.Pac.FileDownloader.broadcast.CANCELLED".equals(intent.getAction()))
      {
        fromUri = intent.getStringExtra("com.alvario.Pac.extra.FROM_URI");
        // A cancelled download only updates the entry's state; no AudioCache broadcast is sent
        // from here.
        if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.cacheManager.containsItem(fromUri)))
          AudioCacheService.this.cacheManager.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
      }
      else if ("com.alvario.Pac.FileDownloader.broadcast.ERROR".equals(intent.getAction()))
      {
        fromUri = intent.getStringExtra("com.alvario.Pac.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.cacheManager.containsItem(fromUri)))
        {
          AudioCacheService.this.cacheManager.setStatus(fromUri, CacheItem.CacheState.ERROR);
          // With a non-empty message a new ERROR broadcast is sent here; without one,
          // broadcastError sends an ERROR broadcast with an empty FILE extra.
          errorMessage = intent.getStringExtra("com.alvario.Pac.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0))
          {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.alvario.Pac.AudioCache.broadcast.ERROR");
            errorIntent.addCategory("android.intent.category.DEFAULT");
            errorIntent.putExtra("com.alvario.Pac.extra.FILE", errorMessage);
            sendBroadcast(errorIntent);
          }
          else
          {
            broadcastError();
          }
        }
      }
    }
  }

  /**
   * Accepts only replies whose FILENAME matches the save in flight, so replies about other saves
   * are ignored. Each of the three outcomes sends its own broadcast, clears the save state and
   * then starts any pending load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String fileName;
      Intent savedIntent;
      if ("com.alvario.Pac.AudioCacheSaver.broadcast.SAVED".equals(intent.getAction()))
      {
        fileName = intent.getStringExtra("com.alvario.Pac.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName)))
        {
          savedIntent = new Intent();
          savedIntent.setAction("com.alvario.Pac.AudioCache.broadcast.SAVED");
          savedIntent.addCategory("android.intent.category.DEFAULT");
          savedIntent.putExtra("com.alvario.Pac.extra.FILENAME", fileName);
          sendBroadcast(savedIntent);
          AudioCacheService.this.isSaving = false;
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.pendingLoadFileName != null) && (AudioCacheService.this.pendingLoadFileName.length() > 0))
          {
            // loadCache clears the pending name when it starts that load; clearing it again here
            // also covers the case where loadCache declined, for example because that name is
            // already loading.
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
            AudioCacheService.this.pendingLoadFileName = "";
          }
        }
      }
      else if ("com.alvario.Pac.AudioCacheSaver.broadcast.CANCELLED".equals(intent.getAction()))
      {
        fileName = intent.getStringExtra("com.alvario.Pac.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName)))
        {
          broadcastCancelled(fileName);
          AudioCacheService.this.isSaving = false;
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.pendingLoadFileName != null) && (AudioCacheService.this.pendingLoadFileName.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
            AudioCacheService.this.pendingLoadFileName = "";
          }
        }
      }
      else if ("com.alvario.Pac.AudioCacheSaver.broadcast.ERROR".equals(intent.getAction()))
      {
        fileName = intent.getStringExtra("com.alvario.Pac.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName)))
        {
          broadcastError();
          AudioCacheService.this.isSaving = false;
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.pendingLoadFileName != null) && (AudioCacheService.this.pendingLoadFileName.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
            AudioCacheService.this.pendingLoadFileName = "";
          }
        }
      }
    }
  }

  /**
   * Accepts only replies that match the load in flight. On LOADED it swaps in the map sent back by
   * the loader, records the name for the save in onDestroy, and announces LOADED. CANCELLED and
   * ERROR keep the current map and only clear the load state.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String fileName;
      if ("com.alvario.Pac.AudioCacheLoader.broadcast.LOADED".equals(intent.getAction()))
      {
        fileName = intent.getStringExtra("com.alvario.Pac.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName)))
        {
          AudioCacheService.this.loadedFileName = fileName;
          // The new map replaces the old one entirely, so entries that are missing from the loaded
          // file are no longer visible through this service.
          AudioCacheService.this.cacheManager = (AudioCacheMap)intent.getParcelableExtra("com.alvario.Pac.extra.AUDIO_CACHE");
          if (fileName.equals(AudioCacheService.this.pendingLoadFileName))
            AudioCacheService.this.pendingLoadFileName = "";
          // The new map has no forwarding listener of its own, so the same broadcast-then-listener
          // forwarder is attached before any further state changes.
          AudioCacheService.this.cacheManager.setListener(new CacheManager.StatusListener()
          {
            @Override
            public final void onStatusChanged(String file, CacheState state)
            {
              broadcastStatus(file, state);
              if (AudioCacheService.this.statusListener != null)
                AudioCacheService.this.statusListener.onStatusChanged(file, state);
            }
          });
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.alvario.Pac.AudioCache.broadcast.LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          loadedIntent.putExtra("com.alvario.Pac.extra.FILENAME", fileName);
          sendBroadcast(loadedIntent);
          AudioCacheService.this.isLoading = false;
          AudioCacheService.this.loadingFileName = "";
        }
      }
      else if ("com.alvario.Pac.AudioCacheLoader.broadcast.CANCELLED".equals(intent.getAction()))
      {
        fileName = intent.getStringExtra("com.alvario.Pac.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName)))
        {
          broadcastCancelled(fileName);
          AudioCacheService.this.isLoading = false;
          AudioCacheService.this.loadingFileName = "";
        }
      }
      else if ("com.alvario.Pac.AudioCacheLoader.broadcast.ERROR".equals(intent.getAction()))
      {
        fileName = intent.getStringExtra("com.alvario.Pac.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName)))
        {
          broadcastError();
          AudioCacheService.this.isLoading = false;
          AudioCacheService.this.loadingFileName = "";
        }
      }
    }
  }
}
