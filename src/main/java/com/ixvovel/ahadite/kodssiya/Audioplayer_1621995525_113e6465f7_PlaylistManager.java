package com.ixvovel.ahadite.kodssiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlist files.
 */
public class Audioplayer_1621995525_113e6465f7_PlaylistManager
    extends IntentService
{
    /**
     * Static so the playlist outlives each service instance, which ends once its queue drains. It
     * is written by setLoadedPlaylist, broadcastLoaded and broadcastExpanded, and read by the
     * EXPAND and SAVE actions.
     */
    private static Playlist loadedPlaylist;

    /**
     * Create an Intent for loading a playlist file (asynchronously) in a background thread.
     *
     * @param context the context to wrap in the Intent
     * @param sourceName the name of the playlist file to be loaded
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String sourceName) {
        // The action string must match the one compared in onHandleIntent, or the request is
        // ignored there.
        Intent intent = new Intent("com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.action.LOAD",
                                   null, context,
                                   Audioplayer_1621995525_113e6465f7_PlaylistManager.class);
        intent.putExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.FILENAME", sourceName);
        // Zero makes loadPlaylist accept a file of any age. Without this extra the handler would
        // use its default of one day.
        intent.putExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Read the status of playlist handling (loading, expanding, saving, etc.).
     *
     * @param contextWrapper the {@link ContextWrapper} to inspect for the status
     * @return a {@code LoadStatus} value indicating the status of playlist handling
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences;
        LoadStatus result = LoadStatus.UNKNOWN;

        // This is the same preferences file persistStatus writes, so the last status stays
        // readable after the service has stopped.
        preferences = contextWrapper.getSharedPreferences(
            "com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager",
            MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text names no current
                // LoadStatus constant, for example after a constant is renamed.
                result = LoadStatus.valueOf(preferences.getString("STATUS",
                                                                  LoadStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Get the namespace prefix used by this service.
     *
     * @return the namespace prefix
     */
    public static String getExtraPrefix() {
        return "com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.";
    }

    /**
     * Explicitly set the most recently loaded (and expanded) playlist.
     *
     * @param playlist a loaded {@code Playlist} (or Null)
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Save a playlist to a file.
     *
     * @param playlist the playlist {@code Object} to save (or null).
     * @param sourceName the name of the playlist file to save.
     */
    private void savePlaylist(Playlist playlist, String sourceName) {
        // (bail without saving if the playlist or its filename are not valid)
        if (playlist == null || sourceName == null || "".equals(sourceName)) {
            // The status is set before broadcasting because broadcastError copies the current
            // status into its STATUS extra.
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(sourceName, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the running loader alone.
        setStatus(LoadStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, sourceName);
            // SAVED is recorded only when save returns without an IOException.
            setStatus(LoadStatus.SAVED);
            broadcastSaved(sourceName);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(sourceName, null);
        }
    }

    private LocalBroadcastManager broadcastManager;
    // the most recent playlist loader or saver (or null)
    private volatile Playlist.PlaylistLoader loader;
    // the most recent playlist expander (or null)
    private volatile Playlist.PlaylistExpander expander;
    // the current load status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    // the cancel flag
    private volatile boolean cancelled;

    public Audioplayer_1621995525_113e6465f7_PlaylistManager() {
        super(Audioplayer_1621995525_113e6465f7_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        // Every broadcast uses broadcastManager, and onCreate runs before any intent reaches
        // onHandleIntent.
        super.onCreate();
        // get the broadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Save the current load status.
     * @param statusValue the {@code LoadStatus} value to set
     */
    private void setStatus(LoadStatus statusValue) {
        // The field feeds broadcasts and onDestroy, and the persisted copy feeds readStatus. Keep
        // both updates together so they never disagree.
        status = statusValue;
        persistStatus("STATUS", statusValue);
    }

    /**
     * Load a playlist file.
     *
     * @param sourceName the name of the playlist file to be loaded
     * @param maxAgeMillis the maximum age (in milliseconds) of a satisfactory playlist
     *                     file. A loaded file older than this age will not be returned.
     *                     A value of zero means any age is acceptable.
     *
     * @return the loaded playlist {@code Object} or null
     */
    private Playlist loadPlaylist(String sourceName, long maxAgeMillis) {
        // Null covers cancellation, a FAILED loader, a stale file, a missing file and I/O errors.
        // Callers tell these apart by the status and the loader.
        Playlist result = null;
        long currentTimeMillis;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return result;
        }

        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the file's age.
            currentTimeMillis = System.currentTimeMillis();

            loader.load(this, sourceName);

            // The age is currentTimeMillis minus loader.timestamp. With maxAgeMillis 86400000 and
            // a timestamp 3600000 ms old, the age is within range and the file is FRESH. A
            // timestamp in the future gives a negative age and counts as STALE.
            if (!loader.isCancelled() &&
                loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                // if timestamped check if too old
                if (maxAgeMillis <= 0 ||
                    ((currentTimeMillis - loader.timestamp) >= 0 &&
                     (currentTimeMillis - loader.timestamp) <= maxAgeMillis)) {
                    result = new Playlist(loader, this);
                    setStatus(LoadStatus.FRESH);
                    // Only fresh playlists are registered with AudioService.
                    AudioService.addPlaylist(result);
                }
                else {
                    setStatus(LoadStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException catch, because FileNotFoundException
            // is its subclass.
            setStatus(LoadStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return result;
    }


    /**
     * Persist the current load status to a {@code SharedPreferences} file.
     * @param key the key for the status value
     * @param value the {@code LoadStatus} value to set
     */
    private void persistStatus(String key, LoadStatus value) {
        SharedPreferences preferences = getSharedPreferences(
            "com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager",
            MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks until the value is written, which is acceptable on the worker
                // thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that a playlist file has been loaded successfully.
     *
     * @param sourceName the name of the playlist file that was loaded
     * @param playlist the {@code Playlist} instance that was loaded
     */
    private void broadcastLoaded(String sourceName, Playlist playlist) {
        // broadcast a message that the playlist has finished loading
        Intent intent = new Intent();

        intent.setAction("com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // set the member reference to the instance that was loaded
        loadedPlaylist = playlist;

        intent.putExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.FILENAME", sourceName);
        // playlist must not be null here. onHandleIntent calls this only with a non-null result.
        intent.putExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a playlist file has not been loaded.
     *
     * @param sourceName the name of the playlist file that was not loaded
     */
    private void broadcastNotLoaded(String sourceName) {
        // broadcast a message that the playlist was not loaded
        Intent intent = new Intent();

        intent.setAction("com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra tells receivers why loading failed, for example STALE or NOT_FOUND.
        intent.putExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.FILENAME", sourceName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a playlist file has been saved successfully.
     *
     * @param sourceName the name of the playlist file that was saved
     */
    private void broadcastSaved(String sourceName) {
        // broadcast a message that the playlist was saved
        Intent intent = new Intent();

        intent.setAction("com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // only the filename is set as an extra
        intent.putExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.FILENAME", sourceName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a playlist has been expanded.
     *
     * @param playlist the expanded {@code Playlist}
     */
    private void broadcastExpanded(Playlist playlist) {
        // broadcast a message that the playlist was expanded
        Intent intent = new Intent();

        intent.setAction("com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // set the member reference to the instance that was expanded
        loadedPlaylist = playlist;
        intent.putExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a playlist handling operation (loading, expanding,
     * saving, etc.) failed or was cancelled.
     *
     * @param sourceName the name of the playlist file that was processed (or null)
     * @param playlistId the playlist id of the {@code Playlist} that was expanded or
     *                   saved (or null)
     */
    private void broadcastError(String sourceName, String playlistId) {
        // broadcast a message that playlist handling encountered an error
        Intent intent = new Intent();

        intent.setAction("com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, so this extra carries the specific error or cancellation.
        intent.putExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.STATUS", status.name());

        // Null values are left out entirely, so receivers can check for the extra's presence.
        if (sourceName != null) {
            intent.putExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.FILENAME", sourceName);
        }

        if (playlistId != null) {
            intent.putExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the most recently loaded (and expanded) playlist.
     *
     * @return the loaded {@code Playlist} (or Null)
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Is there an indication that a playlist is currently being expanded?
     *
     * @param contextWrapper the {@link ContextWrapper} to inspect for expansion status
     *
     * @return {@code boolean}
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reads the persisted status, which remains after the service stops.
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    /**
     * Is there an indication that a playlist is currently being loaded (or expanded)?
     *
     * @param contextWrapper the {@link ContextWrapper} to inspect for load status
     *
     * @return {@code boolean}
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);

        return (status == LoadStatus.LOADING ||
                status == LoadStatus.EXPANDING);
    }

    /**
     * Is there an indication that a playlist is currently being saved (or expanded)?
     *
     * @param contextWrapper the {@link ContextWrapper} to inspect for save status
     *
     * @return {@code boolean}
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);

        return (status == LoadStatus.SAVING ||
                status == LoadStatus.EXPANDING);
    }

    /**
     * Only PENDING or RUNNING loaders and expanders are cancelled. onHandleIntent checks
     * isCancelled afterwards and reports the request as cancelled.
     */
    @Override
    public void onDestroy() {
        // if saving, let the loader finish; otherwise cancel a running loader
        if (status != LoadStatus.SAVING &&
            loader != null &&
            (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
             loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // cancel a running expander
        if (expander != null &&
            (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
             expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }

        // super runs last, after the cancel flags have been set.
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param workIntent the Intent passed to the service
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // (nothing to do without an Intent)
        if (workIntent == null) {
            return;
        }

        final String action = workIntent.getAction();

        if ("com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.action.LOAD".equals(action)) {
            // set the loading status
            setStatus(LoadStatus.LOADING);

            Playlist loadedPlaylist;
            String sourceName = workIntent.getStringExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.FILENAME");
            // If the extra is absent, the limit defaults to one day. createLoadIntent always
            // passes 0.
            long maxAgeMillis = workIntent.getLongExtra("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                        DateUtils.DAY_IN_MILLIS);

            // load a playlist file
            if (sourceName != null && !"".equals(sourceName)) {
                loadedPlaylist = loadPlaylist(sourceName, maxAgeMillis);
            }
            else {
                // A null or empty filename is reported without attempting a load. The FILENAME
                // extra is omitted when the name is null.
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(sourceName, null);
                return;
            }

            // Cancellation is checked before the result, so a cancelled request is never broadcast
            // as loaded, even if a playlist was produced.
            if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(sourceName, null);
            }
            else if (loadedPlaylist != null) {
                broadcastLoaded(sourceName, loadedPlaylist);
            }
            else {
                // A null result without cancellation is reported as NOT_LOADED, together with the
                // status loadPlaylist left.
                broadcastNotLoaded(sourceName);
            }
        }
        else if ("com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.action.EXPAND".equals(action)) {
            // set the expanding status
            setStatus(LoadStatus.EXPANDING);

            // (extract playlist expansion options)
            Playlist inputPlaylist = getLoadedPlaylist();
            Playlist outputPlaylist = null;
            Resources resources;
            String playlistId = null;
            // Expansion needs a playlist from an earlier load or setLoadedPlaylist. Without one,
            // the error broadcast carries no extras.
            if (inputPlaylist != null) {
                playlistId = inputPlaylist.playlistId;
            }
            else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // A missing id defaults to 0, and Resources.getStringArray throws NotFoundException
            // for an id it cannot find.
            int filesResId = workIntent.getIntExtra
                ("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = workIntent.getIntExtra
                ("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = workIntent.getIntExtra
                ("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = workIntent.getIntExtra
                ("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            // (the filename may or may not exist)
            String sourceName = workIntent.getStringExtra
                ("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;

            // A save after expanding is only requested when the filename is not empty.
            if (!"".equals(sourceName)) {
                saveAfterExpanding = workIntent.getBooleanExtra
                    ("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            // cancelled is set only by onStartCommand and is never cleared. Once it is set, later
            // LOAD and EXPAND requests on this instance report cancellation.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.playlistId);
            }
            else if (inputPlaylist != null &&
                     (resources = getResources()) != null) {
                expander = new Playlist.PlaylistExpander(inputPlaylist.playlistId,
                                                         inputPlaylist.extra);

                if (expander != null) {
                    // The four arrays are passed side by side to addTracks.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // The source fields are copied so the built playlist keeps the input
                    // playlist's origin.
                    expander.baseUrl = inputPlaylist.baseUrl;
                    expander.sourceFolder = inputPlaylist.sourceFolder;
                    expander.sourceName = inputPlaylist.sourceName;
                    expander.sourceType = inputPlaylist.sourceType;

                    outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }

            // Cancellation wins over a built playlist and is reported as CANCELLED_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (outputPlaylist != null) {
                // EXPANDED is set before the optional save, so savePlaylist's SAVING, SAVED or
                // ERROR_SAVING statuses follow it.
                setStatus(LoadStatus.EXPANDED);
                AudioService.updatePlaylist(outputPlaylist);

                // This replaces loadedPlaylist with the expanded output before the optional save.
                broadcastExpanded(outputPlaylist);

                if (saveAfterExpanding) {
                    savePlaylist(outputPlaylist, sourceName);
                }
            }
            else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.action.SAVE".equals(action)) {
            // set the saving status
            setStatus(LoadStatus.SAVING);

            // (extract playlist saving options)
            Playlist playlist = getLoadedPlaylist();
            String sourceName = workIntent.getStringExtra
                ("com.ixvovel.ahadite.kodssiya.PlaylistManager.extra.FILENAME");

            // A null playlist or filename is reported as ERROR_SAVING inside savePlaylist.
            savePlaylist(playlist, sourceName);
        }
        else if ("com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.action.CANCEL".equals(action)) {
            // (nothing to do here; cancelling is handled in onStartCommand)
            ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each request arrives, before the queued intent
        // reaches onHandleIntent. That is how CANCEL can reach a loader or expander that is
        // already running. stopSelf then ends the service.
        if (intent != null &&
            "com.ixvovel.ahadite.kodssiya.Audioplayer_1621995525_113e6465f7.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stop this service
            stopSelf();
        }

        // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
