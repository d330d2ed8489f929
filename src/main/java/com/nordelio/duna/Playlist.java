package com.nordelio.duna;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current index, its shuffle order and its play modes. Lists are built
 * from the resource arrays by PlaylistExpander and kept in a JSON file by PlaylistLoader.
 */
public class Playlist {

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum LoadMode {
        AUTOMATIC
    }

    /** MANUAL is a user's step; TRACK_ENDED is the player reaching a track's end. */
    enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /** Asset tracks live in this folder of the app's assets. */
    static final String AUDIO_FOLDER = "audio";

    String id;
    String name;
    String author;
    String description;
    String genre;
    String artwork;
    String audioFolder = AUDIO_FOLDER;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist a loader read from its file.
     */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        author = json.optString("author", null);
        description = json.optString("description", null);
        genre = json.optString("genre", null);
        artwork = json.optString("artwork", null);
        audioFolder = json.optString("audioFolder", AUDIO_FOLDER);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            AudioItem audioItem = new AudioItem(item.optString("title"), item.optString("description"),
                item.optString("url"), AudioItem.TrackType.valueOf(item.optString("trackType")));
            audioItem.album = item.optString("album");
            audioItem.artist = item.optString("artist");
            audioItem.cdTitle = item.optString("cdTitle");
            items.add(audioItem);
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null && order.length() == items.size()) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /** Read from R.bool.playlist_expandable: an expandable list is kept in a file and refreshed. */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Marks the start of handing a reloaded list over to the player. The list itself needs no
     * preparation for it.
     */
    static void beginUpdate() {
    }

    int getSize() {
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < getSize();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    boolean canPlay(int index) {
        return getItem(index) != null;
    }

    /** The same playlist, by id. */
    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Draws a new order for shuffle mode. */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < getSize(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The play order: the shuffled one in shuffle mode, else the list's own. */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != getSize()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < getSize(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Steps back one track in play order, from the first to the last; with no current track,
     * to the first. Returns whether a track is current.
     */
    boolean previous() {
        List<Integer> order = order();
        if (order.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex);
        currentIndex = position < 0 ? order.get(0) : order.get((position + order.size() - 1) % order.size());
        return true;
    }

    /**
     * Steps forward in play order. At a track's end, ONE_TRACK keeps the track, and after the last
     * one ALL_TRACKS wraps to the first while OFF stops (returns false, no track current). A manual
     * step always moves on, wrapping after the last.
     */
    boolean advance(AdvanceReason reason) {
        List<Integer> order = order();
        if (order.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = order.indexOf(currentIndex) + 1;
        if (position == order.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds playlists: from the resource arrays on the screen (Context), or in the playlist
     * manager from a source list's id and name, where it can be cancelled.
     */
    static class PlaylistExpander {

        enum ExpandState {
            PENDING,
            RUNNING,
            RESOURCE,
            FINISHED,
            CANCELLED
        }

        volatile ExpandState state = ExpandState.PENDING;
        String playlistId;
        String name;
        LoadMode loadMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String author;
        String description;
        String genre;
        String artwork;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * One item per file; a track's type string ("asset", "url" or "live") gives its type.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            items.clear();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i],
                    AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase())));
            }
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, trackTypes);
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            return this;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.author = author;
            playlist.description = description;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        Playlist toPlaylist() {
            return build();
        }
    }

    /**
     * Reads a playlist from its JSON file in the app's files (load), or writes one (write).
     */
    static class PlaylistLoader {

        enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in wall-clock milliseconds. */
        long timestamp;
        JSONObject json;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when nothing was saved under filename; a file that is not a
         * playlist leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("genre", playlist.genre);
                json.put("artwork", playlist.artwork);
                json.put("audioFolder", playlist.audioFolder);
                json.put("currentIndex", playlist.getCurrentIndex());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("url", item.url)
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("cdTitle", item.cdTitle)
                        .put("trackType", item.trackType.name()));
                }
                json.put("items", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
