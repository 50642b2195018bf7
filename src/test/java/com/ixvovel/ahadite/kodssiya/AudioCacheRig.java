/*
 * Sets up, for each test, a running AudioCacheService, its bound API, a recorder of its local
 * broadcasts and a local HTTP server, and tears them all down afterwards. before() fills the audio
 * bytes, starts the server, makes AsyncTask work run inline, starts the service with a START
 * intent and binds it. Tests then call command() to hand an action to the running service and
 * runServices() to play Android's part for each service it starts, in order. Every step ends by
 * draining the main looper, so broadcasts have reached the recorder before a test reads events()
 * or last().
 */
package com.ixvovel.ahadite.kodssiya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A test rule: AudioCacheService started and bound as Android would, with Android's part done by hand: each
 * service that it starts is created and its intent handled as the worker thread would. A server on
 * 127.0.0.1 serves /a.mp3, /b.ogg, /page.mp3 (HTML) and 404 for anything else.
 */
class AudioCacheRig extends ExternalResource {

  /**
   * Prefix shared by the package's actions, extras and broadcasts; tests build names such as P +
   * "extra.FROM_URI" from it.
   */
  static final String P = "com.ixvovel.ahadite.kodssiya.";
  /**
   * Bytes served for both audio paths, filled in before() with the low byte of each index, so
   * index 256 wraps back to 0; tests compare downloaded files with it byte for byte.
   */
  static final byte[] AUDIO = new byte[40000];

  final Application app = RuntimeEnvironment.getApplication();
  ServiceController<AudioCacheService> controller;
  AudioCacheService service;
  AudioCacheApi api;
  /**
   * Every broadcast the recorder matched, in order of arrival.
   */
  final List<Intent> broadcasts = new ArrayList<>();
  HttpServer server;
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  @Override
  @SuppressWarnings("unchecked")
  protected void before() throws Exception {
    for (int i = 0; i < AUDIO.length; i++) {
      AUDIO[i] = (byte)i;
    }
    // Port 0 asks the system for a free port; url() reads back the one assigned.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Only the two audio paths get audio bytes and an audio type; /page.mp3 gets the HTML body
      // with status 200, and every other path gets the same HTML with 404, which lets tests
      // provoke both error kinds.
      boolean audio = path.equals("/a.mp3") || path.equals("/b.ogg");
      byte[] body = audio ? AUDIO : "<html>not audio</html>".getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
      exchange.sendResponseHeaders(audio || path.equals("/page.mp3") ? 200 : 404, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // Runs AsyncTask work on the calling thread, so such work has finished before the call that
    // started it returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Created and started once with the START action and start id 1, as Android would on the first
    // startService.
    controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START"))
        .create().startCommand(0, 1);
    service = controller.get();
    // onBind yields a ServiceBinder, and its getService gives the API object the tests call.
    api = ((ServiceBinder<AudioCacheApi>)service.onBind(new Intent())).getService();
    IntentFilter filter = new IntentFilter();
    // A filter must hold every category an intent carries, so without the default category,
    // broadcasts that carry it would not match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
        "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
      filter.addAction(P + "AudioCache.broadcast." + event);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /**
   * Extras come as name, value pairs, each name prefixed with P + "extra."; an odd count throws on
   * the last name. The intent goes straight to onStartCommand with start id 1, then the looper is
   * drained so resulting broadcasts are recorded.
   */
  void command(String action, String... extras) {
    Intent intent = new Intent(P + "AudioCache.action." + action);
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
    }
    service.onStartCommand(intent, 0, 1);
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Android's part for the next service started, or false when there is none. */
  boolean runNextService() throws Exception {
    // Robolectric queues the services the application was asked to start; each call takes the
    // oldest one off.
    Intent intent = shadowOf(app).getNextStartedService();
    if (intent == null) {
      return false;
    }
    // The class named in the intent is created fresh and its protected onHandleIntent called by
    // reflection, doing the work Android's worker thread would; the started service is never
    // destroyed afterwards.
    Class<?> type = Class.forName(intent.getComponent().getClassName());
    Object started = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    handle.invoke(started, intent);
    idle();
    return true;
  }

  /**
   * Loops until the queue is empty, so a service started by another service is run as well.
   */
  void runServices() throws Exception {
    while (runNextService()) {
      // each in turn
    }
  }

  /**
   * Strips the broadcast prefix, so tests compare short names like DOWNLOADED in order of arrival.
   */
  List<String> events() {
    List<String> events = new ArrayList<>();
    for (Intent intent : broadcasts) {
      events.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
    }
    return events;
  }

  /**
   * Scans every broadcast and keeps the latest match, or returns null when none has that name.
   */
  Intent last(String event) {
    Intent found = null;
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(P + "AudioCache.broadcast." + event)) {
        found = intent;
      }
    }
    return found;
  }

  void setNetwork(boolean available) {
    // EXTRA_NO_CONNECTIVITY is the opposite of available: false means the network is up.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !available));
    idle();
  }

  @Override
  protected void after() {
    // Network reported back on before the receiver is removed and the service destroyed.
    setNetwork(true);
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    controller.destroy();
    server.stop(0);
  }
}
