/*
 * Drives the audio cache end to end against a local HTTP server on port 8765, which answers
 * /missing.wav with a 404, types .html paths as text/html, and serves 100 KiB of zero bytes for
 * every other path. Before each test a fresh ServiceHost, cache service and activity are built,
 * and every cache broadcast is then recorded in events, with each status change stored as its
 * status name. Tests check that sequence together with the cached files, the index read back from
 * disk and the player's state. Most actions go through the activity's context menu, followed by
 * host.runStartedServices to run the service work they start.
 */
package com.nordelio.duna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String SONG = "http://localhost:8765/song.wav";
    /**
     * 102,400 bytes, sent as 100 chunks of 1 KiB.
     */
    private static final int SIZE = 100 * 1024;
    /**
     * The receiver strips this prefix to get the event name.
     */
    private static final String CACHE = "com.nordelio.duna.AudioCache.broadcast.";

    private HttpServer server;
    /**
     * Set by the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile boolean slow;
    private ServiceHost host;
    private AudioCacheService cache;
    private Audio436932 activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every media source decodes as a 60-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = path.equals("/missing.wav") ? 404 : 200;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            // A length of -1 means no body, so the 404 answer carries none and the loop below
            // never writes.
            exchange.sendResponseHeaders(code, code == 200 ? SIZE : -1);
            // Write failures, such as a client that has stopped reading, are swallowed so the
            // exchange still gets closed.
            try {
                for (int sent = 0; code == 200 && sent < SIZE; sent += 1024) {
                    exchange.getResponseBody().write(new byte[1024]);
                    exchange.getResponseBody().flush();
                    // With slow on, the 100 chunks take about two seconds.
                    if (slow) {
                        Thread.sleep(20);
                    }
                }
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        open();
    }

    private void open() throws Exception {
        // A second call gives a fresh host, service and activity, while events carries over.
        host = new ServiceHost();
        cache = host.service(AudioCacheService.class);
        activity = Robolectric.buildActivity(Audio436932.class).setup().get();
        host.runStartedServices();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED"}) {
            filter.addAction(CACHE + action);
        }
        // An intent's categories must all appear in the filter, so adding this lets broadcasts
        // carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after start-up, so broadcasts sent while starting are not recorded.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getAction().substring(CACHE.length());
                // A STATUS_CHANGE with status QUEUED is recorded as QUEUED, and a SAVED broadcast
                // as SAVED.
                events.add(event.equals("STATUS_CHANGE") ? intent.getStringExtra("com.nordelio.duna.extra.STATUS") : event);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees port 8765 for the next test's setUp to bind.
        server.stop(0);
    }

    /** Picks a cache action of the track's context menu, as the screen's menu groups name it. */
    private void select(int group, int row) throws Exception {
        // The group picks the cache action and the item id picks the playlist row; row 1 is SONG.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        MenuItem item = menu.add(group, row, 0, "cache action");
        // onContextItemSelected returns false for an item it does not handle.
        assertTrue(activity.onContextItemSelected(item));
        host.runStartedServices();
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Up to 250 rounds of 20 ms, about five seconds, idling the main looper each round so that
        // posted broadcasts are delivered.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aDownloadLandsInTheCacheAndTheIndexIsSaved() throws Exception {
        // What the download notification shows each time the downloader reports progress.
        List<String> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.nordelio.duna.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                android.os.Bundle extras = shadowOf((android.app.NotificationManager) host.app.getSystemService(
                    Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification).extras;
                // Entries read as current bytes over total, e.g. 65536/102400.
                progress.add(extras.getInt("android.progress") + "/" + extras.getInt("android.progressMax"));
            }
        }, filter);
        select(12, 1);
        // Three statuses, then the DOWNLOADED broadcast, then the SAVED broadcast for the index.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED", "SAVED"), events);
        File file = new File(cache.getPath(SONG));
        assertTrue(file.getPath().startsWith(cache.currentCache.getDirectory()));
        assertEquals(SIZE, file.length());
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isDownloaded(SONG));
        // Each read returns what has arrived, up to the downloader's 8 KiB buffer, so the first
        // report comes once 64 KiB are in, before 64 KiB + 8 KiB.
        assertEquals(progress.toString(), 2, progress.size());
        // Strips the total, so 65536/102400 gives 65536.
        int first = Integer.parseInt(progress.get(0).replace("/" + SIZE, ""));
        assertTrue(progress.toString(), first >= 64 * 1024 && first < 72 * 1024);
        assertEquals(SIZE + "/" + SIZE, progress.get(1));

        events.clear();
        assertTrue(cache.requestDownload(SONG));
        // Only the main looper is idled and no started service runs, yet both events arrive.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("READY", "ALREADY_IN_CACHE"), events);

        // An answer from the cache starts no download, so the next download still saves the index.
        String other = "http://localhost:8765/other.wav";
        events.clear();
        assertTrue(cache.requestDownload(other));
        // other.wav is served like any other non-.html path, so it downloads in full.
        host.runStartedServices();
        assertTrue(events.contains("SAVED"));
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isDownloaded(other));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedFailedAndCancelledDownloadsEndInTheirStates() throws Exception {
        // page.html comes back typed text/html and missing.wav answers 404; these are the two
        // failures counted below.
        cache.requestDownload("http://localhost:8765/page.html");
        cache.requestDownload("http://localhost:8765/missing.wav");
        host.runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem("http://localhost:8765/page.html").state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem("http://localhost:8765/missing.wav").state);
        // Each failure: its ERROR status, then the ERROR broadcast.
        assertEquals(4, events.stream().filter("ERROR"::equals).count());

        // Slows the transfer so the cancel finds the download still running.
        slow = true;
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Both picks go in before any started service runs: group 12 downloads row 1 and group 13
        // cancels it.
        activity.onContextItemSelected(menu.add(12, 1, 0, "download"));
        activity.onContextItemSelected(menu.add(13, 1, 0, "cancel"));
        host.runStartedServices();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(SONG).state);
        assertFalse(cache.isDownloaded(SONG));
        assertFalse(new File(cache.getPath(SONG)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        select(12, 1);
        File file = new File(cache.getPath(SONG));
        events.clear();
        select(19, 1);
        // The DELETED event is polled for rather than expected right after select returns.
        await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(SONG));
    }

    @Test
    public void theSavedIndexReachesANewServiceInstance() throws Exception {
        select(12, 1);
        String path = cache.getPath(SONG);
        AudioCacheService first = cache;
        // The new service must find SONG, with the same path, through the index the first one
        // saved.
        open();
        assertNotEquals(first, cache);
        assertTrue(cache.isDownloaded(SONG));
        assertEquals(path, cache.getPath(SONG));

        events.clear();
        cache.setItemStatus(SONG, CacheItem.CacheState.PAUSED);
        Intent saveChanges = new Intent("com.nordelio.duna.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
            .putExtra("com.nordelio.duna.extra.ONLY_IF_CHANGED", true);
        // Handed straight to the cache; the saver's intent is then taken from the application's
        // queue of started services.
        cache.onStartCommand(saveChanges, 0, 0);
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        saver.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
        // Runs the saver's queued work on its own service looper, read by reflection, without
        // idling the main looper.
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        // A change made after the saver has written, before its reply, is written by the next save.
        Thread.sleep(5);
        cache.setItemStatus(SONG, CacheItem.CacheState.STOPPED);
        host.app.startService(saveChanges);
        host.runStartedServices();
        // After the load, the file on disk must hold the later STOPPED status, not PAUSED.
        host.app.startService(new Intent("com.nordelio.duna.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.runStartedServices();
        assertEquals(List.of("PAUSED", "STOPPED", "SAVED", "SAVED", "LOADED"), events);
        assertEquals(CacheItem.CacheState.STOPPED, AudioCacheMap.read(host.app, "audio_cache.dat").getStatus(SONG));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The path lies in the running cache's directory, while the download names other.dat as
        // its index.
        String path = cache.currentCache.createPath(SONG);
        host.app.startService(new Intent(host.app, FileDownloader.class)
            .putExtra("com.nordelio.duna.extra.FROM_URI", SONG)
            .putExtra("com.nordelio.duna.extra.TO_PATH", path)
            .putExtra("com.nordelio.duna.extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.runStartedServices();
        AudioCacheMap other = AudioCacheMap.read(host.app, "other.dat");
        assertTrue(other.isDownloaded(SONG));
        assertEquals(path, other.getPath(SONG));
        assertFalse(cache.isDownloaded(SONG));
        // No status change or SAVED event from the running service accompanies the download.
        assertEquals(List.of("DOWNLOADED"), events);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        AudioService player = host.service(AudioService.class);
        // Group 11 on row 1 downloads SONG and then plays it.
        select(11, 1);
        assertTrue(cache.isDownloaded(SONG));
        assertTrue(player.isPlaying());
        assertEquals("Remote song", player.getCurrentItem().title);
    }

    @Test
    public void downloadAndPlayLoadsAPlaylistTheServiceDoesNotHold() throws Exception {
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        select(11, 1);
        assertTrue(player.isPlaying());
        // The screen's own playlist has replaced the one the player held.
        assertEquals("Audio436932/playlist_861852_367906_436932", player.getPlaylist().id);
        assertEquals("Remote song", player.getCurrentItem().title);
    }

    @Test
    public void playPauseStopAndResetProgressReachThePlayer() throws Exception {
        AudioService player = host.service(AudioService.class);
        select(15, 0);
        assertTrue(player.isPlaying());
        select(16, 0);
        assertTrue(player.isPaused());
        select(14, 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        cache.setProgress(SONG, 50);
        // The progress of 50 stored for SONG is reset through group 18 on row 1, which must zero
        // both the stored progress and the player's position.
        select(18, 1);
        assertEquals(0, player.getPosition(), 100);
        assertEquals(0, cache.getItem(SONG).progress);
        select(17, 0);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }

    @Test
    public void aPendingDownloadIsRequestedAndCountedOnce() throws Exception {
        assertTrue(cache.requestDownload(SONG));
        // A second request for the pending URL is also accepted, yet QUEUED is counted only once
        // below.
        assertTrue(cache.requestDownload(SONG));
        assertTrue(cache.isPending(SONG));
        host.runStartedServices();
        assertFalse(cache.isPending(SONG));
        assertEquals(1, events.stream().filter("QUEUED"::equals).count());
        assertTrue(events.contains("SAVED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mergingKeepsDownloadedEntriesAndMissingFilesAreMarked() throws Exception {
        // A downloaded entry in either map stays downloaded: a is false here and true in theirs, b
        // is the reverse, and both end true.
        AudioCacheMap mine = new AudioCacheMap(null);
        mine.setDownloaded("a", false);
        mine.setDownloaded("b", true);
        AudioCacheMap theirs = new AudioCacheMap(null);
        theirs.setDownloaded("a", true);
        theirs.setDownloaded("b", false);
        // c exists only in theirs, so its QUEUED status is copied over.
        theirs.setItemStatus("c", CacheItem.CacheState.QUEUED);
        mine.mergeFrom(theirs);
        assertTrue(mine.isDownloaded("a"));
        assertTrue(mine.isDownloaded("b"));
        assertEquals(CacheItem.CacheState.QUEUED, mine.getStatus("c"));

        File file = new File(host.app.getFilesDir(), "song.wav");
        Files.write(file.toPath(), new byte[1]);
        mine.setPath("a", file.getPath());
        mine.write(host.app, "marks.dat");
        assertFalse(AudioCacheMap.read(host.app, "marks.dat").getItem("a").markedNotFound);
        file.delete();
        AudioCacheMap read = AudioCacheMap.read(host.app, "marks.dat");
        // Once the file is deleted, the same path reads back as marked not found, and marking the
        // entry downloaded clears the mark.
        assertTrue(read.getItem("a").markedNotFound);
        read.setDownloaded("a", true);
        assertFalse(read.getItem("a").markedNotFound);

        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio436932_cache.dat"));
    }
}
