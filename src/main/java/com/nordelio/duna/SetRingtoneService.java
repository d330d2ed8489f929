/*
 * Requests are handled one at a time on the IntentService worker thread. The extras carry the
 * AudioItem, the asset folder and a RingtoneManager type; notification and alarm pick their own
 * public folders, and any other type uses the ringtones folder. Only an IOException is caught, and
 * it swaps the result for ERROR; a result is broadcast either way.
 */
package com.nordelio.duna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it, from the
 * assets or from its URL, into the matching public folder, adds it to the media store and points
 * the system's default at it. Broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.nordelio.duna.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File directory = Environment.getExternalStoragePublicDirectory(folder);
            directory.mkdirs();
            // The file takes the last path segment of the url, as "a/b.mp3" gives "b.mp3"; a file
            // of that name in the folder is overwritten.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            File file = new File(directory, name);
            // Asset tracks are opened under the audio folder when one is given, as "audio/b.mp3";
            // other tracks are fetched from their URL.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Guessed from the file extension; when nothing is guessed, "audio/mpeg" is stored.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // The flag matching the type is set, so the system lists the sound under that kind.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null insert becomes an IOException, so the catch below sends ERROR instead of
            // RINGTONE_SET.
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
        }
        // Added to whichever result was chosen, success or error.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
