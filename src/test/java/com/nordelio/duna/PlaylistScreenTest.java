/*
 * Robolectric tests of the playlist screen and of the playlist manager service that loads,
 * expands, saves and cancels its playlist. Each test gets a fresh ServiceHost, builds the activity
 * through open(), and then drains the services it started, so the playlist work has finished
 * before any assertion. listen() collects the manager's local broadcasts into broadcasts in
 * arrival order, and tests check them by index. The saved playlist is read back as JSON from the
 * app's files directory to check what the manager wrote.
 */
package com.nordelio.duna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Name of the saved playlist inside the app's files directory, used both for reading it back
     * and as the LOAD request's FILENAME extra.
     */
    private static final String FILE = "Audio436932_playlist.json";
    /**
     * Action and broadcast names are PREFIX plus "action." or "broadcast."; the STATUS and
     * FILENAME extras use keys without the Audio436932 segment.
     */
    private static final String PREFIX = "com.nordelio.duna.Audio436932.PlaylistManager.";

    /**
     * Replaced before every test, and ServiceHost's constructor clears the LocalBroadcastManager
     * singleton, so receivers from an earlier test do not carry over.
     */
    private ServiceHost host;
    /**
     * Filled by every receiver listen() registers; tests read positions 0 and 1 directly, so
     * listen() must be called before the calls whose broadcasts are counted.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new ServiceHost();
    }

    /**
     * setup() drives the activity through create, start and resume; running the started services
     * afterwards lets the load or expansion it requested finish and post its results.
     */
    private ActivityController<Audio436932> open() throws Exception {
        ActivityController<Audio436932> controller = Robolectric.buildActivity(Audio436932.class).setup();
        host.runStartedServices();
        return controller;
    }

    /**
     * The RecyclerView has no child views until it is measured and laid out; a 720 by 1280 area
     * makes room for all three rows, and only rows with a child view are returned.
     */
    private static List<String> rows(Audio436932 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 720, 1280);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static String text(Audio436932 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private File savedFile() {
        return new File(host.app.getFilesDir(), FILE);
    }

    /**
     * An IntentFilter matches only if it holds every category the broadcast names, so
     * CATEGORY_DEFAULT is added in case the broadcasts carry it.
     */
    private void listen(String... actions) {
        android.content.IntentFilter filter = new android.content.IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // The receiver stays registered for the rest of the test, so later calls keep adding to
        // broadcasts.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void screenOpensWithTitleTracksAndIdleControls() throws Exception {
        Audio436932 activity = open().get();
        assertEquals("Playlist", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // These three titles are the list expanded from the app's resources, with no track chosen
        // yet.
        assertEquals(List.of("Tone", "Remote song", "Live radio"), rows(activity));
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void firstStartExpandsTheResourcesAndSavesThem() throws Exception {
        // Registered before the first open so that every broadcast the first start sends is
        // captured.
        listen("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertFalse(savedFile().exists());
        open();
        // The three expected broadcasts are NOT_LOADED with status NOT_FOUND, then EXPANDED, then
        // SAVED.
        assertEquals(3, broadcasts.size());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra("com.nordelio.duna.PlaylistManager.extra.STATUS"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        assertEquals("Audio436932/playlist_861852_367906_436932", saved.getString("id"));
        assertEquals(3, saved.getJSONArray("items").length());
    }

    /**
     * Changing the first title tells a loaded list from a rebuilt one, whose first row is "Tone";
     * timestamp is set to age milliseconds before now.
     */
    private void rewriteSaved(String firstTitle, long age) throws Exception {
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        saved.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
        saved.put("timestamp", System.currentTimeMillis() - age);
        Files.write(savedFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void laterStartLoadsTheSavedFileWhileFreshAndRebuildsItWhenStale() throws Exception {
        // The first open writes the file; stopping and draining again lets any save triggered by
        // stop finish before the file is edited.
        open().stop();
        host.runStartedServices();

        // One hour old (3,600,000 ms) still counts as fresh, so the edited title shows and LOADED
        // is broadcast.
        rewriteSaved("Saved tone", 60 * 60 * 1000L);
        listen("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED");
        assertEquals("Saved tone", rows(open().get()).get(0));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());

        // Twenty-five hours old (90,000,000 ms) counts as stale, so the list is rebuilt from
        // resources and the second broadcast is NOT_LOADED with status STALE.
        rewriteSaved("Saved tone", 25 * 60 * 60 * 1000L);
        assertEquals("Tone", rows(open().get()).get(0));
        assertEquals("STALE", broadcasts.get(1).getStringExtra("com.nordelio.duna.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void refreshRebuildsTheListWithItsSpinner() throws Exception {
        Audio436932 activity = open().get();
        // Runs pending main-thread work before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        listen("PLAYLIST_EXPANDED");
        // The refresh item shows its spinner action view until the rebuild's single EXPANDED
        // broadcast arrives, then collapses.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.runStartedServices();
        assertEquals(1, broadcasts.size());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rows(activity).size());
    }

    @Test
    public void leavingTheScreenSavesTheList() throws Exception {
        ActivityController<Audio436932> controller = open();
        // Two presses of next are expected to leave currentIndex at 1 in the saved list.
        controller.get().findViewById(R.id.next).performClick();
        controller.get().findViewById(R.id.next).performClick();
        // Pausing and stopping start the save, and draining the services runs it before the file
        // is read.
        controller.pause().stop();
        host.runStartedServices();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(1, saved.getInt("currentIndex"));
    }

    /**
     * The explicit component sends the request to the manager service, whatever the action string
     * is.
     */
    private Intent managerIntent(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio436932_PlaylistManager.class);
    }

    /**
     * CANCEL is sent first and LOAD and EXPAND after it, each with its own start id; the test
     * expects both later requests to end as ERROR broadcasts with their cancelled status.
     */
    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        listen("ERROR");
        Audio436932_PlaylistManager manager = host.service(Audio436932_PlaylistManager.class);
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        Intent load = managerIntent("LOAD").putExtra("com.nordelio.duna.PlaylistManager.extra.FILENAME", FILE);
        manager.onStartCommand(load, 0, 2);
        // An empty playlist made the manager's current playlist, so EXPAND has something to work
        // on.
        Playlist source = new Playlist.PlaylistExpander("list", "List").build();
        Audio436932_PlaylistManager.setCurrentPlaylist(source);
        manager.onStartCommand(managerIntent("EXPAND"), 0, 3);
        host.runStartedServices();
        // Work queued by calling onStartCommand directly is not seen by runStartedServices, so the
        // service's own looper is idled here, and then the main looper to deliver the broadcasts.
        shadowOf((Looper) org.robolectric.util.ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts.size());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra("com.nordelio.duna.PlaylistManager.extra.STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra("com.nordelio.duna.PlaylistManager.extra.STATUS"));
    }

    /**
     * A LOAD with no FILENAME extra is expected to yield one ERROR broadcast with status
     * ERROR_LOADING and no NOT_LOADED.
     */
    @Test
    public void loadWithoutAFilenameIsAnError() throws Exception {
        listen("ERROR", "PLAYLIST_NOT_LOADED");
        host.app.startService(managerIntent("LOAD"));
        host.runStartedServices();
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra("com.nordelio.duna.PlaylistManager.extra.STATUS"));
    }
}
