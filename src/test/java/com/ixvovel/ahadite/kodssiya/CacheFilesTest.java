/*
 * Checks saving, loading and merging of cache files, which the service does by starting helper
 * services that the rig runs in turn. writeCacheFile builds a standalone AudioCacheMap of
 * downloaded, merged entries and saves it in the app's files folder, and read loads such a file
 * into a fresh map. Together they let tests prepare input and inspect output without going through
 * the service. The tests cover the SAVED and LOADED broadcasts, errors on missing or malformed
 * files, merging another file in and deleting it, a load that waits for a running save, and a
 * download that finishes after the current cache file changed.
 */
package com.ixvovel.ahadite.kodssiya;

import static com.ixvovel.ahadite.kodssiya.AudioCacheRig.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

  @Rule
  public final AudioCacheRig rig = new AudioCacheRig();

  /** Writes a cache file holding the URLs, downloaded and merged. */
  private File writeCacheFile(String filename, String... urls) throws IOException {
    // Capacity 8 holds every URL the tests pass, so nothing is evicted while writing.
    AudioCacheMap map = new AudioCacheMap(8, null);
    for (String url : urls) {
      // Names come from createFileName against this map, so two URLs ending in the same name still
      // get distinct files.
      map.setFilePath(url, map.createFileName(url));
      map.setMerged(url, true);
      map.setItemState(url, CacheItem.State.DOWNLOADED);
    }
    // getFileStreamPath resolves the plain name inside the app's private files folder, the same
    // place the service's FILENAME loads were read from in these tests.
    File file = rig.app.getFileStreamPath(filename);
    map.save(file);
    return file;
  }

  private AudioCacheMap read(String filename) throws IOException {
    AudioCacheMap map = new AudioCacheMap(8, null);
    map.load(rig.app.getFileStreamPath(filename));
    return map;
  }

  @Test
  public void saveCacheWritesTheMapToTheFile() throws Exception {
    // Duration 1234 is checked after reading the file back, to show it survives the round trip.
    rig.api.updateItem("http://x/a.mp3", 1234, CacheItem.State.DOWNLOADED);
    rig.api.setMerged("http://x/a.mp3", true);

    rig.command("SAVE_CACHE", "FILENAME", "a");
    // SAVE_CACHE only starts a helper service; the file is written once the rig runs it.
    rig.runServices();

    assertEquals("a", rig.last("SAVED").getStringExtra(P + "extra.FILENAME"));
    AudioCacheMap saved = read("a");
    assertTrue(saved.isCached("http://x/a.mp3"));
    assertEquals(1234, saved.getItem("http://x/a.mp3").duration);
    // With ONLY_IF_CHANGED and nothing changed since the last save, the service starts no helper
    // at all.
    Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE")
        .putExtra(P + "extra.FILENAME", "a").putExtra(P + "extra.ONLY_IF_CHANGED", true);
    rig.service.onStartCommand(onlyIfChanged, 0, 2);
    assertNull(shadowOf(rig.app).getNextStartedService());
  }

  @Test
  public void loadCacheMakesTheFileTheCurrentCache() throws Exception {
    writeCacheFile("b", "http://x/1.mp3", "http://x/2.mp3");

    rig.command("LOAD_CACHE", "FILENAME", "b");
    rig.runServices();

    assertEquals("b", rig.last("LOADED").getStringExtra(P + "extra.FILENAME"));
    assertTrue(rig.api.isCached("http://x/1.mp3"));
    assertTrue(rig.api.isCached("http://x/2.mp3"));
    // The loaded entry's path is joined with the cache folder: entry 2.mp3 becomes the directory
    // plus /2.mp3.
    assertEquals(rig.api.getDirectory() + "/2.mp3", rig.api.getFilePath("http://x/2.mp3"));
  }

  @Test
  public void loadingAMissingOrBrokenFileIsAnError() throws Exception {
    rig.command("LOAD_CACHE", "FILENAME", "missing");
    rig.runServices();
    // A missing file yields ERROR alone, with no STATUS_CHANGE or LOADED.
    assertEquals(Arrays.asList("ERROR"), rig.events());

    // Valid JSON whose items field is a number is also rejected with ERROR.
    Files.write(rig.app.getFileStreamPath("broken").toPath(), "{\"items\": 1}".getBytes("UTF-8"));
    rig.command("LOAD_CACHE", "FILENAME", "broken");
    rig.runServices();
    assertEquals(Arrays.asList("ERROR", "ERROR"), rig.events());
    // Outside the service, load reports a missing file by throwing FileNotFoundException.
    try {
      read("missing");
    } catch (FileNotFoundException expected) {
      return;
    }
    throw new AssertionError("a missing file must be reported as not found");
  }

  @Test
  public void mergeAndDeleteFoldsTheFileIntoTheCurrentCache() throws Exception {
    rig.api.updateItem("http://x/mine.mp3", CacheItem.State.DOWNLOADED);
    rig.api.setMerged("http://x/mine.mp3", true);
    File other = writeCacheFile("other", "http://x/theirs.mp3");

    // AudioCacheLoader started directly with MERGE_AND_DELETE adds the other file's entries to the
    // current cache, keeping its own, then deletes that file.
    rig.app.startService(new Intent(rig.app, AudioCacheLoader.class)
        .putExtra(P + "extra.FILENAME", "other").putExtra(P + "extra.MERGE_AND_DELETE", true));
    rig.runServices();

    assertTrue(rig.api.isCached("http://x/mine.mp3"));
    assertTrue(rig.api.isCached("http://x/theirs.mp3"));
    assertFalse(other.exists());
    assertEquals("other", rig.last("LOADED").getStringExtra(P + "extra.FILENAME"));
  }

  @Test
  public void aLoadAskedForDuringASaveWaitsForIt() throws Exception {
    writeCacheFile("d", "http://x/1.mp3");
    // A change to the map gives the save something to write; its helper is queued but not run yet.
    rig.api.updateItem("http://x/a.mp3", CacheItem.State.READY);
    rig.command("SAVE_CACHE", "FILENAME", "c");

    rig.command("LOAD_CACHE", "FILENAME", "d");

    // While the save is pending the load is held back, so only one service is queued.
    assertEquals(1, shadowOf(rig.app).getAllStartedServices().size());
    assertTrue(rig.runNextService());
    assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED"), rig.events());
    // Finishing the save starts the waiting load, so a second service is now queued.
    assertTrue(rig.runNextService());
    assertFalse(rig.runNextService());
    assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED", "LOADED"), rig.events());
    assertTrue(rig.api.isCached("http://x/1.mp3"));
  }

  @Test
  public void aDownloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception {
    // An empty cache file made current, so the download below is tagged with first.
    writeCacheFile("first");
    rig.command("LOAD_CACHE", "FILENAME", "first");
    rig.runServices();
    String url = rig.url("/a.mp3");
    rig.api.download(url);
    // The current cache file switches to second while the download is still queued.
    rig.command("LOAD_CACHE", "FILENAME", "second");

    // Two services run before the updater for the finished download is queued, carrying the URL as
    // KEY and the file's path as PATH.
    rig.runNextService();
    rig.runNextService();
    Intent update = shadowOf(rig.app).peekNextStartedService();
    assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
    assertEquals(url, update.getStringExtra(P + "extra.KEY"));
    rig.runServices();

    // The entry lands in first, the file the download was tagged with, while the current cache no
    // longer tracks the URL.
    AudioCacheMap first = read("first");
    assertTrue(first.isCached(url));
    assertEquals(update.getStringExtra(P + "extra.PATH"), first.getFilePath(url));
    assertFalse(rig.api.isTracked(url));
    assertEquals(url, rig.last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
  }
}
