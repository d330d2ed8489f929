/*
 * Plays one playlist at a time with one MediaPlayer, created for each track and released before
 * the next. onStartCommand maps intent actions to play, pause, stop, prev and next. play opens a
 * track and prepares it asynchronously, onPrepared starts it, and onCompletion asks the playlist
 * to advance. Each state change is copied into playlist.playbackState and broadcast as
 * STATE_CHANGED. A PLAY for a playlist id the service does not hold waits in pendingPlaylistId and
 * pendingTrackIndex until the static playlist callbacks hand over the loaded list.
 */
package com.nordelio.duna;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. Started with PLAY, PAUSE, STOP, PREV and NEXT, bound through ServiceBinder, it plays
 * the tracks of its playlist with a MediaPlayer and tells the screens what it does through local
 * broadcasts. At a track's end it moves on by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.nordelio.duna.audio.action.";
    private static final String BROADCAST_PREFIX = "com.nordelio.duna.broadcast.";
    private static final String EXTRA_PREFIX = "com.nordelio.duna.extra.";

    /** The running instance, which the playlist manager's static callbacks reach. */
    private static AudioService running;

    int startIndex;
    private boolean resume;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * stoppedItem and stoppedPosition remember where the last prepared track was stopped.
     * onPrepared seeks back there when resume is set and the same item plays again.
     */
    private AudioItem stoppedItem;
    private int stoppedPosition;
    private int playerType;
    /**
     * Set while a PLAY waits for another playlist to load. It is cleared once that track plays or
     * the load intent turns out to be cancelled.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Bound to the main looper, so callbacks from the playlist manager change service state on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /** A playlist the manager loaded: plays the track a PLAY request was waiting for. */
    static void onPlaylistLoaded(Playlist playlist) {
        playPending(playlist);
    }

    /**
     * Handled the same way as a loaded list: the pending track plays if this is the awaited list.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        playPending(playlist);
    }

    private static void playPending(final Playlist loaded) {
        // The static field is read once into a local. Nothing happens when no service is running
        // or the list is null.
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // On the main thread, a list with another id, or one that cannot play the
                    // waited-for index, is ignored, and the request stays pending.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)
                            && loaded.canPlay(service.pendingTrackIndex)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With resume set, a track played again after a stop continues where it was stopped. */
    void setResume(boolean resume) {
        this.resume = resume;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Everything but a pause counts as active. */
    boolean isActive() {
        return state != PlaybackState.Paused;
    }

    /**
     * Stays false from play until onPrepared. During Preparing this makes getPosition and
     * getDuration return -1 and makes seekTo do nothing.
     */
    boolean isPrepared() {
        return player != null && prepared;
    }

    boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isStreamable();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** In milliseconds, -1 while nothing is prepared. */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds, -1 while nothing is prepared or for a stream without an end. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Before the track is prepared, this neither seeks nor broadcasts.
     */
    void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the service only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A request without a playlist id, or with the id of the held list, plays from the
            // held list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A request for a list this service does not hold: have it loaded, then play.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the pending request, so a later loaded
                        // callback will not play it.
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == PlaybackState.Paused && playlist != null
                    && (index == -1 || index == playlist.getCurrentIndex())) {
                // Paused with no index, or with the current one, resumes the same player instead
                // of reopening the track.
                player.start();
                setState(PlaybackState.Playing);
            } else if (playlist != null) {
                // An invalid index, such as the default -1, resets the current index and lets a
                // manual advance pick the track.
                if (!playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(-1);
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    index = playlist.getCurrentIndex();
                }
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause only applies while Playing. During Preparing or when stopped it is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        // Only clears the static field if it still points at this instance.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Opens the track at index: an asset from the playlist's audio folder, anything else by URL.
     * A track that cannot be opened ends in an ERROR broadcast.
     */
    private void play(int index) {
        // The previous player is released first, so at most one MediaPlayer exists at a time.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // An index with no item stops playback instead of opening anything.
        if (currentItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.audioFolder;
                // Assets are looked up under audioFolder when one is set, e.g. folder "music" and
                // url "a.mp3" give "music/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor is closed as soon as the player has taken its range.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
            // Preparation ends in onPrepared or onError. Preparing and TRACK_CHANGED go out before
            // it starts.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // IOException covers an asset that cannot be opened. RuntimeException covers failures
            // of setDataSource such as a bad URL.
            fail();
        }
    }

    private void stop() {
        // Only a prepared player has a real position, so a stop during Preparing keeps the earlier
        // stoppedItem and position.
        if (isPrepared()) {
            stoppedItem = currentItem;
            stoppedPosition = player.getCurrentPosition();
        }
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player, so isPrepared stays false until the
        // next onPrepared.
        prepared = false;
    }

    private void fail() {
        // Without a current item the error message gets an empty title.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so code holding only the playlist sees
            // what the player is doing.
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Seeks only when the same type, URL and title is started again. For example, a track
        // stopped at 42000 ms restarts at 42000 ms.
        if (resume && currentItem.equals(stoppedItem)) {
            player.seekTo(stoppedPosition);
        }
        player.start();
        setState(PlaybackState.Playing);
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", currentItem.title);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // advance with TRACK_ENDED decides by the repeat and shuffle modes. When it returns false,
        // playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }
}
