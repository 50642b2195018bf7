/*
 * Holds a playlist's fields and tracks and moves them through two builders. PlaylistLoader reads
 * or writes the JSON playlist file through its own private Playlist, and the
 * Playlist(PlaylistLoader, Context) constructor copies that into a new object. PlaylistExpander
 * gathers tracks from parallel arrays, and build returns a copy. Both builders keep a volatile
 * state that another thread may set to CANCELLED, which their track loops check at each step. The
 * file's timestamp stays on the loader, not on the Playlist.
 */
package com.ixvovel.ahadite.kodssiya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, source and tracks. A playlist file in the app's files folder is the JSON
 * object {"playlistId", "extra", "baseUrl", "sourceFolder", "sourceName", "sourceType",
 * "timestamp", "tracks": [{"file", "title", "description", "trackType"}, ...]}.
 */
public class Playlist {

    public String playlistId;
    public String extra;
    public String baseUrl;
    public String sourceFolder;
    public String sourceName;
    public String sourceType;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Tracks are immutable, so copyTo shares the same Track objects between playlists instead of
     * duplicating them.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist() {
    }

    /**
     * The playlist that a loader has read.
     *
     * @param loader the loader that read the playlist file
     * @param context the context the playlist was loaded in
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The context is not used; the loader's playlist is copied field by field, tracks
        // included.
        loader.playlist.copyTo(this);
    }

    private void copyTo(Playlist other) {
        other.playlistId = playlistId;
        other.extra = extra;
        other.baseUrl = baseUrl;
        other.sourceFolder = sourceFolder;
        other.sourceName = sourceName;
        other.sourceType = sourceType;
        // Tracks are appended, not replaced; each caller passes a new, empty playlist, so the
        // result equals the source.
        other.tracks.addAll(tracks);
    }

    /**
     * Reads and writes playlist files. Setting state to CANCELLED stops a load in progress.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that CANCELLED written from another thread is seen by the track loop in
         * load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // when the playlist file was saved, in milliseconds since the epoch
        public long timestamp;

        /**
         * Filled by load or the copying constructor and read by Playlist's constructor; it is
         * never handed out.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            playlist.copyTo(this.playlist);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read or parsed
         */
        public void load(Context context, String name) throws IOException {
            state = LoaderState.RUNNING;
            try {
                File file = context.getFileStreamPath(name);
                // A missing file has length 0, and the FileInputStream below then throws
                // FileNotFoundException, which the catch turns into FAILED before rethrowing.
                byte[] data = new byte[(int) file.length()];
                FileInputStream in = new FileInputStream(file);
                try {
                    new DataInputStream(in).readFully(data);
                }
                finally {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                // playlistId, timestamp and tracks are required: their absence throws
                // JSONException, reported as IOException with state FAILED. The other fields fall
                // back to null.
                playlist.playlistId = json.getString("playlistId");
                playlist.extra = json.optString("extra", null);
                playlist.baseUrl = json.optString("baseUrl", null);
                playlist.sourceFolder = json.optString("sourceFolder", null);
                playlist.sourceName = json.optString("sourceName", null);
                playlist.sourceType = json.optString("sourceType", null);
                timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("tracks");
                // Tracks are appended to those already held, and a cancel stops the loop early,
                // keeping the part already loaded; state then stays CANCELLED instead of FINISHED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.optString("file", null),
                                                  track.optString("title", null),
                                                  track.optString("description", null),
                                                  track.optString("trackType", null)));
                }
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * Writes the playlist file, stamped with the current time.
         */
        public void save(Context context, String name) throws IOException {
            // RUNNING replaces any earlier state, CANCELLED included; save has no cancel check.
            state = LoaderState.RUNNING;
            // The timestamp is taken before writing and stays set even if the write fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    // JSONObject.put drops a key whose value is null, so null fields are left out
                    // and load's optString fallbacks bring them back as null.
                    tracks.put(new JSONObject()
                        .put("file", track.file)
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject()
                    .put("playlistId", playlist.playlistId)
                    .put("extra", playlist.extra)
                    .put("baseUrl", playlist.baseUrl)
                    .put("sourceFolder", playlist.sourceFolder)
                    .put("sourceName", playlist.sourceName)
                    .put("sourceType", playlist.sourceType)
                    .put("timestamp", timestamp)
                    .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name in the app's files folder.
                FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            state = LoaderState.FINISHED;
        }
    }

    /**
     * Builds a playlist from lists of track fields. cancel() stops adding tracks.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String baseUrl;
        public String sourceFolder;
        public String sourceName;
        public String sourceType;

        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String playlistId, String extra) {
            playlist.playlistId = playlistId;
            playlist.extra = extra;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds a track for each index of files; a shorter array leaves that field null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // A cancelled expander stays CANCELLED and adds nothing further.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            // files sets the count: with three files and two titles, the third track gets a null
            // title from at.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i),
                                              at(trackTypes, i)));
            }
            // Returns this so addTracks calls can be chained, each adding after the tracks before
            // it.
            return this;
        }

        private static String at(String[] values, int index) {
            return (index < values.length) ? values[index] : null;
        }

        public Playlist build() {
            // Each call builds a fresh copy, so later addTracks calls don't change a playlist
            // already returned.
            Playlist result = new Playlist();
            playlist.copyTo(result);
            // The source fields come from the expander's public fields as they stand at this call,
            // replacing the nulls that copyTo brought over.
            result.baseUrl = baseUrl;
            result.sourceFolder = sourceFolder;
            result.sourceName = sourceName;
            result.sourceType = sourceType;
            // A cancelled expander still returns the tracks added before the cancel.
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return result;
        }
    }
}
