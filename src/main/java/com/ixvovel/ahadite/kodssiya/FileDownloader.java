/*
 * Runs each queued download on the IntentService's single worker thread, so requests never
 * overlap. onHandleIntent checks the target, opens the connection and rejects codes outside
 * 200..299 and listed MIME types, then hands the stream to transfer, which fills the ".part" file
 * and reports progress. The volatile cancelled flag, set by onDestroy on the main thread, is the
 * only state shared with that worker. A finished part file is renamed onto TO_PATH, and each
 * failure path deletes it.
 */
package com.ixvovel.ahadite.kodssiya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through LocalBroadcastManager
 * as com.ixvovel.ahadite.kodssiya.FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR. Every broadcast carries back the request's extras. The body goes to a
 * ".part" file first, so TO_PATH never holds a partial download.
 */
public class FileDownloader extends IntentService {

  /**
   * Minimum gap between PROGRESS broadcasts; a read that lands sooner only adds to the running
   * byte count.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 500;

  private volatile boolean cancelled;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onDestroy() {
    // Stops a transfer in progress, which then reports CANCELLED.
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (request == null) {
      return;
    }
    String fromUri = request.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.FROM_URI");
    String toPath = request.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.TO_PATH");
    File target = new File(toPath);
    // An existing file without OVERWRITE fails before any DOWNLOADING broadcast, so receivers see
    // ERROR alone.
    if (target.exists() && !request.getBooleanExtra("com.ixvovel.ahadite.kodssiya.extra.OVERWRITE", false)) {
      broadcastError(request, "File already exists: " + toPath);
      return;
    }
    broadcast(request, "DOWNLOADING");
    File part = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection)new URL(fromUri).openConnection();
      String accept = request.getStringExtra("com.ixvovel.ahadite.kodssiya.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // Asking for the code opens the connection; any code outside 200..299 ends as ERROR with the
      // code and status message.
      int code = connection.getResponseCode();
      if (code < 200 || code > 299) {
        broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
        return;
      }
      // Keeps only the media type, lowercased: "Audio/MPEG; charset=x" gives "audio/mpeg". A
      // missing Content-Type becomes "null" through String.valueOf, and list entries must match
      // exactly.
      String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
      ArrayList<String> unacceptables = request.getStringArrayListExtra("com.ixvovel.ahadite.kodssiya.extra.UNACCEPTABLE_MIME_TYPES");
      if (unacceptables != null && unacceptables.contains(mimeType)) {
        broadcastError(request, "Unacceptable MIME type " + mimeType + ": " + fromUri);
        return;
      }
      // getContentLength is -1 when the server sends no length; transfer then reports the bytes
      // read as the final total.
      if (!transfer(request, connection.getInputStream(), part, connection.getContentLength())) {
        part.delete();
        broadcast(request, "CANCELLED");
      } else if (part.renameTo(target)) {
        broadcast(request, "DOWNLOADED");
      } else {
        part.delete();
        broadcastError(request, "Unable to write " + toPath);
      }
    } catch (IOException ex) {
      // A connect, read or write failure deletes the part file, so nothing partial stays behind.
      part.delete();
      broadcastError(request, ex.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Copies the body into part, with PROGRESS broadcasts; false when cancelled on the way.
   */
  private boolean transfer(Intent request, InputStream in, File part, long totalBytes) throws IOException {
    OutputStream out = new FileOutputStream(part);
    try {
      byte[] buffer = new byte[16384];
      long progressBytes = 0;
      long lastProgressTime = 0;
      int count;
      // Cancellation is checked after each read and before the write, so at most one more buffer
      // is read once cancelled, and it is never written.
      while ((count = in.read(buffer)) != -1) {
        if (cancelled) {
          return false;
        }
        out.write(buffer, 0, count);
        progressBytes += count;
        long now = System.currentTimeMillis();
        // lastProgressTime starts at 0, so the first chunk always broadcasts; after that, at most
        // one PROGRESS goes out every 500 ms.
        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
          lastProgressTime = now;
          broadcastProgress(request, progressBytes, totalBytes);
        }
      }
      // A final PROGRESS always follows the last read; with an unknown length of -1 the total
      // becomes the bytes read, e.g. 40000 of 40000, so listeners reach full.
      broadcastProgress(request, progressBytes, (totalBytes > 0) ? totalBytes : progressBytes);
      // A cancel that arrives after the last read still counts, and the caller then deletes the
      // part file.
      return !cancelled;
    } finally {
      out.close();
      in.close();
    }
  }

  private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
    Intent broadcast = newBroadcast(request, "PROGRESS");
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.PROGRESS_BYTES", progressBytes);
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.TOTAL_BYTES", totalBytes);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  private void broadcastError(Intent request, String message) {
    Intent broadcast = newBroadcast(request, "ERROR");
    broadcast.putExtra("com.ixvovel.ahadite.kodssiya.extra.ERROR_MESSAGE", message);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  private void broadcast(Intent request, String event) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, event));
  }

  private static Intent newBroadcast(Intent request, String event) {
    Intent broadcast = new Intent("com.ixvovel.ahadite.kodssiya.FileDownloader.broadcast." + event);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying the request's extras lets a receiver tie each event to its FROM_URI and TO_PATH,
    // along with any extras the caller added.
    broadcast.putExtras(request);
    return broadcast;
  }
}
