package com.ixvovel.ahadite.kodssiya;

import android.app.PendingIntent;

/**
 * The operations that a client bound to AudioCacheService calls. onBind hands the service over
 * through a ServiceBinder.
 */
public interface AudioCacheApi {

  interface StatusListener {
    void onStatusChanged(String url, CacheItem.State state);
  }

  String getDirectory();

  boolean download(String url);

  boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean deleteFromCache(String url);

  boolean isCached(String url);

  boolean isTracked(String url);

  CacheItem getCacheItem(String url);

  String getFilePath(String url);

  String getFileName(String url);

  void updateItem(String url, int duration);

  void updateItem(String url, CacheItem.State state);

  void updateItem(String url, int duration, CacheItem.State state);

  void setMerged(String url, boolean flag);

  /**
   * Every item status change is passed on to listener, or to nobody when it is null.
   */
  void setStatusListener(StatusListener listener);
}
