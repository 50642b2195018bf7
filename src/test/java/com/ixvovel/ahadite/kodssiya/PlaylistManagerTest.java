/*
 * Checks the playlist manager service, which expands playlists from resource arrays, saves them to
 * files, loads them back and reports each outcome as a local broadcast whose STATUS extra gives
 * the reason. The loaded playlist is reached through static methods, so startManager clears it
 * before each test. handle() calls onHandleIntent directly, drains the main looper and returns the
 * last broadcast. event() turns that broadcast into a short NAME STATUS string such as
 * PLAYLIST_NOT_LOADED STALE for comparison.
 */
package com.ixvovel.ahadite.kodssiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Actions and broadcasts use the class-based prefix, extras the shorter PlaylistManager one; the
   * preferences file is named by the former without its trailing dot.
   */
  private static final String MANAGER = "com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.";
  private static final String EXTRA = "com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };
  private ServiceController<Audioplayer_1621995525_113e6465f7_PlaylistManager> controller;

  @Before
  public void startManager() {
    // The loaded playlist is static and outlives a test, so each test starts with none.
    Audioplayer_1621995525_113e6465f7_PlaylistManager.setLoadedPlaylist(null);
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(MANAGER + "broadcast." + event);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    // Created without a start; most requests go straight through handle().
    controller = Robolectric.buildService(Audioplayer_1621995525_113e6465f7_PlaylistManager.class).create();
  }

  @After
  public void stopManager() {
    // Only the receiver is removed; the service is never destroyed.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
  }

  /** Handles the request as the service's worker thread would; returns its last broadcast. */
  private Intent handle(Intent request) {
    controller.get().onHandleIntent(request);
    shadowOf(Looper.getMainLooper()).idle();
    // Throws an index error if no broadcast has been recorded yet.
    return broadcasts.get(broadcasts.size() - 1);
  }

  private static Intent request(String action, String filename) {
    return new Intent(MANAGER + "action." + action).putExtra(EXTRA + "FILENAME", filename);
  }

  private static String event(Intent broadcast) {
    // A missing STATUS extra reads as null, which is how successes appear in the expected strings.
    return broadcast.getAction().substring((MANAGER + "broadcast.").length()) + " "
        + broadcast.getStringExtra(EXTRA + "STATUS");
  }

  /**
   * The four resource arrays supply files, titles, descriptions and track types;
   * SAVE_AFTER_EXPANDING makes expand write the file as well.
   */
  private Intent expand(String filename, boolean save) {
    return handle(request("EXPAND", filename)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save));
  }

  @Test
  public void expandSaveAndLoadAPlaylist() {
    // Expanding works on a playlist already loaded, here one with id p1 and extra x.
    Audioplayer_1621995525_113e6465f7_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("p1", "x").build());

    // With saving on, the first broadcast is PLAYLIST_EXPANDED and the last PLAYLIST_SAVED.
    assertEquals("PLAYLIST_SAVED null", event(expand("p1.json", true)));
    assertEquals("PLAYLIST_EXPANDED null", event(broadcasts.get(0)));
    Playlist expanded = Audioplayer_1621995525_113e6465f7_PlaylistManager.getLoadedPlaylist();
    assertEquals(2, expanded.tracks.size());
    assertEquals("Second track", expanded.tracks.get(1).title);
    assertEquals("track2.mp3", expanded.tracks.get(1).file);
    // The expanded playlist is also registered in AudioService.playlists under its id.
    assertEquals(expanded, AudioService.playlists.get("p1"));
    // Cleared so the load below has to read the file back.
    Audioplayer_1621995525_113e6465f7_PlaylistManager.setLoadedPlaylist(null);

    Intent loaded = handle(Audioplayer_1621995525_113e6465f7_PlaylistManager.createLoadIntent(app, "p1.json"));

    assertEquals("PLAYLIST_LOADED null", event(loaded));
    assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    // A file just saved loads as FRESH.
    assertEquals(LoadStatus.FRESH, Audioplayer_1621995525_113e6465f7_PlaylistManager.readStatus(app));
    Playlist playlist = Audioplayer_1621995525_113e6465f7_PlaylistManager.getLoadedPlaylist();
    assertEquals("x", playlist.extra);
    assertEquals("The first track of the playlist", playlist.tracks.get(0).description);
    assertEquals("audio", playlist.tracks.get(1).trackType);
  }

  @Test
  public void aPlaylistNotLoadedSaysWhy() throws Exception {
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", event(handle(Audioplayer_1621995525_113e6465f7_PlaylistManager.createLoadIntent(app, "none.json"))));

    Audioplayer_1621995525_113e6465f7_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("old", null).build());
    assertEquals("PLAYLIST_SAVED null", event(handle(request("SAVE", "old.json"))));
    // The saved file is at least 20 ms old, while the load allows only 5 ms of age, so it is
    // reported STALE.
    Thread.sleep(20);
    Intent stale = request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
    assertEquals("PLAYLIST_NOT_LOADED STALE", event(handle(stale)));

    // With no FILENAME the result is ERROR rather than PLAYLIST_NOT_LOADED.
    assertEquals("ERROR ERROR_LOADING", event(handle(request("LOAD", null))));
    // An empty file exists but can't be read as a playlist, so it gives ERROR_LOADING rather than
    // the missing file's NOT_FOUND.
    app.openFileOutput("bad.json", Context.MODE_PRIVATE).close();
    assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", event(handle(request("LOAD", "bad.json"))));
  }

  @Test
  public void expandingOrSavingNothingIsAnError() {
    // With no playlist loaded, both expanding and saving fail.
    assertEquals("ERROR ERROR_EXPANDING", event(expand("p.json", false)));
    assertEquals("ERROR ERROR_SAVING", event(handle(request("SAVE", "p.json"))));
  }

  @Test
  public void cancelStopsTheNextLoad() {
    // CANCEL goes through startCommand so onStartCommand sees it; the next LOAD then reports
    // CANCELLED_LOADING and the service stops itself.
    controller.withIntent(request("CANCEL", null)).startCommand(0, 2);

    assertEquals("ERROR CANCELLED_LOADING", event(handle(request("LOAD", "p.json"))));
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }

  @Test
  public void statusQueriesFollowTheStoredStatus() {
    Audioplayer_1621995525_113e6465f7_PlaylistManager manager = controller.get();
    Audioplayer_1621995525_113e6465f7_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("q", null).build());
    handle(request("SAVE", "q.json"));
    // After a finished save, the saving query is false.
    assertFalse(Audioplayer_1621995525_113e6465f7_PlaylistManager.isSavingOrExpanding(manager));
    // Writing the STATUS preference directly drives the static queries without running a request.
    app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE)
        .edit().putString("STATUS", "EXPANDING").commit();
    // EXPANDING makes all three queries true; LOADING only isLoadingOrExpanding.
    assertTrue(Audioplayer_1621995525_113e6465f7_PlaylistManager.isExpanding(manager));
    assertTrue(Audioplayer_1621995525_113e6465f7_PlaylistManager.isLoadingOrExpanding(manager));
    assertTrue(Audioplayer_1621995525_113e6465f7_PlaylistManager.isSavingOrExpanding(manager));
    app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE)
        .edit().putString("STATUS", "LOADING").commit();
    assertFalse(Audioplayer_1621995525_113e6465f7_PlaylistManager.isExpanding(manager));
    assertTrue(Audioplayer_1621995525_113e6465f7_PlaylistManager.isLoadingOrExpanding(manager));
    assertFalse(Audioplayer_1621995525_113e6465f7_PlaylistManager.isSavingOrExpanding(manager));
  }
}
