package com.ixvovel.ahadite.kodssiya;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, then
 * broadcasts com.ixvovel.ahadite.kodssiya.AudioCacheSaver.broadcast.SAVED, or ERROR when there is
 * no map or the write fails. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

  private static final int NOTIFICATION_ID = 2;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * The notification of a cache file service in the foreground, on AudioCacheService's channel.
   */
  static Notification foregroundNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setSmallIcon(android.R.drawable.ic_menu_save)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setShowWhen(false)
        .build();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(NOTIFICATION_ID, foregroundNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    String result = "ERROR";
    if (map != null) {
      try {
        map.save(getFileStreamPath(filename));
        result = "SAVED";
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.ixvovel.ahadite.kodssiya.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
