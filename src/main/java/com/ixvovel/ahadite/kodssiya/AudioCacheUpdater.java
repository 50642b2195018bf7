package com.ixvovel.ahadite.kodssiya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action com.ixvovel.ahadite.kodssiya.AudioCacheUpdater.action.SET_DOWNLOADED records KEY as
 * downloaded to PATH in the cache file AUDIO_CACHE_FILENAME: in the map registered for it if there
 * is one, else in the file's own entries. It writes the file and broadcasts
 * com.ixvovel.ahadite.kodssiya.AudioCacheUpdater.broadcast.SAVED, or ERROR, with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

  private static final int NOTIFICATION_ID = 3;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || !"com.ixvovel.ahadite.kodssiya.AudioCacheUpdater.action.SET_DOWNLOADED"
        .equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.KEY");
    String path = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.PATH");
    String result = "ERROR";
    if (filename != null && filename.length() > 0 && key != null && path != null) {
      File file = getFileStreamPath(filename);
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      try {
        if (map == null) {
          map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
          try {
            map.load(file);
          } catch (FileNotFoundException ex) {
            // a new cache file
          }
        }
        map.setFilePath(key, new File(path).getName());
        map.setMerged(key, true);
        map.setItemState(key, CacheItem.State.DOWNLOADED);
        map.save(file);
        result = "SAVED";
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.ixvovel.ahadite.kodssiya.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
