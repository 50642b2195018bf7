package com.ixvovel.ahadite.kodssiya;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each audio URL to its CacheItem, least recently used first. Once the map holds more than
 * its capacity, the eldest entry is dropped and its file deleted. All methods lock the map, since
 * it is used from the main thread and from the saver's worker thread.
 *
 * A cache file, shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, is the JSON
 * object {"items": [{"url", "file", "duration", "state", "merged"}, ...]}, eldest entry first.
 */
public class AudioCacheMap {

  public interface RemovalListener {
    void onRemoved(String url, String filePath, boolean success);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  private static final String DIRECTORY_NAME = "kodssiya";

  volatile AudioCacheApi.StatusListener statusListener;
  volatile RemovalListener removalListener;

  private final int capacity;
  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(int capacity, RemovalListener listener) {
    this.capacity = capacity;
    this.removalListener = listener;
    this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= AudioCacheMap.this.capacity) {
          return false;
        }
        evict(eldest.getKey(), eldest.getValue());
        return true;
      }
    };
  }

  private void evict(String url, CacheItem item) {
    if (item.fileName.length() > 0) {
      File file = new File(getDirectory(), item.fileName);
      boolean success = !file.exists() || file.delete();
      RemovalListener listener = removalListener;
      if (listener != null) {
        listener.onRemoved(url, file.getAbsolutePath(), success);
      }
    }
  }

  /**
   * The map has no Context, so the folder is the app's own in the external storage's music folder.
   */
  public final String getDirectory() {
    File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    return new File(music, DIRECTORY_NAME).getAbsolutePath();
  }

  public final synchronized boolean isTracked(String url) {
    return items.containsKey(url);
  }

  public final synchronized boolean isCached(String url) {
    CacheItem item = items.get(url);
    return item != null && item.merged;
  }

  public final synchronized CacheItem getItem(String url) {
    CacheItem item = items.get(url);
    return (item != null) ? item : CacheItem.empty();
  }

  public final synchronized String getFileName(String url) {
    CacheItem item = items.get(url);
    return (item != null) ? item.fileName : "";
  }

  public final synchronized String getFilePath(String url) {
    String name = getFileName(url);
    return (name.length() > 0) ? new File(getDirectory(), name).getAbsolutePath() : "";
  }

  public final synchronized void setFilePath(String url, String fileName) {
    itemFor(url).fileName = fileName;
  }

  public final synchronized void setMerged(String url, boolean merged) {
    itemFor(url).merged = merged;
  }

  public final void setItemState(String url, CacheItem.State state) {
    setItem(url, null, state);
  }

  public final void setItemSize(String url, int duration) {
    setItem(url, duration, null);
  }

  public final void setItemSize(String url, int duration, CacheItem.State state) {
    setItem(url, duration, state);
  }

  /**
   * Creates the item for a new URL. A new item, or a state other than the item's, is reported to
   * statusListener.
   */
  private synchronized void setItem(String url, Integer duration, CacheItem.State state) {
    boolean created = !items.containsKey(url);
    CacheItem item = itemFor(url);
    if (duration != null) {
      item.duration = duration;
    }
    if (state != null && (created || item.state != state)) {
      item.state = state;
      AudioCacheApi.StatusListener listener = statusListener;
      if (listener != null) {
        listener.onStatusChanged(url, state);
      }
    }
  }

  private CacheItem itemFor(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem();
      items.put(url, item);
    }
    return item;
  }

  /**
   * A name that no file in the directory and no item has yet, keeping the URL's extension:
   * "http://host/a/song.mp3?x=1" gives "song.mp3", then "song_1.mp3" once that is taken.
   */
  public final synchronized String createFileName(String url) {
    String path = url.replaceFirst("[?#].*$", "");
    String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    String base = name;
    String extension = "";
    int dot = name.lastIndexOf('.');
    if (dot > 0) {
      base = name.substring(0, dot);
      extension = name.substring(dot);
    }
    if (base.length() == 0) {
      base = "audio";
    }
    String candidate = base + extension;
    for (int i = 1; isTaken(candidate); i++) {
      candidate = base + "_" + i + extension;
    }
    return candidate;
  }

  private boolean isTaken(String fileName) {
    if (new File(getDirectory(), fileName).exists()) {
      return true;
    }
    for (CacheItem item : items.values()) {
      if (fileName.equals(item.fileName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds the other map's items that this one lacks.
   */
  public final void mergeFrom(AudioCacheMap other) {
    List<Map.Entry<String, CacheItem>> entries = other.entries();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : entries) {
        if (!items.containsKey(entry.getKey())) {
          items.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }

  private synchronized List<Map.Entry<String, CacheItem>> entries() {
    return new ArrayList<>(items.entrySet());
  }

  // The cache file format

  final void save(File file) throws IOException {
    JSONArray array = new JSONArray();
    try {
      for (Map.Entry<String, CacheItem> entry : entries()) {
        CacheItem item = entry.getValue();
        array.put(new JSONObject()
            .put("url", entry.getKey())
            .put("file", item.fileName)
            .put("duration", item.duration)
            .put("state", item.state.name())
            .put("merged", item.merged));
      }
      String json = new JSONObject().put("items", array).toString();
      FileOutputStream out = new FileOutputStream(file);
      try {
        out.write(json.getBytes("UTF-8"));
      } finally {
        out.close();
      }
    } catch (JSONException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Adds the file's items to this map; FileNotFoundException when there is no such file.
   */
  final void load(File file) throws IOException {
    byte[] data = new byte[(int)file.length()];
    FileInputStream in = new FileInputStream(file);
    try {
      new DataInputStream(in).readFully(data);
    } finally {
      in.close();
    }
    try {
      JSONArray array = new JSONObject(new String(data, "UTF-8")).getJSONArray("items");
      synchronized (this) {
        for (int i = 0; i < array.length(); i++) {
          JSONObject object = array.getJSONObject(i);
          CacheItem item = new CacheItem();
          item.fileName = object.getString("file");
          item.duration = object.getInt("duration");
          item.state = CacheItem.State.valueOf(object.getString("state"));
          item.merged = object.getBoolean("merged");
          items.put(object.getString("url"), item);
        }
      }
    } catch (JSONException | IllegalArgumentException ex) {
      throw new IOException(ex);
    }
  }
}
