/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a saved
 * playlist file, EXPAND builds a larger playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist to a private file. Each step records a PlaylistStatus both
 * in a volatile field and in shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read it through any ContextWrapper. Results go out as local broadcasts, and the
 * static currentPlaylist links the actions: LOAD and EXPAND set it, while EXPAND and SAVE read it.
 * CANCEL is caught in onStartCommand, outside the work queue, and flags the running loader or
 * expander.
 */
package com.nordelio.duna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio436932_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and action; while it is null, EXPAND ends in ERROR_EXPANDING and SAVE
   * ends in ERROR_SAVING.
   */
  private static Playlist currentPlaylist;
  /**
   * Written by onStartCommand on the main thread and read on the worker thread; nothing in this
   * class clears it once it is set.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Hold the most recent expander and loader, so that onDestroy and CANCEL can reach the work in
   * progress from another thread.
   */
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * Latest status; broadcastError and the not-loaded broadcast report its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio436932_PlaylistManager()
  {
    super("Audio436932_PlaylistManager");
  }

  /**
   * The max age of 0 turns off the staleness check, unlike the one-day default that onHandleIntent
   * uses when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.nordelio.duna.Audio436932.PlaylistManager.action.LOAD", null, context, Audio436932_PlaylistManager.class);
    intent.putExtra("com.nordelio.duna.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.nordelio.duna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing or unreadable, or the playlist is stale, cancelled or
   * marked FAILED. Exceptions set NOT_FOUND or ERROR_LOADING and staleness sets STALE. Cancel and
   * FAILED leave the status as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failure;
      try
      {
        // The clock is read before loading, so the age leaves out the time spent reading the file.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (this.loader.state != Playlist.PlaylistLoader.LoadState.FAILED))
        {
          // Example: with the one-day limit of 86400000 ms, a timestamp two days old gives an age
          // of 172800000, which is over the limit. A timestamp in the future gives a negative age.
          // Both cases return null as STALE.
          long age = now - this.loader.timestamp;
          // a non-positive max age accepts playlists of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = new Playlist(this.loader, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sets currentPlaylist and broadcasts the
          // result.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // FileNotFoundException is an IOException, so its catch must come first to keep NOT_FOUND
        // apart from ERROR_LOADING.
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }

  /**
   * Defaults to UNKNOWN. setStatus stores the constant's name(), which valueOf maps back to the
   * constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.nordelio.duna.Audio436932.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise success
   * ends in SAVED plus a PLAYLIST_SAVED broadcast, and any IOException ends in ERROR_SAVING plus
   * an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is set before the loader is replaced, so onDestroy, which skips loaders while the
    // status is SAVING, leaves this save's loader state alone.
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      Playlist.PlaylistLoader saver = this.loader;
      saver.state = Playlist.PlaylistLoader.LoadState.RUNNING;
      DataOutputStream stream = null;
      try
      {
        // MODE_PRIVATE replaces any existing file of that name.
        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
        saver.write(stream);
        saver.state = Playlist.PlaylistLoader.LoadState.FINISHED;
      }
      catch (IOException writeException)
      {
        // FAILED is recorded on the loader before the exception is rethrown to the outer catch.
        saver.state = Playlist.PlaylistLoader.LoadState.FAILED;
        throw writeException;
      }
      finally
      {
        // An IOException from flush or close also reaches the outer catch. A save can then fail
        // after the write succeeded. The stream is closed even when flush fails.
        if (stream != null)
        {
          try
          {
            stream.flush();
          }
          finally
          {
            stream.close();
          }
        }
      }
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.nordelio.duna.Audio436932.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.nordelio.duna.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a readStatus call made right after sees the new value; the
   * field copy serves this instance's broadcasts.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.nordelio.duna.Audio436932.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Shared by the action and broadcast names; the extra keys use a different prefix without the
   * Audio436932 part.
   */
  public static String getActionPrefix()
  {
    return "com.nordelio.duna.Audio436932.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Sends the current status by name, so callers set the failure status first. Filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.nordelio.duna.Audio436932.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nordelio.duna.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.nordelio.duna.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.nordelio.duna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast uses this manager, and the framework calls onCreate before any intent
    // reaches onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; otherwise a loader that is still pending or running is
    // marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.state == Playlist.PlaylistLoader.LoadState.PENDING) || (this.loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    // Only a pending or running expander is cancelled, so a finished one keeps its state.
    if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * IntentService calls this on a single worker thread, one queued intent at a time, so the
   * actions never overlap within an instance.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.nordelio.duna.Audio436932.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.nordelio.duna.PlaylistManager.extra.FILENAME");
      // defaults to one day
      long maxAgeMillis = intent.getLongExtra("com.nordelio.duna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loaded = loadPlaylist(filename, maxAgeMillis);
      // Checked after loading, whether cancellation came from the CANCEL flag or from a loader or
      // expander marked cancelled. It takes priority over both the not-loaded and the loaded
      // result.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so receivers can tell
      // why nothing loaded.
      if (loaded == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.nordelio.duna.Audio436932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.nordelio.duna.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.nordelio.duna.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if (loaded != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.nordelio.duna.Audio436932.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast, so receivers that call getCurrentPlaylist see the new
        // playlist.
        currentPlaylist = loaded;
        loadedIntent.putExtra("com.nordelio.duna.PlaylistManager.extra.FILENAME", filename);
        loadedIntent.putExtra("com.nordelio.duna.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
      }
      return;
    }
    else if ("com.nordelio.duna.Audio436932.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      int filesResId = intent.getIntExtra("com.nordelio.duna.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.nordelio.duna.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.nordelio.duna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.nordelio.duna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.nordelio.duna.PlaylistManager.extra.FILENAME");
      // A missing filename extra is null, which passes the empty-string test. SAVE_AFTER_EXPANDING
      // with no filename therefore still reaches savePlaylist and ends in ERROR_SAVING.
      boolean saveAfterExpanding = false;
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.nordelio.duna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expanded = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The new expander takes the source id and name and is given the source's author,
          // description, genre and artwork.
          this.expander = new Playlist.PlaylistExpander(source.id, source.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander currentExpander = this.expander;
            currentExpander.author = source.author;
            currentExpander.description = source.description;
            currentExpander.genre = source.genre;
            currentExpander.artwork = source.artwork;
            // The four arrays are passed in this fixed order: files, titles, descriptions, track
            // types.
            expanded = currentExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
          }
        }
      }
      // An expander cancelled during expand is reported as CANCELLED_EXPANDING even if a playlist
      // was produced, and currentPlaylist keeps the source.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(source);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.nordelio.duna.Audio436932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces currentPlaylist before the broadcast, and the optional
          // save below writes this expanded one.
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.nordelio.duna.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
          savePlaylist(expanded, filename);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    else if ("com.nordelio.duna.Audio436932.PlaylistManager.action.SAVE".equals(action))
    {
      // A null currentPlaylist or a missing filename turns this SAVING into ERROR_SAVING inside
      // savePlaylist.
      setStatus(PlaylistStatus.SAVING);
      Playlist toSave = currentPlaylist;
      String filename = intent.getStringExtra("com.nordelio.duna.PlaylistManager.extra.FILENAME");
      savePlaylist(toSave, filename);
      return;
    }
    "com.nordelio.duna.Audio436932.PlaylistManager.action.CANCEL".equals(action);
  }

  /**
   * Runs on the main thread as each start request arrives and before the intent is queued, so
   * CANCEL takes effect while an earlier intent is still in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.nordelio.duna.Audio436932.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // The CANCEL intent is still handed to super below like any other intent.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
