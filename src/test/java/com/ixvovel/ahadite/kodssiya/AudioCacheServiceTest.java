/*
 * Checks AudioCacheService through the rig, and AudioCacheMap on its own. The tests cover the
 * notification channel and cache folder made at start, and status changes reaching both a bound
 * listener and a local broadcast. They also cover deletion under the network and cache rules, and
 * least-recently-used eviction once the map is over its capacity. The rest show the difference
 * between tracked and cached items and how file names are taken from URLs without clashing.
 */
package com.ixvovel.ahadite.kodssiya;

import static com.ixvovel.ahadite.kodssiya.AudioCacheRig.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  @Rule
  public final AudioCacheRig rig = new AudioCacheRig();

  @Test
  public void startMakesTheChannelAndTheMap() {
    NotificationManager manager = (NotificationManager)rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel id the service registers when started.
    assertNotNull(manager.getNotificationChannel("audio_cache"));
    assertTrue(rig.api.getDirectory().endsWith("kodssiya"));
  }

  @Test
  public void aBoundClientHearsStatusChanges() {
    final List<String> heard = new ArrayList<>();
    rig.api.setStatusListener((url, state) -> heard.add(url + " " + state));

    rig.api.updateItem("http://x/a.mp3", CacheItem.State.QUEUED);
    // Drained so anything posted to the main thread has run before the checks.
    AudioCacheRig.idle();

    assertEquals(Arrays.asList("http://x/a.mp3 QUEUED"), heard);
    assertEquals("QUEUED", rig.last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
    assertEquals("http://x/a.mp3", rig.last("STATUS_CHANGE").getStringExtra(P + "extra.FILE"));
  }

  @Test
  public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
    String url = rig.url("/a.mp3");
    rig.api.download(url);
    rig.runServices();
    File file = new File(rig.api.getFilePath(url));
    assertTrue(file.exists());

    // With no network the delete is refused and the file stays; an unknown URL is refused too, and
    // neither case sends DELETED.
    rig.setNetwork(false);
    assertFalse(rig.api.deleteFromCache(url));
    assertTrue(file.exists());
    rig.setNetwork(true);
    assertFalse(rig.api.deleteFromCache("http://x/unknown.mp3"));
    assertFalse(rig.events().contains("DELETED"));

    // Deleting through the service command is what removes the file and sends DELETED with both
    // the URL and the path.
    rig.command("DELETE", "FROM_URI", url);

    assertFalse(file.exists());
    assertEquals(url, rig.last("DELETED").getStringExtra(P + "extra.FROM_URI"));
    assertEquals(file.getAbsolutePath(), rig.last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    // After deletion the URL is still tracked, back in READY state, but no longer counted as
    // cached.
    assertEquals(CacheItem.State.READY, rig.api.getCacheItem(url).state);
    assertTrue(rig.api.isTracked(url));
    assertFalse(rig.api.isCached(url));

    rig.api.download(url);
    rig.runServices();
    // The item is fetched before the second delete and checked after onDestroy runs ahead of the
    // looper; it is READY at that point.
    CacheItem item = rig.api.getCacheItem(url);
    rig.service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
    rig.service.onDestroy();
    AudioCacheRig.idle();
    assertEquals(CacheItem.State.READY, item.state);
  }

  @Test
  public void aMapOverItsCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
    final List<String> removed = new ArrayList<>();
    // Capacity 2; the listener records each removal as URL, path and success flag.
    AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> removed.add(url + " " + path + " " + success));
    File dir = new File(map.getDirectory());
    dir.mkdirs();
    for (String name : new String[] {"1.mp3", "2.mp3"}) {
      map.setFilePath("http://x/" + name, name);
      assertTrue(new File(dir, name).createNewFile());
    }
    // Reading 1.mp3 makes it the most recently used, so 2.mp3 becomes the one to evict.
    map.getItem("http://x/1.mp3");

    // A third URL takes the map to three entries, one over capacity, so the least recently used
    // 2.mp3 entry is dropped, its file deleted and the removal reported with success true.
    map.setItemState("http://x/3.mp3", CacheItem.State.QUEUED);

    assertEquals(Arrays.asList("http://x/2.mp3 " + new File(dir, "2.mp3") + " true"), removed);
    assertFalse(new File(dir, "2.mp3").exists());
    assertTrue(map.isTracked("http://x/1.mp3"));
    assertFalse(map.isTracked("http://x/2.mp3"));
  }

  @Test
  public void onlyAMergedItemIsCached() {
    // A null removal listener is accepted.
    AudioCacheMap map = new AudioCacheMap(4, null);
    // DOWNLOADED alone makes the URL tracked but not cached; only setMerged with true makes it
    // cached.
    map.setItemState("http://x/a.mp3", CacheItem.State.DOWNLOADED);
    assertTrue(map.isTracked("http://x/a.mp3"));
    assertFalse(map.isCached("http://x/a.mp3"));
    map.setMerged("http://x/a.mp3", true);
    assertTrue(map.isCached("http://x/a.mp3"));
    assertFalse(map.isTracked("http://x/b.mp3"));
    // getItem on an unknown URL returns an item in READY state.
    assertEquals(CacheItem.State.READY, map.getItem("http://x/b.mp3").state);
  }

  @Test
  public void createFileNameNeverReusesATakenName() throws Exception {
    AudioCacheMap map = new AudioCacheMap(4, null);
    new File(map.getDirectory()).mkdirs();
    assertEquals("song.mp3", map.createFileName("http://x/a/song.mp3?v=1#t"));
    assertTrue(new File(map.getDirectory(), "song.mp3").createNewFile());
    // A file already on disk under that name pushes the next URL to song_1.mp3.
    assertEquals("song_1.mp3", map.createFileName("http://y/song.mp3"));
    map.setFilePath("http://y/song.mp3", "song_1.mp3");
    // A name taken only in the map, with no file on disk, counts as taken too, so the next URL
    // gets song_2.mp3.
    assertEquals("song_2.mp3", map.createFileName("http://z/song.mp3"));
    // A URL whose last segment is empty falls back to audio.
    assertEquals("audio", map.createFileName("http://z/"));
  }
}
