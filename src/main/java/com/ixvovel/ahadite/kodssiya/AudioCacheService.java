/*
 * Runs an Android service that keeps a map of downloaded audio files for each cache file, and
 * coordinates four helper services through in-process broadcasts. Requests arrive as started
 * commands or through the public methods. Each download starts a FileDownloader job tagged with
 * the current cache file name. FileDownloaderReceiver then updates item states, sends any autoplay
 * intent, and either finishes the job or, when the cache was switched in the meantime, hands the
 * result to AudioCacheUpdater. Loads and saves go through AudioCacheLoader and AudioCacheSaver; a
 * load requested during a save is parked and started from the saver's result. Maps are shared
 * across instances in a static registry keyed by file name, and the service stays in the
 * foreground while activeDownloads is above zero.
 */
package com.ixvovel.ahadite.kodssiya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * First constructor argument of every AudioCacheMap this service creates; also returned by
   * cacheSize().
   */
  private static final int CACHE_SIZE = 1024;

  /**
   * Name of the private SharedPreferences file that markNotFound writes into.
   */
  private static final String SHARED_PREFS = "AudioCacheService";
  /**
   * markNotFound stores true under this prefix plus the cache file name. For example, "lib.cache"
   * gives the key "notfound_lib.cache".
   */
  private static final String KEY_PREFIX_NOTFOUND = "notfound_";

  /**
   * Maps keyed by cache file name, created lazily in registerCacheMap. Because the field is
   * static, every instance shares it, and onDestroy drops only the instance field, so registered
   * maps stay reachable through getCacheMap.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * Map of the current cache file. switchCacheFile and mergeCache replace it and onDestroy sets it
   * to null, which is why the public accessors check it before use.
   */
  private AudioCacheMap cacheMap;

  /**
   * Sends and receives broadcasts within this app process only; every AudioCache.broadcast.* event
   * and every helper result passes through it.
   */
  LocalBroadcastManager broadcaster;

  /**
   * Attached to each map this service creates or adopts. A successful removal is reported as
   * DELETED, a failed one as ERROR with a message naming the file path.
   */
  private AudioCacheMap.RemovalListener mapListener = new AudioCacheMap.RemovalListener() {
    @Override
    public final void onRemoved(String url, String filePath, boolean success) {
      if (success) {
        broadcastDeleted(url, filePath);
      } else {
        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
      }
    }
  };

  /**
   * Receives every item state change of the current map. Stamping lastActivityTime here is what
   * makes hasPendingChanges true, so ONLY_IF_CHANGED saves and saveCurrentIfChanged act only after
   * some state has moved since the last SAVED.
   */
  private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(String url, CacheItem.State state) {
      lastActivityTime = System.currentTimeMillis();
      Intent broadcast = new Intent();
      broadcast.setAction("com.ixvovel.ahadite.kodssiya.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The state goes out as its enum constant name, and the URL goes under the FILE extra rather
      // than FROM_URI.
      broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.STATUS", state.name());
      broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.FILE", url);
      broadcaster.sendBroadcast(broadcast);
      // The external listener, if one is set, is called after the local broadcast has been sent.
      if (externalListener != null) {
        externalListener.onStatusChanged(url, state);
      }
    }
  };

  /**
   * Name of the cache file whose map is current; empty means none. It is the default target for
   * SAVE_CACHE and LOAD_CACHE, and it is stamped on each download so receivers can tell whether an
   * event belongs to the current cache.
   */
  String currentFilename = "";
  /**
   * File a loader was started for. loadCache skips a second request for the same name, and the
   * receiver resets this to empty when that load ends in a plain LOADED, CANCELLED, FILE_NOT_FOUND
   * or ERROR.
   */
  private String loadingFilename;
  /**
   * Nonempty while an AudioCacheSaver run is outstanding. While it is set, loadCache parks
   * requests in pendingLoadFilename, and startSaver ignores a repeat for the same name.
   */
  private String savingFilename;

  /**
   * Holds one deferred load; a newer request made during the same save overwrites it. The saver
   * receiver starts it once the save ends, whatever the outcome.
   */
  private String pendingLoadFilename = "";

  /**
   * Time of the last item state change or accepted load, compared with lastSaveTime to decide
   * whether unsaved changes exist.
   */
  private long lastActivityTime;

  /**
   * Set only when the saver reports SAVED for the file being saved, so a cancelled or failed save
   * leaves the changes counted as pending.
   */
  private long lastSaveTime;

  /**
   * Number of showForeground calls not yet matched by finishDownload; the foreground notification
   * is removed when the count reaches zero.
   */
  private int activeDownloads;

  /**
   * URLs with a download in flight. The field holds null rather than an empty set, because
   * removePendingUrl drops the set when its last URL goes.
   */
  private Set<String> pendingUrls;

  /**
   * Each receiver field is set in onCreate and cleared in onDestroy; the null checks in both keep
   * a receiver from being registered or unregistered twice.
   */
  private FileDownloaderReceiver downloaderReceiver;

  private AudioCacheSaverReceiver saverReceiver;

  private AudioCacheLoaderReceiver loaderReceiver;

  private AudioCacheUpdaterReceiver updaterReceiver;

  private NotificationManager notificationManager;
  /**
   * Built once by getNotificationBuilder and then reused, so progress updates change the same
   * notification.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * A single caller-supplied listener, replaced by each setStatusListener call; null means only
   * the broadcast is sent.
   */
  private StatusListener externalListener;

  /**
   * Exposes CACHE_SIZE to other classes in this package.
   */
  static int cacheSize() {
    return CACHE_SIZE;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A new ServiceBinder built from this service is returned for every bind.
    return new ServiceBinder<>(this);
  }

  /**
   * Prepares notifications, the current map and the four result receivers. LocalBroadcastManager
   * delivers only to receivers registered at send time, so this has to happen before any helper
   * service is started.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);

    // Notifications
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O. The "audio_cache" id created here is the
    // one getNotificationBuilder uses, and low importance with lights, vibration, badge and
    // lock-screen display off keeps download progress quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Create the notification channel
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Create cache map
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      // A map is built only when none is held or the shared EMPTY sentinel is in place; in either
      // case this service's status listener is attached afterwards.
      cacheMap = new AudioCacheMap(CACHE_SIZE, mapListener);
    }
    cacheMap.statusListener = statusListener;

    if (downloaderReceiver == null) {
      // Subscribes to all five FileDownloader result actions, which FileDownloaderReceiver
      // handles.
      IntentFilter filter = new IntentFilter("com.ixvovel.ahadite.kodssiya.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ixvovel.ahadite.kodssiya.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.ixvovel.ahadite.kodssiya.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ixvovel.ahadite.kodssiya.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ixvovel.ahadite.kodssiya.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcaster.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixvovel.ahadite.kodssiya.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.ixvovel.ahadite.kodssiya.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.ixvovel.ahadite.kodssiya.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcaster.registerReceiver(saverReceiver, filter);
        // Clearing the save marker at registration means no stale name can hold back loads.
        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixvovel.ahadite.kodssiya.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.ixvovel.ahadite.kodssiya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.ixvovel.ahadite.kodssiya.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.ixvovel.ahadite.kodssiya.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcaster.registerReceiver(loaderReceiver, filter);
        // Likewise, an empty loading marker means the first loadCache call for any name starts a
        // loader.
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixvovel.ahadite.kodssiya.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.ixvovel.ahadite.kodssiya.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.ixvovel.ahadite.kodssiya.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcaster.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Dispatches started commands by action. START and SET_ITEM do nothing beyond starting the
   * service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.ixvovel.ahadite.kodssiya.AudioCache.action.START")) {
      // nothing to do

    } else if (action.equals("com.ixvovel.ahadite.kodssiya.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current cache file. If both are empty,
      // startSaver receives an empty name and does nothing.
      if ((filename == null || filename.length() == 0)
          && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // With ONLY_IF_CHANGED set, the save is skipped unless a state change or load has happened
      // since the last SAVED.
      boolean onlyIfChanged = intent.getBooleanExtra("com.ixvovel.ahadite.kodssiya.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasPendingChanges()) {
        saveCache(filename);
      }

    } else if (action.equals("com.ixvovel.ahadite.kodssiya.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME");
      // Uses the same fallback; a load with an empty name does nothing.
      if ((filename == null || filename.length() == 0)
          && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // Another file becomes the current cache at once, so that its LOADED is taken.
      if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
        switchCacheFile(filename, false);
      }
      // When switchCacheFile found no registered map, it has already called loadCache. This call
      // then sees loadingFilename equal to filename, or re-parks the same name during a save, so
      // it starts nothing more. For a registered map, the reload starts here.
      loadCache(filename);

    } else if (action.equals("com.ixvovel.ahadite.kodssiya.AudioCache.action.SET_ITEM")) {
      // nothing to do

    } else if (action.equals("com.ixvovel.ahadite.kodssiya.AudioCache.action.DOWNLOAD")) {
      // The extras map straight onto download's parameters; missing booleans default to false and
      // a missing AUTOPLAY_INTENT to null.
      download(
          intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI"),
          intent.getBooleanExtra("com.ixvovel.ahadite.kodssiya.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.ixvovel.ahadite.kodssiya.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.ixvovel.ahadite.kodssiya.extra.AUTOPLAY_INTENT"));

    } else if (action.equals("com.ixvovel.ahadite.kodssiya.AudioCache.action.DELETE")) {
      deleteFromCache(intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI"));
    }

    // Not sticky: if the process is killed, the system does not recreate the service just to
    // deliver a null intent.
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again after all of them
    // have unbound.
    return true;
  }

  /**
   * Receivers are unregistered first, so no helper result lands after the map is cleared.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Runs before the map is dropped, because startSaver needs cacheMap and registers it under the
    // current file name before starting the saver.
    saveCurrentIfChanged();
    if (cacheMap != null) {
      // The map may stay in cacheRegistry after this instance is destroyed, so its listeners are
      // detached to stop it calling back into this service.
      cacheMap.statusListener = null;
      cacheMap.removalListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  // Public operations

  public final String getDirectory() {
    // Without a current map, the directory is the empty string.
    if (cacheMap != null) {
      return cacheMap.getDirectory();
    }
    return "";
  }

  public final boolean download(String url) {
    // A plain download: no overwrite, no autoplay and no autoplay intent.
    return download(url, false, false, null);
  }

  /**
   * Returns true when the URL is already pending, is already cached with its file on disk, or a
   * download was started. Returns false with no map, an empty URL or no network. The overwrite
   * flag only skips the cached-file shortcut; the downloader itself always receives OVERWRITE
   * false.
   */
  public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // A second request for an in-flight URL neither starts another job nor raises activeDownloads.
    if (isPending(url)) {
      return true;
    }
    if (cacheMap != null) {
      if (url != null && url.length() > 0) {
        // A cached entry whose file has disappeared falls through and is downloaded again.
        if (!overwrite && cacheMap.isCached(url)) {
          // maybe the file was already cached
          String filePath = cacheMap.getFilePath(url);
          File temp = new File(filePath);
          if (temp.exists()) {
            // mark as ready
            cacheMap.setItemState(url, CacheItem.State.READY);
            broadcastAlreadyInCache(url, filePath);
            return true;
          }
        }
        // Checked after the cache shortcut, so an already cached file is still reported while
        // offline.
        if (!NetworkState.isAvailable()) {
          return false;
        }
        // Setting QUEUED fires the status listener, which broadcasts STATUS_CHANGE and marks the
        // cache as changed.
        cacheMap.setItemState(url, CacheItem.State.QUEUED);
        // spawn a downloader service to download the file
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        String filename = cacheMap.createFileName(url);
        // The generated name is recorded for the URL first, and TO_PATH is then read back through
        // getFilePath, so the downloader writes to the same path later lookups return.
        cacheMap.setFilePath(url, filename);
        // download file asynchronously
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI", url);
        intent.putExtra("com.ixvovel.ahadite.kodssiya.extra.TO_PATH", cacheMap.getFilePath(url));
        intent.putExtra("com.ixvovel.ahadite.kodssiya.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ixvovel.ahadite.kodssiya.extra.AUTOPLAY", autoplay);
        // Stamped with the file that is current now. If another cache becomes current before the
        // download ends, FileDownloaderReceiver sees a mismatch and passes the result to
        // AudioCacheUpdater.
        intent.putExtra("com.ixvovel.ahadite.kodssiya.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.ixvovel.ahadite.kodssiya.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.ixvovel.ahadite.kodssiya.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.ixvovel.ahadite.kodssiya.extra.OVERWRITE", false);
        ArrayList<String> unacceptables = new ArrayList<>();
        unacceptables.add("text/html");
        intent.putStringArrayListExtra("com.ixvovel.ahadite.kodssiya.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
        // spawn notification to keep service running; only a started downloader enters foreground
        // and counts in activeDownloads, so each count is balanced by finishDownload.
        showForeground(
          getNotificationBuilder()
            .setContentText("")
            .build()
        );
        startService(intent);
        addPendingUrl(url);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true whenever the URL is cached, whether or not a file was found, and before any
   * asynchronous delete finishes. Returns false with no map, an empty URL, no network, or a URL
   * that is not cached.
   */
  public final boolean deleteFromCache(final String url) {
    if (cacheMap != null) {
      if (url != null && url.length() > 0) {
        // Network is checked before anything else, so even deletes of local files are refused
        // while offline.
        if (!NetworkState.isAvailable()) {
          return false;
        }
        if (cacheMap.isCached(url)) {
          final String filePath = cacheMap.getFilePath(url);
          if (filePath != null && filePath.length() > 0) {
            File temp = new File(filePath);
            if (temp.exists()) {
              // delete file asynchronously; the callback keeps to this map, since onDestroy may
              // clear cacheMap before the task finishes
              final AudioCacheMap map = cacheMap;
              FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onComplete(boolean success) {
                  if (success) {
                    // On success the item is reset to unmerged and READY, the same reset used when
                    // no file existed.
                    map.setMerged(url, false);
                    map.setItemState(url, CacheItem.State.READY);
                    broadcastDeleted(url, filePath);
                  } else {
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                  }
                }
              });
              task.execute(filePath);
            } else {
              // nothing to delete, just reset the item
              cacheMap.setMerged(url, false);
              // No DELETED broadcast is sent when the file was already gone.
              cacheMap.setItemState(url, CacheItem.State.READY);
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  // Getters

  public final boolean isCached(String url) {
    // Every accessor from here to setMerged answers from the current map. Once onDestroy has
    // cleared it, they fall back to false, an empty CacheItem or an empty string, and the update
    // methods do nothing.
    if (cacheMap != null) {
      return cacheMap.isCached(url);
    }
    return false;
  }

  public final boolean isTracked(String url) {
    if (cacheMap != null) {
      return cacheMap.isTracked(url);
    }
    return false;
  }

  public final CacheItem getCacheItem(String url) {
    if (cacheMap != null) {
      return cacheMap.getItem(url);
    }
    return CacheItem.empty();
  }

  public final String getFilePath(String url) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(url);
    }
    return "";
  }

  public final String getFileName(String url) {
    if (cacheMap != null) {
      return cacheMap.getFileName(url);
    }
    return "";
  }

  public final void updateItem(String url, int duration) {
    if (cacheMap != null) {
      cacheMap.setItemSize(url, duration);
    }
  }

  public final void updateItem(String url, CacheItem.State state) {
    if (cacheMap != null) {
      cacheMap.setItemState(url, state);
    }
  }

  public final void updateItem(String url, int duration, CacheItem.State state) {
    if (cacheMap != null) {
      // Sets the int value and the state in a single map call.
      cacheMap.setItemSize(url, duration, state);
    }
  }

  public final void setMerged(String url, boolean flag) {
    if (cacheMap != null) {
      cacheMap.setMerged(url, flag);
    }
  }

  public final void setStatusListener(StatusListener listener) {
    externalListener = listener;
  }

  // Internal operations

  final void saveCache(String filename) {
    // Saves the current map under whatever name is given, so a name other than currentFilename
    // writes this map to that file.
    startSaver(filename, cacheMap);
  }

  private boolean hasPendingChanges() {
    // Example: a state change at time 1000 after a SAVED at 900 gives true; a SAVED at 1200 makes
    // it false until the next change.
    return (lastActivityTime > lastSaveTime);
  }

  private void saveCurrentIfChanged() {
    if (hasPendingChanges()) {
      saveCache(currentFilename);
    }
  }

  /**
   * Starts an AudioCacheLoader for filename unless the name is empty or that same load is already
   * running. During a save, the name is parked in pendingLoadFilename instead, replacing any
   * earlier one. AudioCacheLoaderReceiver handles the result.
   */
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0) {
      if (savingFilename != null && savingFilename.length() > 0) {
        // A load asked for while a save runs waits here; the saver receiver starts it.
        pendingLoadFilename = filename;
      } else if (!filename.equals(loadingFilename)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // remove from pending
        if (filename.equals(pendingLoadFilename)) {
          // Clears the parked name when this call is the one starting it, so it is not started a
          // second time.
          pendingLoadFilename = "";
        }
      }
    }
  }

  /**
   * Makes filename's map current. With no registered map, a new empty one is registered under
   * filename and a load is started to fill it. With a registered map, that map is adopted, first
   * absorbing the old current map when merge is true. currentFilename changes at the end in both
   * cases.
   */
  final void switchCacheFile(String filename, boolean merge) {
    AudioCacheMap map = getCacheMap(filename);
    if (map == null) {
      // Registering the empty map at once lets getCacheMap find it under filename while the load
      // runs.
      cacheMap = new AudioCacheMap(CACHE_SIZE, mapListener);
      cacheMap.statusListener = statusListener;
      registerCacheMap(filename, cacheMap);
      loadCache(filename);

    } else {
      // we have the map loaded
      map.removalListener = mapListener;
      map.statusListener = statusListener;
      if (merge && cacheMap != null) {
        // Skips merging a map into itself, which happens when the registered map is already the
        // current one.
        if (map != cacheMap) {
          map.mergeFrom(cacheMap);
        }
      }
      cacheMap = map;
    }
    currentFilename = filename;
  }

  /**
   * Folds the registered map for filename into the current cache. That map absorbs the current
   * map's entries and becomes current under currentFilename; the old file is then deleted, marked
   * not found and dropped from the registry. Returns false for an empty or current name, or when
   * no map is registered for it.
   */
  final boolean mergeCache(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
      AudioCacheMap map = getCacheMap(filename);
      if (map != null) {
        map.removalListener = mapListener;
        map.statusListener = statusListener;
        if (map != cacheMap && cacheMap != null) {
          map.mergeFrom(cacheMap);
        }
        cacheMap = map;
        // Re-registered under the current name, because filename's registry entry is removed
        // below.
        registerCacheMap(currentFilename, cacheMap);
        // delete cache file now, since its data was merged to current cache map
        File f = getFileStreamPath(filename);
        String filePath = f.getAbsolutePath();
        if (f.exists()) {
          // delete file asynchronously
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public final void onComplete(boolean success) {
              // result is ignored
            }
          });
          task.execute(filePath);
        }
        // The name is marked not found even when no file existed to delete.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
          cacheRegistry.remove(filename);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Each broadcast helper below sends one in-process AudioCache.broadcast.* event with the DEFAULT
   * category; DOWNLOADED, ALREADY_IN_CACHE and DELETED carry FROM_URI and TO_PATH.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvovel.ahadite.kodssiya.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(broadcast);
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvovel.ahadite.kodssiya.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * LOADED and CANCELLED carry the cache file name under FILENAME.
   */
  final void broadcastLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvovel.ahadite.kodssiya.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME", filename);
    broadcaster.sendBroadcast(broadcast);
  }

  final void broadcastCancelled(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvovel.ahadite.kodssiya.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME", filename);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE and no
   * ERROR_MESSAGE, so that extra can be absent on ERROR.
   */
  final void broadcastError() {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvovel.ahadite.kodssiya.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.FILE", "");
    broadcaster.sendBroadcast(broadcast);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvovel.ahadite.kodssiya.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * In the download and delete paths the key is a URL; like STATUS_CHANGE's URL, it goes out under
   * FILE.
   */
  final void broadcastErrorMessage(String key, String message) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixvovel.ahadite.kodssiya.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.ERROR_MESSAGE", message);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.FILE", key);
    broadcaster.sendBroadcast(broadcast);
  }

  // Keep track of URLs being downloaded

  final boolean isPending(String key) {
    // A null key and an absent set both give false.
    return (pendingUrls != null && key != null && pendingUrls.contains(key));
  }

  /**
   * Adding a URL twice keeps one entry, so a single removePendingUrl clears it.
   */
  private void addPendingUrl(String key) {
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    }
    pendingUrls.add(key);
  }

  /**
   * Removing a URL that is not present changes nothing.
   */
  private void removePendingUrl(String key) {
    if (pendingUrls != null) {
      pendingUrls.remove(key);
      if (pendingUrls.isEmpty()) {
        pendingUrls = null;
      }
    }
  }

  // Simplify loading and management of audio cache map objects

  public static void registerCacheMap(String filename, AudioCacheMap map) {
    // Registers map under filename, or unregisters the name when map is null; a null or empty name
    // is ignored. A later call for the same name replaces the earlier map.
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (map != null) {
          cacheRegistry.put(filename, map);
        } else {
          cacheRegistry.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for an empty name, a registry not yet created, or an unknown name.
   * switchCacheFile treats null as a cue to create a map; mergeCache treats it as failure.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry != null) {
        return cacheRegistry.get(filename);
      }
    }
    return null;
  }

  /**
   * apply writes asynchronously, so the flag is set in memory but not necessarily on disk when
   * this returns.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean(KEY_PREFIX_NOTFOUND + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Registers the map under filename and starts AudioCacheSaver. A repeat for the name already
   * being saved is ignored, but a save for another name starts even while one runs, and it
   * replaces savingFilename.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null) {
      if (!filename.equals(savingFilename)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME", filename);
        savingFilename = filename;
        // On Android O and later, a service started from the background must be started this way,
        // and the saver then has to call startForeground itself.
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * Takes the text after the last '/', or after the last backslash when there is no slash.
   * Example: "/data/cache/a1.mp3" gives "a1.mp3"; a string with no separator comes back whole, and
   * null gives "".
   */
  private static String fileNameOf(String filepath) {
    if (filepath == null) {
      return "";
    }
    int i = filepath.lastIndexOf('/');
    if (i < 0) {
      i = filepath.lastIndexOf('\\');
    }
    if (i >= 0) {
      return filepath.substring(i + 1);
    }
    return filepath;
  }

  /**
   * Built lazily on the "audio_cache" channel as an ongoing notification that alerts only once.
   * Because the builder is reused, text and progress set for one build carry over to the next
   * until they are set again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Every download calls startForeground with the same id, so the single notification is replaced
   * rather than a new one added.
   */
  private void showForeground(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Clamping at zero means an extra finish cannot make later downloads leave the foreground early.
   * At zero, unsaved changes are saved and the notification is removed.
   */
  private void finishDownload() {
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveCurrentIfChanged();
      // cancel the whole notification
      stopForeground(true);
    }
  }

  // Inner classes

  public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Handles downloader results. An event is applied when its job was tagged with the current
     * cache file or its URL is tracked in the current map. finishDownload runs only for
     * current-cache jobs or URLs still pending here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.AUDIO_CACHE_FILENAME");
      // Example: a job tagged "a.cache" that ends after a switch to "b.cache" gives false. It then
      // updates b's map only if b tracks the URL, and its DOWNLOADED result is also sent to
      // AudioCacheUpdater for "a.cache".
      boolean isCurrentCache = (filename != null && filename.equals(currentFilename));
      if ("com.ixvovel.ahadite.kodssiya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // handle download event for the active cache, or for a tracked item
          if (isCurrentCache || cacheMap.isTracked(fromUri)) {
            String toPath = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.TO_PATH");
            // DOWNLOADING also adds the URL to the pending set, so a later CANCELLED or ERROR for
            // it calls finishDownload.
            cacheMap.setItemState(fromUri, CacheItem.State.DOWNLOADING);
            // keep track of pending download
            addPendingUrl(fromUri);
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixvovel.ahadite.kodssiya.AudioCache.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.TO_PATH", toPath);
            broadcaster.sendBroadcast(broadcast);
          }
        }
      } else if ("com.ixvovel.ahadite.kodssiya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || cacheMap.isTracked(fromUri)) {
            String toPath = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.TO_PATH");
            // The merged flag and DOWNLOADED state are set before autoplay and the broadcast, so
            // both see the final state.
            cacheMap.setMerged(fromUri, true);
            cacheMap.setItemState(fromUri, CacheItem.State.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.ixvovel.ahadite.kodssiya.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixvovel.ahadite.kodssiya.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  // A cancelled PendingIntent is skipped without further action.
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                  // ignore
                }
              }
            }
            // Read before removePendingUrl, because after that call isPending would always be
            // false.
            final boolean removePending = (isCurrentCache || isPending(fromUri));
            // remove from pending
            removePendingUrl(fromUri);
            broadcastDownloaded(fromUri, toPath);
            if (removePending) {
              finishDownload();
            }
          }

          // Runs even if the URL was handled above. The job's own cache file is updated through
          // AudioCacheUpdater, whose results AudioCacheUpdaterReceiver handles.
          if (!isCurrentCache) {
            // update the other audio cache file
            String toPath = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.TO_PATH");
            if (filename != null && filename.length() > 0
                && toPath != null && toPath.length() > 0) {
              // The updater receives all the downloader's extras, including AUTOPLAY and
              // AUTOPLAY_INTENT, plus the cache file, the URL and the path under its own keys.
              Intent updateIntent = new Intent("com.ixvovel.ahadite.kodssiya.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
              }
              updateIntent.putExtra("com.ixvovel.ahadite.kodssiya.extra.AUDIO_CACHE_FILENAME", filename);
              updateIntent.putExtra("com.ixvovel.ahadite.kodssiya.extra.KEY", fromUri);
              updateIntent.putExtra("com.ixvovel.ahadite.kodssiya.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      } else if ("com.ixvovel.ahadite.kodssiya.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || cacheMap.isTracked(fromUri)) {
            // Missing byte counts read as 0.
            long progressBytes = intent.getLongExtra("com.ixvovel.ahadite.kodssiya.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.ixvovel.ahadite.kodssiya.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.TO_PATH");
            String displayName = (toPath != null) ? fileNameOf(toPath): "";
            Notification notification = getNotificationBuilder()
              .setContentText(displayName)
              .setProgress((int)totalBytes, (int)progressBytes, false)
              .build();
            // Updates the notification that showForeground posted under the same id.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.ixvovel.ahadite.kodssiya.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || cacheMap.isTracked(fromUri)) {
            cacheMap.setItemState(fromUri, CacheItem.State.CANCELLED);
            // Only current-cache jobs or pending URLs are finished, matching the DOWNLOADED path.
            if (isCurrentCache || isPending(fromUri)) {
              // remove from pending
              removePendingUrl(fromUri);
              finishDownload();
            }
          }
        }

      } else if ("com.ixvovel.ahadite.kodssiya.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || cacheMap.isTracked(fromUri)) {
            cacheMap.setItemState(fromUri, CacheItem.State.ERROR);
            String errorMessage = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.ERROR_MESSAGE");
            // A downloader message is passed on with the URL; without one, a bare ERROR with an
            // empty FILE is sent.
            if (errorMessage != null && errorMessage.length() > 0) {
              broadcastErrorMessage(fromUri, errorMessage);
            } else {
              broadcastError();
            }
            if (isCurrentCache || isPending(fromUri)) {
              // remove from pending
              removePendingUrl(fromUri);
              finishDownload();
            }
          }
        }
      }
    }
  }

  /**
   * Applies AudioCacheLoader results. LOADED with MERGE_AND_DELETE merges the named file into the
   * current cache through mergeCache; a plain LOADED is accepted only for the current file and
   * makes its map current. Other outcomes are reported only for the file being loaded, and
   * merge-and-delete failures are silent apart from marking a missing file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixvovel.ahadite.kodssiya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.ixvovel.ahadite.kodssiya.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            if (mergeCache(filename)) {
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }

          } else if (filename.equals(currentFilename)) {
            // With merge true, whatever the current map gathered while the load ran is folded into
            // the loaded map, when the two are different maps.
            switchCacheFile(filename, true);
            if (filename.equals(pendingLoadFilename)) {
              pendingLoadFilename = "";
            }
            // Counts the load as a change, so the next ONLY_IF_CHANGED save writes it back.
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }

      } else if ("com.ixvovel.ahadite.kodssiya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }

      } else if ("com.ixvovel.ahadite.kodssiya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.ixvovel.ahadite.kodssiya.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          // remember the missing file in shared prefs
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }

      } else if ("com.ixvovel.ahadite.kodssiya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.ixvovel.ahadite.kodssiya.extra.MERGE_AND_DELETE", false);
        if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * Ends a save; only results for savingFilename count. Every outcome clears the marker and then
   * starts any load parked in pendingLoadFilename.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixvovel.ahadite.kodssiya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Only a successful save moves lastSaveTime, which clears hasPendingChanges.
          lastSaveTime = System.currentTimeMillis();
          Intent broadcast = new Intent();
          broadcast.setAction("com.ixvovel.ahadite.kodssiya.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME", filename);
          broadcaster.sendBroadcast(broadcast);
          // Cleared before loadCache runs, because loadCache would otherwise park the name again.
          savingFilename = "";
          if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
            loadCache(pendingLoadFilename);
            // Reset after loadCache. This also covers a parked load that loadCache skipped because
            // the same file was already loading.
            pendingLoadFilename = "";
          }
        }

      } else if ("com.ixvovel.ahadite.kodssiya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
            loadCache(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }

      } else if ("com.ixvovel.ahadite.kodssiya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
            loadCache(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      }
    }
  }

  /**
   * Finishes downloads whose results went to another cache file through AudioCacheUpdater. On
   * SAVED, DOWNLOADED is broadcast whether or not the URL is pending here; only a pending URL
   * calls finishDownload.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixvovel.ahadite.kodssiya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.ixvovel.ahadite.kodssiya.extra.AUTOPLAY", false);
          // A URL no longer pending was finished, and its autoplay sent, by FileDownloaderReceiver.
          if (autoplay && isPending(fromUri)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixvovel.ahadite.kodssiya.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ex) {
                // ignore
              }
            }
          }
          // Checked after the autoplay step, which leaves the pending set unchanged; it decides
          // whether this event closes one foreground count.
          final boolean removePending = isPending(fromUri);
          if (removePending) {
            // remove from pending
            removePendingUrl(fromUri);
            broadcastDownloaded(fromUri, toPath);
            finishDownload();
          } else {
            broadcastDownloaded(fromUri, toPath);
          }
        }

      } else if ("com.ixvovel.ahadite.kodssiya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          // Cancel and error results only settle the pending count; no broadcast is sent for them.
          if (isPending(fromUri)) {
            // remove from pending
            removePendingUrl(fromUri);
            finishDownload();
          }
        }

      } else if ("com.ixvovel.ahadite.kodssiya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isPending(fromUri)) {
            // remove from pending
            removePendingUrl(fromUri);
            finishDownload();
          }
        }
      }
    }
  }
}
