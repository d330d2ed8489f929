/*
 * Keeps the download cache for one named cache file at a time and drives the helper services
 * around it: FileDownloader fetches audio, AudioCacheSaver and AudioCacheLoader save and load maps
 * by file name, and AudioCacheUpdater records downloads that belong to another cache file.
 * Commands arrive through onStartCommand or bound calls. Four inner receivers take the helpers'
 * local broadcasts, update the current AudioCacheMap, the pending-URI set and the download
 * counter, and then announce AudioCache events. A static registry passes maps to the helpers by
 * file name, so a map is registered before its saver starts. Change and save timestamps decide
 * when a save is due.
 */
package com.nordelio.duna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

    /**
     * Shared by every instance of the service and looked up by the helper services through
     * getCache. It is created lazily on the first registerCache with a usable name.
     * ConcurrentHashMap rejects null keys and values, so registerCache and getCache filter out
     * null names and use remove instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * Every item query, status change and download acts on this map. setCurrentFile and a
     * merge-and-delete load replace it, and onDestroy sets it to null, which is why the public
     * accessors fall back to defaults when it is null.
     */
    AudioCacheMap currentCache;

    LocalBroadcastManager localBroadcastManager;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name under which the current map is registered and saved. While it is empty, saveCurrent
     * reaches startSaver with an empty name, which does nothing, and SAVE_CACHE or LOAD_CACHE
     * without a FILENAME extra have no name to fall back on.
     */
    String currentFileName = "";

    /**
     * Stamped by every status change and after each handled load. Together with lastSaveTime it
     * makes the dirty flag read by hasChangedSinceSave.
     */
    private long lastChangeTime;

    private long lastSaveTime;

    /**
     * Recorded when a save is started and copied into lastSaveTime only when that same save
     * reports SAVED.
     */
    private long saveStartTime;

    /**
     * Name of the save in flight. startSaver drops a second request for this name until a SAVED,
     * CANCELLED or ERROR reply carrying the same name clears it, and replies naming any other file
     * are ignored. onCreate and onDestroy reset it to empty.
     */
    private String savingFileName;

    /**
     * Name of the load in flight. loadCache ignores a repeat request for the same name, and the
     * loader receiver clears it on a plain LOADED, CANCELLED, or a FILE_NOT_FOUND or ERROR reply
     * that is not a merge.
     */
    private String loadingFileName;

    /**
     * A load that is held until the running save finishes. Each saver reply (saved, cancelled or
     * error) starts it and then empties it. loadCache also empties it when it starts loading that
     * same name, so the load is not started twice.
     */
    private String pendingLoadFileName = "";

    /**
     * URIs with a downloader started or reported as downloading. The set is dropped back to null
     * whenever it becomes empty, and isPending treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Count of downloads that keep the service in the foreground. Each decrement is clamped so
     * that the count cannot go below zero, even when more completion replies arrive than downloads
     * were started.
     */
    private int activeDownloads;

    /**
     * Turns the map's delete results into local broadcasts: DELETED with source URI and path on
     * success, otherwise ERROR with a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener(){
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean deleted)
        {
            if(deleted)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Attached to the current map in onCreate, setCurrentFile and the merge path. Each item state
     * change marks the cache dirty by stamping lastChangeTime, so the next saveCurrent will save.
     * It then broadcasts STATUS_CHANGE with the state's enum name and the item, and finally
     * forwards the change to externalListener if one is set.
     */
    private CacheListener.StatusListener statusListener = new CacheListener.StatusListener(){
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState state){
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.nordelio.duna.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.nordelio.duna.extra.STATUS", state.name());
            localIntent.putExtra("com.nordelio.duna.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(localIntent);
            if(externalListener != null) {
                externalListener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Optional second receiver of status changes, checked for null before each forward.
     */
    private CacheListener.StatusListener externalListener;

    /**
     * Publishes a map under a file name, or unregisters the name when the map is null. A null or
     * empty name is ignored entirely, so nothing is ever stored under an empty key.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if((filename != null) && (filename.length() > 0)) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                if (cache != null) {
                    cacheMap.put(filename, cache);
                } else {
                    cacheMap.remove(filename);
                }
            }
        }
    }

    /**
     * The map built here has no status listener yet; onCreate attaches statusListener before any
     * receiver can change it.
     */
    public AudioCacheService()
    {
        currentCache = new AudioCacheMap(mapListener);
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name in the private
     * "AudioCacheService" preferences. It returns false for an empty name or a missing key, and it
     * expects a non-null name because it calls length() on it directly.
     */
    static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean found = false;
        if(filename.length() > 0){
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPreferences != null){
                found = sharedPreferences.getBoolean("notfound_"+filename, false);
            }
        }
        return found;
    }

    /**
     * Saves the current map under currentFileName only when something changed since the last
     * confirmed save. It is used when the download counter drains to zero and during onDestroy.
     */
    private void saveCurrent()
    {

        if(hasChangedSinceSave()){
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * The map is registered before the intent is sent so the saver can fetch it by name. The name
     * and start time are then recorded for the SAVED handler. ContextCompat starts the saver as a
     * foreground service on Android O and later and as a plain service before that. A request for
     * the name already being saved is dropped even if it passes a different map.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {

        if((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.nordelio.duna.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, for a name that is not registered, and before the
     * registry exists.
     */
    public static AudioCacheMap getCache(String filename)
    {

        AudioCacheMap result = null;
        if((filename != null) && (filename.length() > 0)) {
            if (cacheMap != null) {
                result = cacheMap.get(filename);
            }
        }
        return result;
    }

    /**
     * Uses apply, so the flag is written to storage asynchronously, but isMarkedNotFound in the
     * same process sees it at once. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename)
    {

        if((filename != null) && (filename.length() > 0)){
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPreferences != null){
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null){
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both stamps start at 0, so a fresh service reports no change. Example: a status change at
     * 1000 ms makes 1000 > 0 true; a save started at 1200 that later reports SAVED sets
     * lastSaveTime to 1200, and 1000 > 1200 is false.
     */
    private boolean hasChangedSinceSave()
    {

        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android O and later, then
     * reused. download and the PROGRESS handler change its text and progress on this same builder,
     * and setOnlyAlertOnce keeps those repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPending(String fromUri)
    {

        if (pendingDownloads == null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used where there is no
     * text or no item to name, unlike broadcastErrorMessage.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("com.nordelio.duna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordelio.duna.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves unconditionally under the given name. The ONLY_IF_CHANGED check is done by
     * onStartCommand, not here.
     */
    final void saveCache(String filename){

        startSaver(filename, currentCache);
    }

    /**
     * Delegates to the current map; it does nothing once onDestroy has cleared currentCache.
     */
    public final void setProgress(String fromUri, final int percent)
    {

        if (currentCache != null) {
            currentCache.setProgress(fromUri, percent);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status)
    {

        if (currentCache != null) {
            currentCache.setItemStatus(fromUri, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {

        Intent intent = new Intent();
        intent.setAction("com.nordelio.duna.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordelio.duna.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordelio.duna.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered under the name, a fresh empty map becomes current, is registered and
     * a load is started. The loader's LOADED reply for this name later calls back here with clear
     * true and picks up whatever map is then registered under it. When a map is already
     * registered, it takes both listeners, absorbs the outgoing map through mergeFrom if clear is
     * true and it is a different object, and becomes current. currentFileName is set last, after
     * either path.
     */
    final void setCurrentFile(String filename, boolean clear){

        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if(newCache == null){
            currentCache = new AudioCacheMap(mapListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);

            loadCache(filename);
        } else {
            newCache.deleteListener = mapListener;
            newCache.statusListener = statusListener;
            if(clear) {
                if (currentCache != null) {
                    if (newCache != currentCache) {
                        newCache.mergeFrom(currentCache);
                    }
                }
            }
            currentCache = newCache;
        }
        currentFileName = filename;
    }

    /**
     * Returns true in three cases: a downloader is already pending for the URI, the URI is cached
     * and its file exists, or a new downloader was started. It returns false when there is no map,
     * the URI is null or empty, or auto-caching is disabled. A URI that is cached but whose file
     * is missing falls through and is downloaded again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean playWhenReady, PendingIntent playWhenReadyIntent)
    {

        boolean result = false;

        // Checked before anything else, so a repeat request for a URI in flight neither restarts
        // the download nor adds to the counter.
        if(isPending(fromUri)) {
            return true;
        }

        if(currentCache != null){
            if((fromUri != null) && (fromUri.length() > 0)) {
                // overwrite only skips this reuse check; a cached entry whose file still exists is
                // then marked READY and announced as ALREADY_IN_CACHE with its stored path.
                if(!overwrite && currentCache.isCached(fromUri)){
                    String toPath = currentCache.getPath(fromUri);
                    File file = new File(toPath);
                    if(file.exists()){
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                        Intent alreadyInCacheIntent = new Intent();
                        alreadyInCacheIntent.setAction("com.nordelio.duna.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyInCacheIntent.putExtra("com.nordelio.duna.extra.FROM_URI", fromUri);
                        alreadyInCacheIntent.putExtra("com.nordelio.duna.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
                        return true;
                    }
                }
                if (AutoCacheSettings.isEnabled()) {
                    // The item is marked QUEUED before any path is set, so listeners hear of the
                    // request at once through STATUS_CHANGE.
                    currentCache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                    File folder = new File(currentCache.getDirectory());
                    // The result of mkdirs is not checked; it also returns false when the folder
                    // already exists.
                    folder.mkdirs();
                    // A fresh path is created and stored in the map, and TO_PATH is then read back
                    // from the map, so the downloader writes to the same path the cache records
                    // for this URI.
                    String path = currentCache.createPath(fromUri);
                    currentCache.setPath(fromUri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.nordelio.duna.extra.FROM_URI", fromUri);
                    intent.putExtra("com.nordelio.duna.extra.TO_PATH", currentCache.getPath(fromUri));
                    intent.putExtra("com.nordelio.duna.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.nordelio.duna.extra.AUTOPLAY", playWhenReady);
                    // FileDownloaderReceiver reads this same extra from downloader broadcasts and
                    // compares it with currentFileName to decide whether a reply belongs to the
                    // current map or must go through AudioCacheUpdater.
                    intent.putExtra("com.nordelio.duna.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.nordelio.duna.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playWhenReadyIntent != null) {
                        intent.putExtra("com.nordelio.duna.extra.AUTOPLAY_INTENT", playWhenReadyIntent);
                    }
                    intent.putExtra("com.nordelio.duna.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.nordelio.duna.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The counter and foreground notification go up only where the downloader is
                    // started. Each completion path in the receivers decrements the counter and
                    // leaves the foreground when it reaches zero.
                    activeDownloads++;
                    // Each download posts under the same notification id, so parallel downloads
                    // share one foreground notification, which PROGRESS updates later replace.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    addPending(fromUri);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Skips a null or empty name and a name that is already loading. The loader is started as a
     * plain service, and its reply arrives through AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename)
    {

        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.nordelio.duna.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if(filename.equals(pendingLoadFileName)){
                pendingLoadFileName = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction("com.nordelio.duna.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordelio.duna.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordelio.duna.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setDownloaded(String fromUri, boolean downloaded)
    {

        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Unlike broadcastError, the FILE extra here carries the source URI the error belongs to.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage){
        Intent intent = new Intent();
        intent.setAction("com.nordelio.duna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordelio.duna.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.nordelio.duna.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe on both the set and the URI, so it can be called before any download and after the
     * set has been dropped.
     */
    final boolean isPending(String fromUri)
    {

        boolean result = false;
        if(pendingDownloads != null) {
            if (fromUri != null) {
                result = pendingDownloads.contains(fromUri);
            }
        }
        return result;
    }

    public final boolean requestDownload(String fromUri)
    {

        return download(fromUri, false, false, null);
    }

    /**
     * Returns true as soon as an auto-cached URI is found, before the outcome of the deletion is
     * known; that outcome is announced later as DELETED or ERROR. A cached entry with an empty
     * path returns true and changes nothing. A missing file resets the entry to not downloaded and
     * READY without any broadcast.
     */
    public final boolean deleteCache(String fromUri)
    {

        boolean result = false;

        if(currentCache != null){
            if((fromUri != null) && (fromUri.length() > 0)) {
                if (AutoCacheSettings.isEnabled()) {
                    if(currentCache.isCached(fromUri)) {
                        String path = currentCache.getPath(fromUri);
                        result = true;
                        if ((path != null) && (path.length() > 0)) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The callback reads the currentCache field when it runs, so it
                                // updates whichever map is current at that moment rather than the
                                // one checked above.
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback(){
                                    @Override
                                    public void onResult(boolean result){
                                        if(result){
                                            // successfully deleted file
                                            currentCache.setDownloaded(fromUri, false);
                                            currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            // unable to delete file
                                            broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleter.execute(path);
                            } else {
                                // nothing to delete
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map, so callers get an item rather
     * than null.
     */
    public final CacheItem getItem(String fromUri)
    {

        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean isDownloaded(String fromUri)
    {

        boolean result = false;
        if(currentCache != null){
            result = currentCache.isDownloaded(fromUri);
        }
        return result;
    }

    public final boolean isCached(String fromUri)
    {

        boolean result = false;
        if(currentCache != null){
            result = currentCache.isCached(fromUri);
        }
        return result;
    }

    /**
     * Returns an empty string, not null, when there is no current map.
     */
    public final String getPath(String fromUri)
    {

        String result = "";
        if (currentCache != null) {
            result = currentCache.getPath(fromUri);
        }
        return result;
    }

    /**
     * Callers pass a cache file name; it is sent in the FILENAME extra.
     */
    final void broadcastLoaded(String fromUri){
        Intent intent = new Intent();
        intent.setAction("com.nordelio.duna.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordelio.duna.extra.FILENAME", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fromUri){
        Intent intent = new Intent();
        intent.setAction("com.nordelio.duna.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordelio.duna.extra.FILENAME", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service instance.
     */
    public IBinder onBind(Intent intent)
    {

        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory(){
        super.onLowMemory();
    }

    /**
     * The LocalBroadcastManager is fetched first because each receiver registration and every
     * broadcast method uses it. The channel is created on Android O and later, before download
     * posts its foreground notification on "audio_cache". Each receiver is registered once,
     * guarded by its field. Registering the saver and loader receivers also resets savingFileName
     * and loadingFileName, so names left from an earlier run cannot block new saves or loads.
     */
    public void onCreate(){

        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared emptyCache object is swapped for a fresh map, so that statusListener is not
        // attached to an instance shared outside this service.
        if((currentCache == null) || (currentCache == AudioCacheMap.emptyCache)){
            currentCache = new AudioCacheMap(mapListener);
        }
        currentCache.statusListener = statusListener;
        if(fileDownloaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.nordelio.duna.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.nordelio.duna.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.nordelio.duna.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.nordelio.duna.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.nordelio.duna.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.nordelio.duna.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.nordelio.duna.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.nordelio.duna.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        if(loaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.nordelio.duna.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.nordelio.duna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.nordelio.duna.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.nordelio.duna.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.nordelio.duna.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.nordelio.duna.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.nordelio.duna.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent's action and expects both the intent and its action to be non-null.
     * START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall
     * back to currentFileName when FILENAME is missing or empty. START_NOT_STICKY means the system
     * does not recreate the service after it is killed unless start requests are still pending.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        String action = intent.getAction();
        if (action.equals("com.nordelio.duna.AudioCache.action.START")) {
        } else if (action.equals("com.nordelio.duna.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.nordelio.duna.extra.FILENAME");
            if(((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // hasChangedSinceSave is true; for example, lastChangeTime 1000 against lastSaveTime
            // 1200 skips the save.
            if(!intent.getBooleanExtra("com.nordelio.duna.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.nordelio.duna.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.nordelio.duna.extra.FILENAME");
            if(((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            loadCache(filename);
        } else if (action.equals("com.nordelio.duna.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.nordelio.duna.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.nordelio.duna.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nordelio.duna.extra.OVERWRITE", false);
            boolean playWhenReady = intent.getBooleanExtra("com.nordelio.duna.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.nordelio.duna.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, playWhenReady, pendingIntent);
        } else if (action.equals("com.nordelio.duna.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.nordelio.duna.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * The receivers are unregistered first, so helper replies that arrive later are not handled.
     * Unregistering the saver receiver empties savingFileName, which lets the final saveCurrent
     * pass the duplicate guard in startSaver. The map stays in the static registry for the saver
     * to read, but its listeners are detached, so later changes to it no longer reach this
     * destroyed service.
     */
    public void onDestroy()
    {

        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Each of the three replies acts only when its FILENAME equals savingFileName; replies from
     * superseded saves are ignored. Every matching reply empties savingFileName, so the next save
     * of that file can start, and starts any load held in pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if("com.nordelio.duna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.nordelio.duna.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime, so a cancelled or failed save
                    // leaves the cache counted as changed. It moves to when the save started, so a
                    // change made while the save was in flight still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.nordelio.duna.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.nordelio.duna.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    // loadCache already empties pendingLoadFileName when the names match; emptying
                    // it again here also covers the case where loadCache skipped the load because
                    // that name was already loading.
                    if((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)){
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if("com.nordelio.duna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordelio.duna.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)){
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if("com.nordelio.duna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordelio.duna.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)){
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A plain LOADED for the current file adopts the registered map. A
     * merge-and-delete reply for another file folds that file's map into the current one, deletes
     * the other file and forgets its name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if("com.nordelio.duna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.nordelio.duna.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.nordelio.duna.extra.MERGE_AND_DELETE", false);
                // Merge path: the loaded map absorbs the current map's entries, becomes current
                // and is registered under currentFileName. The other file's storage in the app's
                // private files directory is then deleted in the background, its name is marked
                // not found, and it is removed from the registry. Nothing happens if the name is
                // the current file or if no map is registered under it.
                if(mergeAndDelete){
                    boolean update = false;
                    if((filename != null) && (filename.length() > 0)) {
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = mapListener;
                                    newCache.statusListener = statusListener;
                                    if (newCache != currentCache) {
                                        if (currentCache != null) {
                                            newCache.mergeFrom(currentCache);
                                        }
                                    }
                                    currentCache = newCache;
                                    registerCache(currentFileName, currentCache);
                                }

                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                if ((filename != null) && (filename.length() > 0)) {
                                    if (cacheMap != null) {
                                        cacheMap.remove(filename);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                    // Marking the cache dirty here makes the next saveCurrent save the merged map
                    // under the current name.
                    if(update){
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain load is applied only if it is for the file that is still current; a
                    // reply for a file the service has since moved away from is dropped, and
                    // loadingFileName is then left unchanged.
                    if((filename != null) && filename.equals(currentFileName)) {
                        setCurrentFile(filename, true);
                        if(filename.equals(pendingLoadFileName)){
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if("com.nordelio.duna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordelio.duna.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if("com.nordelio.duna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.nordelio.duna.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.nordelio.duna.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file only records the not-found flag, so isMarkedNotFound
                // reports it later. No error is broadcast and loadingFileName is untouched.
                if(mergeAndDelete){
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if("com.nordelio.duna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordelio.duna.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.nordelio.duna.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast; only the load that
                // matches loadingFileName reports ERROR and releases the name.
                if(!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives the results of AudioCacheUpdater runs that FileDownloaderReceiver starts for
     * downloads belonging to another cache file. KEY is the source URI and PATH is the stored
     * file. A reply whose KEY is null or empty is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if("com.nordelio.duna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.nordelio.duna.extra.KEY");
                if((key != null) && (key.length() > 0)) {
                    String toPath = intent.getStringExtra("com.nordelio.duna.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.nordelio.duna.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is sent here only when the reply carries
                    // AUTOPLAY; a cancelled PendingIntent is skipped without any broadcast.
                    if(autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.nordelio.duna.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key that is still pending finishes here: it leaves the set, DOWNLOADED is
                    // announced and the counter drops. A key already released by
                    // FileDownloaderReceiver is only announced.
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if("com.nordelio.duna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only release a pending key and its share of the
                // counter; neither of them broadcasts anything.
                String key = intent.getStringExtra("com.nordelio.duna.extra.KEY");
                if((key != null) && (key.length() > 0)) {
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.nordelio.duna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.nordelio.duna.extra.KEY");
                if((key != null) && (key.length() > 0)) {
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides for each downloader broadcast whether it concerns the current map. A reply is
     * handled when its AUDIO_CACHE_FILENAME equals currentFileName or when the current map already
     * marks the URI as downloaded. currentCache is non-null here because onDestroy unregisters
     * this receiver before clearing the field.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.nordelio.duna.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = ((filename != null) && filename.equals(currentFileName));

            if("com.nordelio.duna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordelio.duna.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.nordelio.duna.extra.TO_PATH");
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // A URI reported as downloading is added to the pending set. Because it is
                        // a set, a URI that download already added is not stored twice.
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.nordelio.duna.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.nordelio.duna.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.nordelio.duna.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // The downloaded item is marked in the map, autoplay fires if requested, and the URI
            // is released from the pending set, announced and, if it counted as pending, taken off
            // the counter.
            if("com.nordelio.duna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean isPending = false;
                String fromUri = intent.getStringExtra("com.nordelio.duna.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.nordelio.duna.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.nordelio.duna.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.nordelio.duna.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                    // the pendingIntent is canceled
                                }
                            }
                        }
                        // isPending is checked before the remove below, since after removal it
                        // would read false and the counter would never drop.
                        if (isCurrentFile || isPending(fromUri)){
                            isPending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if(isPending) {
                            activeDownloads--;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the reply names another cache file, every downloader extra, including
                    // AUTOPLAY and AUTOPLAY_INTENT, is forwarded to AudioCacheUpdater together
                    // with that file's name, KEY and PATH. Its SAVED, CANCELLED or ERROR reply
                    // then comes back to AudioCacheUpdaterReceiver. If the block above already
                    // released the URI, that reply only rebroadcasts DOWNLOADED.
                    if (!isCurrentFile) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.nordelio.duna.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (toPath != null) && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.nordelio.duna.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.nordelio.duna.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.nordelio.duna.extra.KEY", fromUri);
                            updateIntent.putExtra("com.nordelio.duna.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if("com.nordelio.duna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordelio.duna.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    // Only the notification is updated; the map is not touched, so progress is not
                    // broadcast and does not mark the cache dirty.
                    if (isCurrentFile || currentCache.isDownloaded(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.nordelio.duna.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.nordelio.duna.extra.TOTAL_BYTES", 0);
                        String title = "";
                        String toPath = intent.getStringExtra("com.nordelio.duna.extra.TO_PATH");
                        if (toPath != null) {
                            title = toPath;
                            // The title is the last path segment. It splits on '/' first and tries
                            // '\' only when no '/' exists, so "/data/cache/a1.mp3" gives "a1.mp3"
                            // and a path with neither separator is shown whole.
                            int i = title.lastIndexOf('/');
                            if(i < 0) {
                                i = title.lastIndexOf('\\');
                            }
                            if(i >= 0){
                                title = title.substring(i + 1);
                            }
                        }
                        // The notification reuses the id from startForeground, so it replaces the
                        // foreground notification instead of adding a second one. Missing byte
                        // counts default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.nordelio.duna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                boolean isPending = false;
                String fromUri = intent.getStringExtra("com.nordelio.duna.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.isDownloaded(fromUri)) {
                        // The item is marked CANCELLED, but no AudioCache event is broadcast for
                        // it; listeners see the change only through STATUS_CHANGE.
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)){
                            isPending = true;
                        }
                        if(isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()){
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.nordelio.duna.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean isPending = false;
                String fromUri = intent.getStringExtra("com.nordelio.duna.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.isDownloaded(fromUri)) {
                        // The item is marked ERROR, and the downloader's message is passed on when
                        // it is present; an empty or missing message falls back to the generic
                        // ERROR broadcast with an empty FILE.
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.nordelio.duna.extra.ERROR_MESSAGE");
                        if((errorMessage != null) && (errorMessage.length() > 0)){
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fromUri)){
                            isPending = true;
                        }
                        if(isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()){
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
