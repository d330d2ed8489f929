package com.nordelio.duna;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, by URL. Every status change is told to statusListener.
 */
class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    /** Stands for no cache; never given listeners. */
    static final AudioCacheMap emptyCache = new AudioCacheMap(null);

    final Map<String, CacheItem> entries = new ConcurrentHashMap<>();
    volatile CacheListener.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem entry(String fromUri) {
        CacheItem item = entries.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            entries.put(fromUri, item);
        }
        return item;
    }

    CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? entries.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    /** The URL has a file in the cache. */
    boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded && getPath(fromUri).length() > 0;
    }

    boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    /** Downloaded again, or not downloaded at all, an entry is no longer marked not found. */
    void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = entry(fromUri);
        item.downloaded = downloaded;
        item.markedNotFound = false;
    }

    void setItemStatus(String fromUri, CacheItem.CacheState state) {
        entry(fromUri).state = state;
        CacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    void setProgress(String fromUri, int percent) {
        entry(fromUri).progress = percent;
    }

    String getPath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    void setPath(String fromUri, String path) {
        entry(fromUri).filePath = path;
    }

    /** The folder downloads go to, on external storage. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.nordelio.duna/files/audio_cache").getPath();
    }

    /**
     * A file in the cache folder named after the URL's last segment, prefixed by the URL's hash so
     * two URLs never share a file.
     */
    String createPath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes in the other map's entries: those for URLs this map lacks, and downloaded ones where
     * this map's entry is not downloaded.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
            CacheItem mine = entries.get(entry.getKey());
            if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                entries.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the entries to the named file in the app's files.
     */
    void write(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("filePath", item.filePath)
                    .put("downloaded", item.downloaded).put("progress", item.progress));
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The entries the named file holds; FileNotFoundException when there is none. A downloaded
     * entry whose file is gone is marked not found.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                item.filePath = value.getString("filePath");
                item.downloaded = value.getBoolean("downloaded");
                item.progress = value.optInt("progress");
                item.markedNotFound = item.downloaded && !new File(item.filePath).exists();
                map.entries.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
