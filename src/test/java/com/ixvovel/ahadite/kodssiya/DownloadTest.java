/*
 * Checks downloading through AudioCacheService and FileDownloader against the rig's local server.
 * Downloads go through the bound API, which queues one service start per URL; the rig runs them in
 * turn. The tests then inspect the files, the states heard by the listener, the recorded
 * broadcasts, the notification text and the foreground state. Other tests drive FileDownloader
 * alone: refusing to overwrite a file, and being destroyed mid-transfer by a second server that
 * stalls halfway until released.
 */
package com.ixvovel.ahadite.kodssiya;

import static com.ixvovel.ahadite.kodssiya.AudioCacheRig.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

  @Rule
  public final AudioCacheRig rig = new AudioCacheRig();

  @Test
  public void downloadsLandInTheCacheFolder() throws Exception {
    final List<String> states = new ArrayList<>();
    rig.api.setStatusListener((url, state) -> states.add(state.name()));
    final List<String> shown = new ArrayList<>();
    final NotificationManager manager = (NotificationManager)rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
    IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Reads the notification at the moment each progress broadcast arrives, so the list shows
        // which file name was showing during each transfer.
        Notification shownNow = shadowOf(manager).getNotification(R.id.audio_download_notification);
        shown.add(shownNow.extras.getString(Notification.EXTRA_TEXT));
      }
    }, progress);
    String a = rig.url("/a.mp3");
    String b = rig.url("/b.ogg");
    // Immutable pending broadcast handed to the first download only; the checks below show it sent
    // exactly once.
    PendingIntent play = PendingIntent.getBroadcast(rig.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

    assertTrue(rig.api.download(a, false, true, play));
    assertTrue(rig.api.download(b));
    rig.runNextService();
    // Still in the foreground between the two transfers, with b waiting.
    assertFalse(shadowOf(rig.service).isForegroundStopped());
    rig.runNextService();

    for (String url : new String[] {a, b}) {
      File file = new File(rig.api.getFilePath(url));
      assertEquals(rig.api.getDirectory(), file.getParent());
      assertArrayEquals(AudioCacheRig.AUDIO, Files.readAllBytes(file.toPath()));
      assertTrue(rig.api.isCached(url));
    }
    // Both URLs are queued up front, then each goes DOWNLOADING and DOWNLOADED in turn.
    assertEquals(Arrays.asList("QUEUED", "QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), states);
    // Every state change sends STATUS_CHANGE, followed by the matching named broadcast when a
    // transfer starts or ends.
    assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE",
        "DOWNLOADED", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), rig.events());
    assertEquals(b, rig.last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    assertEquals(rig.api.getFilePath(b), rig.last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    assertEquals(rig.api.getFilePath(b), rig.last("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
    assertTrue(shown.contains("a.mp3") && shown.contains("b.ogg"));
    assertEquals("test.PLAY", shadowOf(rig.app).getBroadcastIntents().get(0).getAction());
    assertEquals(1, shadowOf(rig.app).getBroadcastIntents().size());
    // Foreground ends once no transfer is left.
    assertTrue(shadowOf(rig.service).isForegroundStopped());
  }

  @Test
  public void aCachedUrlOrNoNetworkStartsNoTransfer() throws Exception {
    String a = rig.url("/a.mp3");
    rig.api.download(a);
    rig.runServices();

    // A second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE and leaves the service out of the
    // foreground.
    rig.command("DOWNLOAD", "FROM_URI", a);
    assertEquals(a, rig.last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
    assertTrue(shadowOf(rig.service).isForegroundStopped());
    rig.setNetwork(false);
    // Offline, download returns false, starts no service and doesn't enter the foreground.
    assertFalse(rig.api.download(rig.url("/b.ogg")));
    assertNull(shadowOf(rig.app).getNextStartedService());
    assertTrue(shadowOf(rig.service).isForegroundStopped());

    rig.setNetwork(true);
    rig.api.download(rig.url("/b.ogg"));
    // Back online, a queued download puts the service in the foreground before any transfer runs.
    assertFalse(shadowOf(rig.service).isForegroundStopped());
    rig.runServices();
    assertTrue(shadowOf(rig.service).isForegroundStopped());
  }

  @Test
  public void anHttpErrorOrAnHtmlPageIsAnError() throws Exception {
    // /missing.mp3 gets 404 and /page.mp3 a 200 HTML page; both end in ERROR, with the URL in FILE
    // and the cause in ERROR_MESSAGE, and leave no file behind.
    for (String url : new String[] {rig.url("/missing.mp3"), rig.url("/page.mp3")}) {
      rig.api.download(url);
      rig.runServices();

      String message = rig.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
      assertEquals(url, rig.last("ERROR").getStringExtra(P + "extra.FILE"));
      assertTrue(message, message.contains(url.endsWith("missing.mp3") ? "HTTP 404" : "text/html"));
      assertEquals(CacheItem.State.ERROR, rig.api.getCacheItem(url).state);
      assertFalse(new File(rig.api.getFilePath(url)).exists());
    }
  }

  /**
   * Only the two extras FileDownloader reads when driven directly; the intent has no action.
   */
  private static Intent request(String url, File target) {
    return new Intent().putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TO_PATH", target.getPath());
  }

  /**
   * The receiver is never unregistered, so it records for the rest of the test.
   */
  private static List<Intent> downloaderEvents(Context context) {
    final List<Intent> events = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
      filter.addAction(P + "FileDownloader.broadcast." + event);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        events.add(intent);
      }
    }, filter);
    return events;
  }

  @Test
  public void theDownloaderNeverReplacesAnExistingFile() throws Exception {
    List<Intent> events = downloaderEvents(rig.app);
    // A one-byte file already at the target path; after the request it must still be one byte
    // long.
    File target = new File(rig.app.getFilesDir(), "kept.mp3");
    Files.write(target.toPath(), new byte[] {1});
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();

    downloader.onHandleIntent(request(rig.url("/a.mp3"), target));
    AudioCacheRig.idle();

    // The downloader's first broadcast is ERROR, with no DOWNLOADING ahead of it.
    assertEquals(P + "FileDownloader.broadcast.ERROR", events.get(0).getAction());
    assertEquals(1, target.length());
  }

  @Test
  public void stoppingTheDownloaderCancelsTheTransfer() throws Exception {
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch resume = new CountDownLatch(1);
    HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Length 0 means a chunked body of unknown length. One block is sent, started is signalled,
    // then the handler waits up to 10 s before the second block, holding the transfer open
    // mid-body while the service is destroyed.
    slow.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(AudioCacheRig.AUDIO);
        out.flush();
        started.countDown();
        resume.await(10, TimeUnit.SECONDS);
        out.write(AudioCacheRig.AUDIO);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    });
    slow.start();
    List<Intent> events = downloaderEvents(rig.app);
    File target = new File(rig.app.getFilesDir(), "slow.mp3");
    ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
    Intent request = request("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3", target);
    // onHandleIntent blocks for the whole transfer, so it runs on its own thread while the test
    // thread destroys the service.
    Thread worker = new Thread(() -> controller.get().onHandleIntent(request));
    worker.start();
    // Waits until the first block is out, so the destroy lands mid-transfer.
    started.await(10, TimeUnit.SECONDS);

    // Destroy first, then release the server so the worker's blocked read gets data again; join
    // waits at most 10 s.
    controller.destroy();
    resume.countDown();
    worker.join(10000);
    slow.stop(0);
    AudioCacheRig.idle();

    // The last broadcast is CANCELLED, and neither the target nor its .part file remains.
    assertEquals(P + "FileDownloader.broadcast.CANCELLED", events.get(events.size() - 1).getAction());
    assertFalse(target.exists());
    assertFalse(new File(target.getPath() + ".part").exists());
  }
}
