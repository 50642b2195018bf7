package com.ixvovel.ahadite.kodssiya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it with
 * AudioCacheService under that name and broadcasts
 * com.ixvovel.ahadite.kodssiya.AudioCacheLoader.broadcast.LOADED; FILE_NOT_FOUND when the file is
 * missing, ERROR when it can't be read. Every broadcast carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME");
    String result = "ERROR";
    if (filename != null && filename.length() > 0) {
      AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
      try {
        map.load(getFileStreamPath(filename));
        AudioCacheService.registerCacheMap(filename, map);
        result = "LOADED";
      } catch (FileNotFoundException ex) {
        result = "FILE_NOT_FOUND";
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.ixvovel.ahadite.kodssiya.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.FILENAME", filename);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.ixvovel.ahadite.kodssiya.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
