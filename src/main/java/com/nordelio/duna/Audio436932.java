/*
 * Shows a playable track list with music controls and drives two bound services: a playback
 * service for audio and a cache service for downloads and progress. The playlist comes from one of
 * two places. Either it is built directly from four resource arrays, or a playlist manager service
 * loads, expands or saves it as a JSON file and reports back by local broadcast;
 * PlaylistManagerReceiver then swaps in the new list, reconciles it with the playback service and
 * redraws the list. The fields playlist, audioService and audioCacheService are shared by every
 * handler. onStart binds both services and registers three receivers, and onStop undoes all of
 * that, so each callback must tolerate a null service. The context menu sets ringtones in three
 * steps: first the write-settings grant, then the storage permission, then SetRingtoneService. The
 * pair permissionRequestCode and pendingTrackIndex carries the pending request across the dialogs
 * and callbacks in between.
 */
package com.nordelio.duna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for taps on the control buttons and for the adapter's track click and context-menu
 * callbacks. setupPlaylistView passes this activity to PlaylistAdapter three times, once for each
 * role.
 */
public class Audio436932 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes, read through
     * getPrefs. The playback-state keys below are written to the activity's own getPreferences
     * file instead, so the two groups live in separate files.
     */
    private static final String PREFS_NAME = "com.nordelio.duna.AudioActivity";

    /**
     * Both modes are stored as enum constant names and read back with valueOf, so renaming a
     * ShuffleMode or RepeatMode constant makes valueOf throw for values saved before the rename.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Written together by savePlaybackState into the activity-private preferences.
     * setupPlaylistView reads PREF_LIST_INDEX back to restore the scroll position of the list.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches on it, and its value of 50 keeps it apart from the menu-group codes
     * 1 to 3 used for permission requests.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    // Context menu groups; the first three are also used as permission request codes
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    /**
     * The menu item's group id picks the action, while the item id carries the playlist index of
     * the track. onContextItemSelected reads both values.
     */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_DOWNLOADED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_PROGRESS = 18;
    private static final int MENU_DELETE_CACHE = 19;

    /**
     * Ids for the managed dialogs handled by showDialog, onCreateDialog and onPrepareDialog. They
     * form a separate numbering from the menu groups, so sharing the value 2 with
     * MENU_NOTIFICATION_SOUND causes no clash.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate from R.id.recycler. playTrack, updateControls, the menu handlers and
     * the receivers call recyclerView.getAdapter() without a null check, so they depend on
     * onCreate having found the view.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Position of this class in R.array.activity_000_classes, worked out once in onCreate, or -1
     * when no entry matches. Share actions use it to look up the activity title when they have no
     * text of their own.
     */
    int activityIndex = -1;
    /**
     * Offset of the track-info dialog's ScrollView. onSaveInstanceState captures it, and
     * onPrepareDialog applies it again after a recreation.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be visible. Both dialog buttons and cancelling
     * reset it; onSaveInstanceState saves it, and onCreate restores it.
     */
    boolean showingTrackInfo;
    /**
     * The track-info dialog displays these texts. setTrackInfoFromMetadata or the tag listener
     * fills them; they are saved into the instance state and read back in onCreate, so an open
     * dialog shows the same content after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewHtml compares this value with a live stream's URL, and when they are equal, the
     * metadata fetch is skipped and empty metadata is shown instead. It is declared volatile so
     * that a write on one thread is seen by reads on another, and it is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Holds the track whose info is being fetched, from the moment the menu is picked until the
     * result arrives. It is saved as a Parcelable, so onCreate knows that a request was in flight
     * when the activity was recreated.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running tag or metadata task. Cancelling the progress dialog, or onDestroy, cancels it.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Menu group (1 to 3) and track index of a ringtone request that is waiting on a dialog, the
     * settings screen or the permission callback. A value of -1 means none, and each exit path
     * resets both fields together.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. The code compares
     * it with the no_track string to decide whether to overwrite it, and saves it as "StatusText".
     */
    private String currentTrackTitle;
    private Playlist playlist;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available.
     * onServiceConnected and setupPlaylistView consume and clear it.
     */
    private boolean playFirstTrack;
    /**
     * Index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning nothing to
     * play. It takes precedence over playFirstTrack and is cleared once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Cancelled and cleared in onStop so that a sync does not keep running while the activity is
     * stopped.
     */
    private Audio436932.CacheSyncTask cacheSyncTask;
    private CacheListener pendingWork;

    /**
     * These views are looked up lazily on first use. playTrack and onStop null trackTitleView, so
     * the next setTrackTitle finds the view again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources. It decides whether onStop saves the list and whether onRestart reloads it, and it
     * survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    private boolean retainingConfig;
    /**
     * A non-null receiver field means that receiver is registered. onStart creates and registers
     * each one only while it is null, and onStop unregisters and nulls it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused; showToast replaces its text and shows it again.
     */
    private Toast toast = null;

    /**
     * These colours start at a fixed ARGB value until applyToolbarTheme replaces them. The accent
     * colour tints active controls, and the inactive colour tints shuffle and repeat when they are
     * off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Feature switches, all true here. They decide which context-menu items are added and whether
     * the share action is offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * serviceBindRequested is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. Checking both stops onStart and playTrack from binding twice, and onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Once connected, it reconciles this activity's playlist with the one the service already
     * holds, and then starts any requested autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and get() can yield null, which the
            // checks further down handle before the service is used.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Refreshes the seek bar, time labels and play/pause buttons now that the service's
            // state can be read.
            updateControls();
            isLoggingEnabled();
            // Reconnecting to a service that is paused on this same list resumes the blinking of
            // the time label.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty list that matches this one, the activity adopts the
            // service's instance so that both share one current index and state. If the service
            // holds nothing, it is handed this list. A non-matching list is left alone, so another
            // activity's playback continues.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.getSize() != 0) {
                    // Re-bind to the service's playlist if the playlists match
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        // Every hand-over in this class sets startIndex to 0.
                        audioService.startIndex = 0;
                        // isAudioCacheEnabled always returns false, so resume is switched off for
                        // the adopted list.
                        audioService.setResume(isAudioCacheEnabled());
                        isAudioCacheEnabled();

                        // Update the adapter
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();

                // Start playback of the selected track, if requested
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else {
                    // Start playback of the first track, if requested
                    if (playFirstTrack) {
                        playTrack(0);
                        playFirstTrack = false;
                    }
                }
            }

            // Called even when no playlist is loaded yet, because the modes come from preferences.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. serviceBindRequested stays set, so onStart does not
            // bind a second time while the binding is still held, and onStop still unbinds it.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * On connect, it points the cache service at the shared cache file and queues a merge of this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;

            // Example: if the service has "other.dat" loaded, that cache is registered and saved
            // under its own name before switching to "audio_cache.dat". If the current name is
            // empty, it switches directly, and with no cache loaded at all, it loads the file.
            AudioCacheService service = audioCacheService;
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (service.currentCache != null) {
                    if (!filename.equals(service.currentFileName)) {
                        if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                            service.setCurrentFile(filename, true);
                        } else {
                            AudioCacheService.registerCache(service.currentFileName, service.currentCache);
                            service.saveCache(service.currentFileName);
                            service.setCurrentFile(filename, false);
                        }
                    }
                } else {
                    service.setCurrentFile(filename, false);
                }
            }

            // The activity's cache file is merged in by AudioCacheLoader with MERGE_AND_DELETE.
            // This is skipped when the file is marked as not found or is already the current file.
            String activityCacheFilename = "Audio436932_cache.dat";
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.isMarkedNotFound(audioCacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(audioCacheService.currentFileName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.nordelio.duna.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.nordelio.duna.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Any queued cache work is dropped, since it can no longer reach the service.
            cacheServiceBound = false;
            pendingWork = null;
            isAudioCacheEnabled();
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private View trackInfoView;
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible. startBlinking schedules
     * it and stopBlinking cancels it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag is toggled after the label has been set, so the next run applies the
                // opposite visibility.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A Handler created without a Looper binds to the thread that constructs the activity, so it
     * is used to move dialog work from loader callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * refreshItem is the options-menu entry whose action view acts as the spinner.
     * progressWhenReady records that a spinner was requested before the menu existed, and
     * needRefresh decides whether the refresh entry is kept at all.
     */
    private MenuItem refreshItem;
    private boolean needRefresh;
    private boolean progressWhenReady;
    private int displayRotation = -1;
    /**
     * Reads the service position into the seek bar and time label, then reschedules itself one
     * second later for as long as the service reports that it is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the label shows 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Keep updating the progress only while playing
                    if (audioService.isPlaying()) {
                        // Once playback stops, this loop ends; updateControls starts it again when
                        // a Playing state arrives.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * These are fixed switches that return constants. isAudioCacheEnabled returning false is what
     * makes onServiceConnected pass false to setResume.
     */
    private static boolean isControlsRefreshEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Formats the share text as the title followed by whichever of album, artist and CD title are
     * present, in brackets and separated by commas. For example, title "Song", artist "Band" and
     * CD title "Live" give "Song (Band, Live)". The URL is appended after a space when the item
     * shows its URL; without a title, the URL alone is used. The result is finally wrapped in the
     * listening_to string resource.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String cdTitle = item.cdTitle;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveCdTitle = cdTitle != null && cdTitle.length() > 0;
                if (haveAlbum || haveArtist || haveCdTitle) {
                    listeningText += title + " (";
                    if (haveAlbum) {
                        listeningText += album;
                        if (haveArtist) {
                            listeningText += ", " + artist;
                        }
                        if (haveCdTitle) {
                            listeningText += ", " + cdTitle;
                        }
                    } else if (haveArtist) {
                        listeningText += artist;
                        if (haveCdTitle) {
                            listeningText += ", " + cdTitle;
                        }
                    } else if (haveCdTitle) {
                        listeningText += cdTitle;
                    }
                    listeningText += ")";
                } else {
                    listeningText = title;
                }

                if (item.showsUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    listeningText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Treats the device as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE. The
     * result hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true; // If unknown, assume the device has telephony
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * If the menu has not been created yet, the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean showing = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            showing = true;
        }
        progressWhenReady = !showing;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Records the pending request first, because every branch that follows may finish
     * asynchronously. Without storage permission, it either shows a rationale dialog whose OK
     * button requests the permission, or requests it straight away; in both cases the menu group
     * serves as the request code. With permission, it maps the group to a RingtoneManager type,
     * for example MENU_ALARM_SOUND (3) to TYPE_ALARM, and calls setRingtone.
     */
    private void setRingtoneWithPermission(int soundType, int index) {
        permissionRequestCode = soundType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio436932.this.permissionRequestCode = -1;
                        Audio436932.this.pendingTrackIndex = -1;
                    }
                };

                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] fileSavePermissions = new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                ActivityCompat.requestPermissions(Audio436932.this, fileSavePermissions,
                                    Audio436932.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio436932.this.permissionRequestCode = -1;
                                Audio436932.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Audio436932.this.permissionRequestCode = -1;
                                Audio436932.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, confirmListener, cancelListener);
            } else {
                String permissions[] = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // The pending fields stay set here; onRequestPermissionsResult reads the index and
                // then clears both.
                ActivityCompat.requestPermissions(Audio436932.this, permissions, soundType);
            }
        } else {
            switch (soundType) {
                case MENU_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Once the request has been carried out, the pending pair is cleared so that a later
            // settings or permission callback does not repeat it.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age as an extra.
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        final Intent intent = new Intent("com.nordelio.duna.Audio436932.PlaylistManager.action.LOAD",
            null, this, Audio436932_PlaylistManager.class);
        // Filename where we save the playlist
        String filename = "Audio436932_playlist.json";
        intent.putExtra("com.nordelio.duna.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.nordelio.duna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * StreamMetadata.empty() is compared by identity, so that instance counts the same as no
     * metadata. With a now-playing text, the title becomes the item title, a blank line, and then
     * that text. Artist, album and year are always cleared on this path, so updateTrackInfoSection
     * hides those sections.
     */
    private void setTrackInfoFromMetadata(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getNowPlaying().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getNowPlaying();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero online value selects the online status string; the listener counts and
            // the bitrate each go on their own line beneath it.
            String onlineStatus = getString(metadata.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcast = onlineStatus + newline +
                    getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners,
                        metadata.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners,
                        metadata.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate,
                        metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the loader fields at once, because this may be called from the loader's own thread.
     * The dialog work is posted to the handler so that it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfoFromMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    // Non-empty toastMessage means do show a toast
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The activity's list changes first, then the service's list, the indicator, the stored
        // preference and finally the toast. A new shuffle order is drawn only when switching to
        // SHUFFLE; going back to SEQUENTIAL keeps the old order but changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Try to keep the same shuffle order as the activity's list
                boolean shuffleOrderSet = false;
                if (playlist != null) {
                    Playlist activityList = playlist;
                    // The activity's order is copied when the service list is empty or has the
                    // same size. For example, an order of 10 entries is copied to a 10-item
                    // service list, but a 12-item service list shuffles itself instead. A new
                    // ArrayList is made so that the two lists do not share one order object.
                    if (activityList != null && activityList.shuffleOrder != null
                            && (serviceList.items == null || serviceList.items.size() == 0
                            || activityList.shuffleOrder.size() == serviceList.items.size())) {
                        serviceList.shuffleOrder = new ArrayList<>(activityList.shuffleOrder);
                        shuffleOrderSet = true;
                    }
                }

                if (!shuffleOrderSet) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * In SHUFFLE mode only the tint changes to the accent colour and the current drawable is kept;
     * every other mode resets the icon and applies the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Non-empty toastMessage means do show a toast
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service receives the mode through its own setter, while the activity's list gets the
        // field assigned directly. Unlike setShuffleMode, this never touches the service's list.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are both drawn in the accent colour, and only the icon tells them
     * apart; OFF and any other value use the plain repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both buttons share confirmListener, which tells them apart by the which argument. Dismissing
     * with back or a tap outside calls cancelListener instead, so both listeners must clear any
     * pending state.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmListener);
        // Negative button uses the same listener
        builder.setNegativeButton(android.R.string.cancel, confirmListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the caller says playback is active and the service holds
     * this list; otherwise the play button is shown. The two visibilities are always set opposite
     * to each other.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisList;
        if (isPlaying) {
            isPlayingThisList = isPlayingThisPlaylist();
        } else {
            isPlayingThisList = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when the cache service is not bound or the path is null or empty; otherwise it
     * resolves the path through the service and checks the file.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * A null URL yields false, and any other URL yields true unless it equals lastBadHtml. For
     * example, with lastBadHtml null and a URL "x", the result is true.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = html.equals(lastBadHtml) == false;
        }
        return isNew;
    }

    /**
     * OK opens the system screen that manages this package's write-settings grant. The answer
     * comes back through onActivityResult with REQUEST_CHANGE_SYSTEM_SETTINGS, which continues to
     * setRingtoneWithPermission only if the grant is now present.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        permissionRequestCode = soundType;
        pendingTrackIndex = index;

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Audio436932.this.permissionRequestCode = -1;
                    Audio436932.this.pendingTrackIndex = -1;
                }
            };

        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.nordelio.duna");
                            intent.setData(uri);
                            Audio436932.this.startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Audio436932.this.permissionRequestCode = -1;
                            Audio436932.this.pendingTrackIndex = -1;
                            break;
                        }
                        default: {
                            Audio436932.this.permissionRequestCode = -1;
                            Audio436932.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    // Hands the activity's playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service's current track pointing at the same item after a reload. If the
        // service's list is the activity's own object, only the playback state is copied. A
        // service list that does not match the new list returns early, and the service keeps its
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.beginUpdate();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at that index is still
                    // the item it is playing; otherwise the new list is searched.
                    int serviceTrackIndex = serviceList.getCurrentIndex();
                    if (serviceTrackIndex == -1
                            || !AudioItem.isSameItem(serviceList.getItem(serviceTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        serviceTrackIndex = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        serviceTrackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (serviceTrackIndex == -1) {
                                String url = item.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            serviceTrackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // This runs whether or not the index search was needed, so the new list always
                // reports the service's current playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is reached as well when the service held no list, in which case the new list is
            // handed over without adjustment.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass optional text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means no colour was supplied: the accent colour is taken from the toolbar
     * theme's default tint, or left unchanged when the theme attribute does not resolve. The
     * inactive colour is derived from the accent colour through the theme, or equals the accent
     * colour without a theme. It is called from onCreate with -1 and again when the toolbar
     * colours are known.
     */
    private void applyToolbarTheme(int swatchPrimaryTextColor) {
        if (swatchPrimaryTextColor == -1) {
            int toolbarColorTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarColorTheme != 0) {
                swatchPrimaryTextColor = ThemeUtils.defaultTint(
                    ThemeUtils.getThemeById(this, toolbarColorTheme));
                accentColor = swatchPrimaryTextColor;
            }
        } else {
            accentColor = swatchPrimaryTextColor;
        }

        inactiveColor = accentColor;
        int toolbarColorTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarColorTheme != 0) {
            inactiveColor = ThemeUtils.tintFor(
                ThemeUtils.getThemeById(this, toolbarColorTheme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start out with the inactive tint; the mode indicators recolour them
        // later if their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Checks run in order: external storage is mounted, a playlist is loaded, the index gives an
     * item, the track is not live, and, for ringtones only, the device has telephony. The item,
     * the playlist's audio folder and the type then go to SetRingtoneService. soundType here is a
     * RingtoneManager type, not a menu group.
     */
    private void setRingtone(int listIndex, int soundType) {
        boolean isExternalStorageMounted = false;

        String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            isExternalStorageMounted = true;
        }

        if (isExternalStorageMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }

                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is rejected with a
                    // message naming the sound type.
                    if (item.trackType.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices without telephony may still set notification and alarm sounds; only the
                // ringtone type is refused.
                if (!hasTelephony()) {
                    if (soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.nordelio.duna.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.nordelio.duna.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.nordelio.duna.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeStamp) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeStamp);
        }
    }

    /**
     * Moves the activity list's cursor first, and then reads the item from the adapter's list.
     * Nothing else happens unless both an item and a connected service exist. The play intent goes
     * through startService, so playback does not depend on the binding, and a bind is requested if
     * none is active. Example: playTrack(3) sends the play action with TRACK_INDEX 3.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            Playlist adapterList = playlistAdapter.playlist;
            if (adapterList != null) {
                item = adapterList.getItem(index);
            }
        }

        if (item != null) {
            if (audioService != null) {
                // Set the playlist every time, in case we are switching between playlists
                audioService.setPlaylist(playlist);

                this.audioService.startIndex = 0;
                // A track chosen explicitly starts without resuming its saved position.
                this.audioService.setResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
                intent.putExtra("com.nordelio.duna.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces setTrackTitle to look the view up again.
                trackTitleView = null;

                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTime(String timeStamp) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStamp);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value. Callers pass types mapped from the menu groups, never the groups themselves.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameRes);
    }

    /**
     * The title is stored even when the view cannot be found, so onSaveInstanceState and the
     * no_track comparisons still see it.
     */
    private void setTrackTitle(String title) {
        currentTrackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /*
    Update the list with the latest track info from the resource files
    */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.nordelio.duna.Audio436932.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio436932_PlaylistManager.class);

        // The manager reads the playlist through the static setter, so it has to be set before
        // startService; the service handles the intent later, asynchronously.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio436932/playlist_861852_367906_436932";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio436932_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Track resource IDs from package resources
        intent.putExtra("com.nordelio.duna.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio436932_track_files);
        intent.putExtra("com.nordelio.duna.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio436932_track_titles);
        intent.putExtra("com.nordelio.duna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio436932_track_descriptions);
        intent.putExtra("com.nordelio.duna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio436932_track_types);

        // Filename where we save the playlist
        String filename = "Audio436932_playlist.json";
        intent.putExtra("com.nordelio.duna.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.nordelio.duna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when a PLAYLIST_EXPANDED broadcast arrives, or an ERROR broadcast with
        // status ERROR_EXPANDING.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and only swaps its list afterwards, then scrolls to
     * the first fully visible index that savePlaybackState stored (0 by default). Autoplay runs
     * only once the service is connected. It plays when the service reports isActive, or when the
     * service is paused on a different list.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            // Update the adapter
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is cleared whether or not the track played, so a later call does
                // not retry it.
                autoPlayTrack = -1;
            } else {
                // With no autoplay index and no first-track request there is nothing to do.
                if (!playFirstTrack) {
                    return;
                }

                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            }

            playFirstTrack = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins. valueOf either returns a constant or throws, so the fallbacks to the
     * playlist, the service and OFF apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Follows the same rule as getRepeatMode, with SEQUENTIAL as the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state and current index when a list is loaded. It does nothing before the layout
     * manager exists. It runs on every onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Reports only whether the service holds a list that matches this one; it does not check
     * whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean oneIsNull = audioService == null || playlist == null;
        return !oneIsNull && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Only needed on Android Marshmallow or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call. When the service is absent or holds another list,
     * the bar is disabled and the labels are reset to 0:00 and no_track. Otherwise the bar is
     * enabled; once the service is prepared, it is sized to the duration and positioned, and the
     * progress loop starts if audio is playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title that is already set, for example from a now-playing broadcast, is
                    // kept; the service title only replaces an empty or no_track title.
                    if (trackTitleView == null ||
                        currentTrackTitle == null ||
                        currentTrackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Display the total time
                    int duration = audioService.getDuration();
                    // A duration of -1 means it is not known yet, and the label shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start updating the progress
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The fromUser check matters because the setProgress calls from progressUpdater
                // and the broadcasts also fire this callback; without it, every tick would seek
                // the service. A drag seeks only when the service holds this list.
                SeekBar.OnSeekBarChangeListener listener =
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    };
                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The list is redrawn so that rows lose any playing or paused markings.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is published to the manager before the SAVE intent is sent.
     * PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.nordelio.duna.Audio436932.PlaylistManager.action.SAVE",
            null, this, Audio436932_PlaylistManager.class);
        String filename = "Audio436932_playlist.json";
        intent.putExtra("com.nordelio.duna.PlaylistManager.extra.FILENAME", filename);
        Audio436932_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag stops a second call from posting the task again; the first toggle happens
     * one interval after the call.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * It acts only once the time label has been found, and it ends with the label visible, so
     * stopping during the hidden phase does not leave the time blank.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                BlinkTimer timer = blinkTimer;
                timer.handler.removeCallbacks(timer.task);
                timer.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Each item's id is the list index and its group is the action, which lets
     * onContextItemSelected recover both. Track info is offered only when the item exists, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            // Use the track title as the header of the context menu
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio436932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is searched in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The grant is checked again with canWriteSettings rather than by reading resultCode. If it is
     * present and a request is pending, the flow moves on to the storage-permission step;
     * otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means the item carries no track index, so it goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId == MENU_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLive();
                        // The item is stored before the dialog is shown, because onPrepareDialog
                        // for DIALOG_PROGRESS reads it to choose and start the loader.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }

            Intent intent = null;
            switch (groupId) {
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // Each sound type follows the same route: the write-settings grant first,
                        // and then setRingtoneWithPermission for the storage permission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                        }
                        return true;
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_ALARM_SOUND, trackIndex);
                        }
                        return true;
                    }
                    break;
                case MENU_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                // If the built text is empty, the text falls back to the activity
                                // title in the listening_to string.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only streamable, non-live tracks can be downloaded and then played.
                        if (audioItem != null && audioItem.isStreamable() && !audioItem.trackType.isLive()) {
                            int playRequestCode = RequestCodes.newCode();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            // The play request is wrapped in a PendingIntent, together with a
                            // nested one that reloads the playlist from JSON, so that the cache
                            // service can start playback after the download without going through
                            // this activity.
                            Intent autoplayIntent = new Intent("com.nordelio.duna.audio.action.PLAY",
                                null, Audio436932.this, AudioService.class);

                            autoplayIntent.putExtra("com.nordelio.duna.extra.TRACK_INDEX", trackIndex);
                            autoplayIntent.putExtra("com.nordelio.duna.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                autoplayIntent.putExtra("com.nordelio.duna.extra.PLAYLIST_ID",
                                    playlist.id);
                            }

                            autoplayIntent.putExtra("com.nordelio.duna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio436932_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.nordelio.duna.extra.TITLE", title);
                            }

                            // Add the playlist load intent
                            Intent playlistLoadIntent =
                                Audio436932_PlaylistManager.createLoadIntent(Audio436932.this,
                                    "Audio436932_playlist.json");
                            autoplayIntent.putExtra("com.nordelio.duna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio436932.this, RequestCodes.newCode(),
                                    playlistLoadIntent, 0));

                            PendingIntent playRequestPendingIntent = PendingIntent.getService(
                                Audio436932.this, playRequestCode, autoplayIntent, 0);
                            // Without a PendingIntent, nothing could start playback after the
                            // download, so the request stops here with a message.
                            if (playRequestPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent carries the same URL, the autoplay flag and the
                            // pending play request.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false,
                                    true, playRequestPendingIntent);
                            } else {
                                Intent serviceIntent =
                                    new Intent("com.nordelio.duna.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.nordelio.duna.extra.FROM_URI",
                                    audioItem.url);
                                serviceIntent.putExtra("com.nordelio.duna.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.nordelio.duna.extra.AUTOPLAY_INTENT",
                                    playRequestPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isStreamable() && !audioItem.trackType.isLive()) {
                            // This is the same eligibility check as download-and-play, but with
                            // autoplay turned off.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.url);
                                return true;
                            }
                            Intent serviceIntent = new Intent(
                                "com.nordelio.duna.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.nordelio.duna.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.nordelio.duna.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            AudioCacheService service = audioCacheService;
                            String url = audioItem.url;
                            // A cancel is sent only for downloads that are queued or in progress.
                            // FileDownloader receives the URL, the current time and the cache file
                            // name.
                            if (service.currentCache != null && url != null && url.length() > 0) {
                                CacheItem.CacheState state = service.currentCache.getStatus(url);
                                if (state == CacheItem.CacheState.QUEUED
                                        || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                        "com.nordelio.duna.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.nordelio.duna.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.nordelio.duna.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                    cancelIntent.putExtra("com.nordelio.duna.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFileName);
                                    service.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case MENU_PLAY:
                case MENU_PLAY_DOWNLOADED:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case MENU_PAUSE:
                    // Pause and stop act only when the service holds this list and the list
                    // reports that it can play the index; in any other case the handler breaks out
                    // without sending anything.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResume(false);

                        // Tell the service to pause
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResume(false);

                        // Tell the service to stop
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case MENU_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean ok = false;
                        // When the service is playing this list, it also seeks to 0; in every case
                        // where the cache service is bound, the track's stored progress is set to
                        // 0.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setResume(false);

                            // Set the progress to zero
                            this.audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            ok = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            ok = true;
                        }

                        if (ok) {
                            // Make sure the adapter is refreshed
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case MENU_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.nordelio.duna.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.nordelio.duna.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every case that breaks out of the switch still returns true here, so only the
            // default case and an item id of -1 reach the superclass.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // Play hands this list to the service together with its current index. Prev and next go to
        // the service only when it holds this list; otherwise they just move the activity list's
        // cursor and redraw.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the playlist every time, in case we are switching between playlists
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index stays 0 only when no playlist is loaded; otherwise it is whatever
                    // getCurrentIndex returns, -1 included.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.nordelio.duna.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.nordelio.duna.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If we're playing the playlist in the service, tell it to go back
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // If we're playing the playlist in the service, tell it to advance
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, while repeat cycles OFF, then
                // ONE_TRACK, then ALL_TRACKS, then back to OFF, each change with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because the receivers registered in onStart depend on it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio436932_activity_title);

        // Inflate the music controls layout into the viewstub
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout rather
        // than take a new one.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so it can skip re-measuring on them.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the full class name against the package name plus "." plus each array entry; for
        // example, an entry "Audio436932" matches this class. When no entry matches, the index
        // stays -1.
        if (activityIndex == -1) {
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, count = activityNames.length; i < count; ++i) {
                String activityName = prefix + activityNames[i];
                if (className.equals(activityName)) {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        boolean restoringTrackInfoRequest = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // A pending item that comes back from the saved state means a track-info request
                // was interrupted. This later sets the playlist's maximum age to 0.
                restoringTrackInfoRequest = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String statusText = savedInstanceState.getString("StatusText");
            currentTrackTitle = statusText;
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A value of -1 means no track was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstTrack = false;

        // If the manager is not already loading, an expandable list is loaded from JSON, and a
        // fixed list is built from the four resource arrays and shown at once. If a load is
        // already running, no second one is started: its broadcast will deliver the list, and a
        // running expansion only turns the spinner on.
        if (!Audio436932_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAgeMillis = 0;
                if (!showingTrackInfo && !restoringTrackInfoRequest) {
                    // This is 86,400,000 ms, one day. The age is 0 while the track-info dialog is
                    // showing or being restored.
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // Build the list from the resource files
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio436932/playlist_861852_367906_436932";
                playlistExpander.state = Playlist.PlaylistExpander.ExpandState.RESOURCE;

                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio436932_track_files);
                String[] titles = resources.getStringArray(R.array.Audio436932_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio436932_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio436932_track_types);
                playlistExpander.setTracks(files, titles, descriptions, trackTypes);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a load, the flags are worked out directly; after
                // recreation they come from the saved state instead.
                needRefresh = Playlist.isExpandable(this);
                playlistExpandable = needRefresh;
            }
            if (Audio436932_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar colours yet, so the theme defaults are used until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The track-info view is inflated anew each time the dialog is created, and trackInfoView
        // keeps it so onPrepareDialog and onSaveInstanceState can reach its children.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the loader and removes the dialog, so the next showDialog
                    // builds a new one. This happens only while a loader exists.
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a change to the preference takes effect when the activity
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service so we can follow its state changes
        if (!this.serviceBound && !this.serviceBindRequested) {
            // BIND_AUTO_CREATE creates the service if it is not running. The request flag is set
            // first, so a second onStart before the connection arrives does not bind again.
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.nordelio.duna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.nordelio.duna.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound too, so the cache actions of the context menu reach it.
        if (!cacheServiceBound) {
            // Binding is gated on cacheServiceBound alone, which cacheConnection sets once
            // connected and onStop clears.
            Intent intent = new Intent("com.nordelio.duna.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordelio.duna.broadcast.STATE_CHANGED");
            filter.addAction("com.nordelio.duna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.nordelio.duna.broadcast.POSITION_CHANGED");
            filter.addAction("com.nordelio.duna.broadcast.TRACK_CHANGED");
            filter.addAction("com.nordelio.duna.broadcast.ERROR");
            // Intents without categories still match a filter that lists CATEGORY_DEFAULT, so this
            // does not filter out the service's broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordelio.duna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.nordelio.duna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.nordelio.duna.Audio436932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.nordelio.duna.Audio436932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.nordelio.duna.Audio436932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.nordelio.duna.Audio436932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.nordelio.duna.Audio436932.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service is usually not connected yet, so this shows the idle state until
        // onServiceConnected refreshes it.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            // An expandable list is saved unless a save is already running.
            if (!Audio436932_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again. A bind still waiting for its
        // connection, or left after the service disconnected, is released too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // onStart binds the cache service every time, so its binding is released whether or not it
        // has connected.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are nulled so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group that setRingtoneWithPermission passed. An empty
        // grantResults means the request was cancelled, and no sound is set.
        switch (requestCode) {
            case MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after any result, including codes handled by the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll position and track are saved before the activity can
        // be stopped or killed.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        // cancel(true) also asks the task's thread to stop; the field is cleared so that nothing
        // holds the task.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Closes an info dialog still open, before the next one is shown.
     */
    void closeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * A new info dialog starts at the top of its text.
     */
    void initTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Lets the track list take taps again once track info has arrived.
     */
    void enableInput() {
        if (recyclerView != null) {
            recyclerView.setEnabled(true);
        }
    }

    /**
     * A non-empty text shows the heading, the divider line and the text; otherwise all three are
     * hidden. trackInfoView must not be null, and onPrepareDialog checks that before calling.
     */
    private void updateTrackInfoSection(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, not just on creation, so the content always reflects the
        // current fields.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title is replaced by the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                updateTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                updateTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                updateTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                updateTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // This is the same show-or-hide rule as updateTrackInfoSection, with one
                // difference: when there is a description, the saved scroll offset is applied
                // again.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted rather than applied at once, so it runs after
                            // this preparation pass and the new text has been set.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // For a live stream, the metadata is fetched only when its URL differs from
                // lastBadHtml; otherwise the dialog is shown straight away with empty metadata.
                if (item.trackType.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                // Shared by the asset and URL tag tasks. The loader fields are cleared
                // immediately, and the dialog update is posted to the activity thread; an empty
                // tag title falls back to the item title.
                TrackTagListener tagListener = new TrackTagListener() {
                    @Override
                    public void onTagsLoaded(final String title, final String album, final String artist,
                                             final String year) {
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetTagTask assetTask = new AssetTagTask(tagListener);
                    trackInfoLoader = assetTask;
                    try {
                        String url = item.url;
                        // A dialog restored before the playlist has loaded reads the app's own
                        // audio folder.
                        String audioFolder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog shows the item's title and
                        // description without tags.
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            // Show what is known about the track without its tags
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    setTrackInfoFromMetadata(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTagTask urlTask = new UrlTagTask(tagListener);
                trackInfoLoader = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item, the progress dialog is removed through the handler, so the
            // removal happens after showDialog has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a request still in flight is saved, so onCreate can tell from its presence that a
        // request was interrupted.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is visible; otherwise the
        // key is left out, and onCreate uses 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTrackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-sourced lists are refreshed. The stored status decides the step: EXPANDED
        // expands again, SAVED reloads the file if it is more than one day old (86,400,000 ms),
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio436932_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAgeMillis);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same content layout as onCreate does.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause sets this back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryTextColor) {
        // A background of -1 means no colour was supplied, so the controls keep their background.
        // The text colour goes to applyToolbarTheme, where -1 likewise means theme defaults.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsSet = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsSet != null) {
                controlsSet.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryTextColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; any mode other than SEQUENTIAL
        // checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = shuffleMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar when sharing is enabled, and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        boolean refreshCreated = false;
        // The refresh item is kept only for expandable lists, and any spinner requested earlier is
        // started now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, refreshCreated);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean isProcessed = false;
        // The shuffle cases leave isProcessed false, so the superclass still sees those items and
        // the return value is whatever it reports. The repeat cases act only once a playlist is
        // loaded.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isProcessed = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                isProcessed = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                isProcessed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    isProcessed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    isProcessed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    isProcessed = true;
                }
                break;
            case R.id.share: {
                String listeningText = "";
                // When the service is prepared, its title is used whether or not it holds this
                // activity's list, with the item URL appended when the item shows it. Otherwise
                // the text is built from this list's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String playerTitle = audioService.getTitle();
                    if (playerTitle != null &&
                            playerTitle.length() > 0 &&
                            !playerTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUrl()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += currentItem.url;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            listeningText = buildListeningText(currentItem);
                        }
                    }
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                isProcessed = true;
                break;
            }
            case R.id.refresh:
                // State is saved before expanding, so the scroll position survives the list being
                // replaced.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isProcessed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isProcessed = true;
                break;
            default:
                break;
        }

        if (!isProcessed) {
            boolean superProcessed = super.onOptionsItemSelected(item);
            if (superProcessed) {
                isProcessed = true;
            }
        }
        return isProcessed;
    }

    /**
     * Receives the results of SetRingtoneService; onStart registers it for the set and error
     * actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.nordelio.duna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.nordelio.duna.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playback service's local broadcasts for state, position, now-playing text and
     * errors. Every broadcast is ignored unless the service holds this list, so playback started
     * from another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.nordelio.duna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.nordelio.duna.extra.STATE");
                intent.getIntExtra("com.nordelio.duna.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for an unknown name, so each sender must include a
                // valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        // Passing true shows the pause button while the track is still preparing,
                        // because the service already holds this list.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }
                    case Stopped: {
                        // A stopped player shows zero progress; the title is cleared unless it
                        // already reads no_track.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (currentTrackTitle != null &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        isControlsRefreshEnabled();
                        // updateControls reads the duration and position again and restarts the
                        // one-second progress loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Make the time string blink
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so that row markers follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.nordelio.duna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.nordelio.duna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                    return;
                }
                isLoggingEnabled();
            } else if ("com.nordelio.duna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.nordelio.duna.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the service is stopped and a real title is on
                // screen, a blank is shown instead, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped) {
                        if (currentTrackTitle != null &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.nordelio.duna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.nordelio.duna.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.nordelio.duna.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the list and reconcile
     * it with the service, NOT_LOADED falls back to expanding from resources, and ERROR with
     * ERROR_EXPANDING only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordelio.duna.Audio436932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or the same one
                boolean handToService = false;
                // This is decided before the list is replaced, so the comparison is made against
                // the old list. The service takes the new list only if it had none or held the old
                // one.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist)) {
                        handToService = true;
                    }
                }

                // The current modes are read first, and the new list takes them over, so a load
                // does not reset the user's shuffle and repeat choices.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio436932_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();

                    // Update the indicator views in case the loaded playlist had different modes
                    updateModeIndicators();

                    // After a load, the list is written back to the JSON file, now carrying the
                    // current modes.
                    savePlaylist();

                    if (handToService) {
                        // audioService is non-null whenever handToService is true, because the
                        // flag is set only inside the null check.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isControlsRefreshEnabled();
                    updateControls();
                    isLoggingEnabled();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAudioCacheEnabled();
                }
            } else if ("com.nordelio.duna.Audio436932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.nordelio.duna.Audio436932.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean handToService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist)) {
                        handToService = true;
                    }
                }

                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio436932_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // This branch differs from LOADED in three ways: the list is not saved,
                    // controls are not refreshed, and the spinner is stopped afterwards.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();

                    // Update the indicator views in case the expanded playlist had different modes
                    updateModeIndicators();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAudioCacheEnabled();
                }

                stopRefreshSpinner();
            } else if (!"com.nordelio.duna.Audio436932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.nordelio.duna.Audio436932.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.nordelio.duna.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name it does not know, so the manager must send
                    // one of the PlaylistStatus names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs the cache reconciliation off the activity thread. activity must be set before execute,
     * because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio436932 activity;

        /**
         * Brings the cache status of the playlist's tracks in line with the files on
         * external storage and with the playback state of the audio service.
         *
         * @return whether any cache status changed
         */
        @Override
        protected Object doInBackground(Object[] paramArgs) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean externalStorageIsAvailable = false;
                // A read-only mount still counts as available, because only the existence of files
                // is checked.
                if (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    externalStorageIsAvailable = true;
                }

                boolean autoDownloadIsOn = AutoCacheSettings.isEnabled();
                if (activity.audioService != null) {
                    // When the service holds another list, the current item is AudioItem.none(),
                    // so no track here is treated as current.
                    boolean itemsMatched = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (itemsMatched) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none();
                    }

                    int playlistSize = activity.playlist.getSize();
                    for (int listIndex = 0; listIndex < playlistSize && !isCancelled(); ++listIndex) {
                        AudioItem item = activity.playlist.getItem(listIndex);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem;
                            // URLs are compared after normalizing them, ignoring case, so the same
                            // track matches even if its URL is written differently.
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                isCurrentItem = AudioItem.normalizeUrl(item.url)
                                        .equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrentItem = false;
                            }

                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An entry marked not found loses its downloaded flag unless its
                                // file is present again. A DOWNLOADED entry is either confirmed or
                                // reset to NONE, depending on whether its file exists, and both
                                // outcomes count as a change.
                                if (cacheItem.markedNotFound) {
                                    if (!(externalStorageIsAvailable && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check that the downloaded file still exists
                                    if (externalStorageIsAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks that can be fetched
                                // (streamable, not live) are requested again. A PLAYING or
                                // STREAMING mark on any track other than the service's current one
                                // is reset to STOPPED.
                                if (autoDownloadIsOn && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isStreamable() && !item.trackType.isLive()) {
                                        activity.audioCacheService.requestDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!itemsMatched || !isCurrentItem)) {
                                    // Only the current track can be playing
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the service's playback state on the current track
                            if (itemsMatched && isCurrentItem) {
                                // The current track takes the service's state: STREAMING or
                                // PLAYING while audio plays, and PAUSED when paused. Any other
                                // state leaves it untouched and moves on to the next track.
                                CacheItem.CacheState playbackStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the file checks run; continue skips tracks
                    // whose status did not change, so they do not set changed.
                    int playlistSize = activity.playlist.getSize();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.markedNotFound) {
                                    if (externalStorageIsAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageIsAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // onPostExecute runs on the activity thread. The list is redrawn only when the task
            // was not cancelled and some status changed.
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
