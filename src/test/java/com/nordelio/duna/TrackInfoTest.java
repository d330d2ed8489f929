/*
 * Robolectric tests of the track info dialog, which loads on its own thread: tags of an asset file
 * and of a remote file, a live stream's status page, cancelling a request, and keeping the dialog
 * across activity recreation. Metadata is supplied through ShadowMediaMetadataRetriever, and a
 * live stream's status page comes from a local HttpServer on port 8765. shown() waits for the
 * loader by running the main looper until a support AlertDialog appears. The last test calls the
 * StreamMetadata parser directly.
 */
package com.nordelio.duna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Made in setUp, which opens the activity and drains the services it starts, so the playlist
     * is there before a row is used.
     */
    private ServiceHost host;
    private ActivityController<Audio436932> controller;
    private HttpServer server;
    /**
     * Holds back a status page served with hold set; tearDown counts it down so no server thread
     * is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audio436932.class).setup();
        host.runStartedServices();
    }

    @After
    public void tearDown() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** The stream's server on this machine, answering its status page with body. */
    private void serveStatusPage(String body, boolean hold) throws Exception {
        // The live stream row is expected to ask this address for "/7.html", so the port and path
        // must stay in step with the stream's playlist entry.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // With hold set the reply waits on release, so the loader is still running while
                // the test acts.
                if (hold) {
                    release.await();
                }
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, so the body is sent with a fixed length rather
            // than chunked.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /**
     * "Track info" must be the first item of the row's context menu.
     */
    private void trackInfo(int row) {
        Audio436932 activity = controller.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 720, 1280);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(row).createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals("Track info", item.getTitle().toString());
        activity.onContextItemSelected(item);
    }

    /** Waits for the loader's thread, then shows the dialog that ends up on screen. */
    private String shown(int id) throws Exception {
        // Polls up to 250 times, 20 ms apart (about five seconds), because the loader runs off the
        // main thread; the progress dialog is not a support AlertDialog, so the loop ends only
        // when the result dialog shows.
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A field hidden by the dialog reads as null, so tests can tell a hidden field from an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetTracksTagsAndDescriptionShow() throws Exception {
        // Makes the key built here from the asset's descriptor and offset match the one made when
        // the app hands the same asset to the retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd("audio/tone.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        trackInfo(0);
        assertEquals("Sine", shown(R.id.title_text));
        assertEquals("Tests", shown(R.id.album_text));
        assertEquals("Oscillator", shown(R.id.artist_text));
        assertEquals("2026", shown(R.id.year_text));
        assertEquals("A short tone kept in the app's assets.", shown(R.id.description_text));
        // Only streams fill the status field, so it stays hidden for an asset.
        assertNull(shown(R.id.shoutcast_text));

        // Turned while the tags load (the first loader never runs): Android restores the progress
        // dialog before the playlist is loaded again, and the request runs anew.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        trackInfo(0);
        controller.recreate();
        // From here tasks run at once on the calling thread, so the reissued request finishes
        // inside showDialog.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.get().showDialog(3);
        assertEquals("Sine", shown(R.id.title_text));
    }

    @Test
    public void aRemoteFilesTagsShow() throws Exception {
        // The key is the same URL with empty headers, and it must match how the app hands the
        // remote file to the retriever.
        DataSource source = DataSource.toDataSource("http://localhost:8765/song.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote band");
        trackInfo(1);
        assertEquals("Remote song", shown(R.id.title_text));
        assertEquals("Remote band", shown(R.id.artist_text));
        // No album tag was added, so that field is hidden.
        assertNull(shown(R.id.album_text));
    }

    @Test
    public void aLiveStreamShowsItsStatusPage() throws Exception {
        // Fields in order: 3 current listeners, online 1, 9 peak, 100 max, 2 unique, 128 kbps,
        // then the song playing.
        serveStatusPage("3,1,9,100,2,128,Artist - Song", false);
        trackInfo(2);
        // The dialog joins its lines with the platform line separator.
        String newline = System.getProperty("line.separator");
        assertEquals("Live radio" + newline + newline + "Artist - Song", shown(R.id.title_text));
        assertEquals("Online" + newline + "Listeners: 3 (2 unique)" + newline + "Peak listeners: 9" + newline
            + "Max listeners: 100" + newline + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAlone() throws Exception {
        // No server is started, so the status page fails and only the stream's title shows.
        trackInfo(2);
        assertEquals("Live radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void cancellingStopsTheLoaderAndTheDialogSurvivesRecreation() throws Exception {
        // Offline, with no song playing, and held until release.
        serveStatusPage("0,0,0,10,0,64,", true);
        trackInfo(2);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Cancelling is expected to clear trackInfoLoader at once.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().trackInfoLoader);
        // Lets the held reply go out; after the wait the late result must neither replace the
        // progress dialog nor set showingTrackInfo.
        release.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(controller.get().showingTrackInfo);

        server.stop(0);
        server = null;
        // Fields 1,0,4,10,1,64: the second is online, so 0 makes the status text start with
        // "Offline".
        serveStatusPage("1,0,4,10,1,64,Night show", false);
        trackInfo(2);
        String shownTitle = shown(R.id.title_text);
        assertTrue(shownTitle.endsWith("Night show"));
        // Draining services after recreation lets the new activity get its playlist again before
        // the dialog is rebuilt.
        controller.recreate();
        host.runStartedServices();
        // Android shows a managed dialog again on the new activity; Robolectric does not, so this
        // replays it: the new activity builds DIALOG_TRACK_INFO (2) from its restored fields.
        controller.get().showDialog(2);
        assertEquals(shownTitle, shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Offline"));
    }

    @Test
    public void statusPagesParseAndMalformedOnesGiveNoData() {
        // Six numeric fields come first; everything after the sixth comma is the song, commas
        // included, so "A, B and C" is kept whole.
        StreamMetadata metadata = StreamMetadata.parse("<html><body>5,1,7,50,4,96,A, B and C</body></html>");
        assertEquals(5, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(96, metadata.bitrate);
        assertEquals("A, B and C", metadata.getNowPlaying());
        // Too few fields, or a field that is not a number, gives the one shared empty instance,
        // hence assertSame.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>5,1,7</body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("five,1,7,50,4,96,Song"));
    }
}
