/*
 * Drives playback through the activity's views and toolbar menu, with a ServiceHost running the
 * AudioService, and also checks Playlist's advance rules directly. MediaPlayer is shadowed, and
 * the main looper's clock is advanced by hand so tracks progress and end. Rows 0, 1 and 2 of the
 * screen's list are Tone, Remote song and Live radio; the last two use URLs on localhost:8765.
 */
package com.nordelio.duna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * 187,000 ms, shown as 3:07.
     */
    private static final int DURATION = 187000;

    private ServiceHost host;
    private AudioService service;
    private Audio436932 activity;

    @Before
    public void setUp() throws Exception {
        // The device's part: every source decodes to a track of DURATION.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host = new ServiceHost();
        // The service instance is taken before the activity is built, and runStartedServices then
        // runs whatever start-up started.
        service = host.service(AudioService.class);
        activity = Robolectric.buildActivity(Audio436932.class).setup().get();
        host.runStartedServices();
    }

    private View row(int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measure specs of 0 are UNSPECIFIED. Measuring and a 720 by 1280 layout make the recycler
        // create its row views, and getChildAt counts only those laid-out children.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 720, 1280);
        return recycler.getChildAt(index);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void menu(int id) throws Exception {
        // Idles the main looper first, so posted work is done before the toolbar menu is searched.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
        host.runStartedServices();
    }

    private void elapse(long millis) {
        // Advances the main looper's clock and runs every task that falls due within that time;
        // this is how playback time passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String pref(String key) {
        // The activity keeps its modes in this preferences file; a missing key gives null.
        return activity.getSharedPreferences("com.nordelio.duna.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private void tap(int index) throws Exception {
        row(index).performClick();
        host.runStartedServices();
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        tap(0);
        assertTrue(service.isPlaying());
        assertEquals("Tone", text(R.id.track_title));
        assertEquals("3:07", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        elapse(3500);
        // 3,500 ms shows as 0:03, because partial seconds are dropped.
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        tap(0);
        elapse(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        List<Integer> seen = new ArrayList<>();
        // Four samples taken 500 ms apart while paused must include both visibilities, that is,
        // the time blinks.
        for (int i = 0; i < 4; i++) {
            elapse(500);
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // The 2,000 ms played before pausing, within 100 ms, so the paused time is not counted.
        assertEquals(2000, service.getPosition(), 100);
        elapse(1500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void prevNextAndStopDriveTheService() throws Exception {
        tap(0);
        click(R.id.next);
        assertEquals("Remote song", service.getCurrentItem().title);
        click(R.id.prev);
        // The second prev, from Tone in row 0, wraps to the last row, Live radio.
        click(R.id.prev);
        assertEquals("Live radio", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void prevAndNextMoveTheSelectionWhileAnotherListPlays() throws Exception {
        Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
        other.items.add(new AudioItem("Elsewhere", "", "tone.wav", AudioItem.TrackType.ASSET));
        service.setPlaylist(other);
        // Built anew after the service took the other list; prev and next then move only the
        // screen's selection.
        activity = Robolectric.buildActivity(Audio436932.class).setup().get();
        host.runStartedServices();
        click(R.id.next);
        click(R.id.next);
        Playlist shown = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        assertEquals(1, shown.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, shown.getCurrentIndex());
        assertEquals("Elsewhere", service.getPlaylist().getItem(0).title);
        // The service keeps its own list and nothing starts playing.
        assertFalse(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        // Calls the listener as a user drag to 62,000 ms, which shows as 1:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 62000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(62000, service.getPosition(), 100);
        assertEquals("1:02", text(R.id.time_current));
    }

    @Test
    public void shuffleIsToggledKeptAndFollowedByTheService() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        Playlist playlist = service.getPlaylist();
        // A copy of the shuffled order, so the checks below use the order as it stood at this
        // point.
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        tap(order.get(0));
        click(R.id.next);
        // Next follows the shuffled order, from its first entry to its second.
        assertEquals(playlist.getItem(order.get(1)), service.getCurrentItem());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
    }

    @Test
    public void repeatCyclesIsKeptAndRulesTheTrackEnd() throws Exception {
        // From the starting mode, clicks cycle through ONE_TRACK, ALL_TRACKS and then OFF, each
        // with its own toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        tap(0);
        // One second past the track's end, so the end has been handled.
        elapse(DURATION + 1000);
        assertEquals("Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        tap(2);
        elapse(DURATION + 1000);
        // Under ALL_TRACKS, the end of row 2, the last row, wraps to row 0.
        assertEquals("Tone", service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(2);
        elapse(DURATION + 1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareSendsWhatPlaysAndGoToCurrentTrackToasts() throws Exception {
        menu(R.id.share);
        assertEquals("Listening to Playlist", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(2);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        // The shared text is the track's title followed by its URL.
        assertEquals("Listening to Live radio http://localhost:8765/stream", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsAnError() throws Exception {
        // Opening song.wav, the source of row 1, fails in the shadowed player.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/song.wav"), new IOException("gone"));
        tap(1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Remote song", text(R.id.track_title));
    }

    /**
     * Three URL tracks a, b and c, each using its title as its source, under the given repeat
     * mode.
     */
    private static Playlist list(Playlist.RepeatMode repeatMode) {
        Playlist playlist = new Playlist.PlaylistExpander("rules", "Rules").build();
        for (String title : Arrays.asList("a", "b", "c")) {
            playlist.items.add(new AudioItem(title, "", title, AudioItem.TrackType.URL));
        }
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void advancingAtTheListsEndsFollowsTheRepeatMode() {
        Playlist off = list(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // At the last track under OFF, a track end is refused and advance returns false.
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        // Reset so the manual case starts from the last track again.
        off.setCurrentIndex(2);
        // A manual advance wraps even under OFF: index 2 goes to 0, and previous from 0 goes back
        // to 2.
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(2, off.getCurrentIndex());

        Playlist one = list(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 on a track end, but a manual advance still moves on to 2.
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps a track end from index 2 to 0.
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffledOrderVisitsEveryTrackOnce() {
        Playlist playlist = list(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> visited = new ArrayList<>();
        // Advances until a track end is refused under OFF, collecting each index reached.
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            visited.add(playlist.getCurrentIndex());
        }
        // The visits match the shuffled order exactly and cover each of the three tracks once.
        assertEquals(playlist.shuffleOrder, visited);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(visited));
    }
}
