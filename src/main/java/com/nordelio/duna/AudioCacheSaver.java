/*
 * Persists an in-memory cache map to app storage on the IntentService worker thread. It first
 * enters the foreground, then looks up the map AudioCacheService holds under the filename and
 * writes it with AudioCacheMap.write. Last, it announces the result by local broadcast and leaves
 * the foreground.
 */
package com.nordelio.duna;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, and broadcasts SAVED or ERROR with
 * the FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService shows the cache's notification. */
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground(this);
        String filename = intent.getStringExtra("com.nordelio.duna.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays when no map is registered under the name or when the write throws.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.nordelio.duna.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied into this broadcast, not every extra of the request.
        broadcast.putExtra("com.nordelio.duna.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification that enterForeground posted.
        stopForeground(true);
    }
}
