package com.ixvovel.ahadite.kodssiya;

/**
 * One entry of the audio cache map: the cached file's name inside the cache directory, the track's
 * duration, its download state and whether the file belongs to the cache (merged).
 */
public class CacheItem {

  public enum State {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public String fileName = "";
  public int duration;
  public State state = State.READY;
  public boolean merged;

  /**
   * Returns a new item for a URL that isn't tracked: no file, READY and not merged.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
