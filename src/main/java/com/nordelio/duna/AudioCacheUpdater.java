/*
 * Records one finished download in a cache file on the worker thread. It prefers the map
 * AudioCacheService has registered under the filename, falls back to reading the file, and starts
 * an empty map when no file exists. It then sets the entry's path, downloaded flag and DOWNLOADED
 * status, and writes the whole map back.
 */
package com.nordelio.duna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, downloaded to PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one, and broadcasts SAVED or ERROR with
 * the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.nordelio.duna.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.enterForeground(this);
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        // Any other action skips all work and still broadcasts ERROR.
        if ("com.nordelio.duna.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: the entry becomes the first one of a new
                        // file.
                        cache = new AudioCacheMap(null);
                    }
                }
                cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
                // setDownloaded also clears markedNotFound, and setItemStatus notifies the map's
                // status listener when one is set.
                cache.setDownloaded(key, true);
                cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.nordelio.duna.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, KEY and PATH included, goes out with the result, so receivers can
        // tell which download it was.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
