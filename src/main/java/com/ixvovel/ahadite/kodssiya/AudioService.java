package com.ixvovel.ahadite.kodssiya;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The playlists known to the app, kept by playlist id. The playlist manager adds each freshly
 * loaded playlist and updates the one it expands.
 */
public final class AudioService {

    static final Map<String, Playlist> playlists =
        Collections.synchronizedMap(new HashMap<String, Playlist>());

    private AudioService() {
    }

    static void addPlaylist(Playlist playlist) {
        playlists.put(playlist.playlistId, playlist);
    }

    /**
     * Replaces the playlist kept under the same id; one not kept yet is added.
     */
    static void updatePlaylist(Playlist playlist) {
        playlists.put(playlist.playlistId, playlist);
    }
}
