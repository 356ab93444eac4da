package turtle.soca.onlinemusic.in;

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

/**
 * Started and bound service behind AudioCache. It keeps one current AudioCacheMap, named by
 * currentFile, and starts the loader, saver, downloader and updater services. It relays their
 * local broadcasts and stays in the foreground with a progress notification while counted
 * downloads are running.
 */
public class AudioCacheService extends Service implements AudioCache {

    private int activeDownloads; // count of active audio downloads
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private long lastActivityTime;
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> pendingDownloads;
    /**
     * The names of the cache files being saved and loaded, or "" when none. A new request for the
     * same name is dropped, and result broadcasts for other names are ignored.
     */
    private String saveFileName;
    private String loadFileName;
    /**
     * Loaded and cleared once the running save finishes, is cancelled or fails. It is also cleared
     * when load() starts that same file.
     */
    private String queuedFile = "";
    private NotificationManager notificationManager;
    /**
     * Name of the cache file behind cache, "" until loadCache sets it. SAVE_CACHE and LOAD_CACHE
     * use it when no FILENAME extra is given.
     */
    String currentFile = "";
    LocalBroadcastManager broadcastManager;
    private StatusListener listener;
    private static Map<String, AudioCacheMap> caches; // centralized set of caches based on filename

    /**
     * Turns delete results reported by the map into the same DELETED or ERROR broadcasts that
     * deleteCachedFile sends.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String item, String path, boolean success) {
            if (success) {
                broadcastDeleted(item, path);
            } else {
                broadcastFailure(item, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }
    /**
     * Returning true makes the system call onRebind when clients bind again after all had unbound.
     * onRebind is not overridden in this class, so that call does nothing here.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Don't call onRebind since we want to recreate the state from scratch.
        return true;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set up the broadcast manager, plus an intent receiver to catch
        // and forward events related to downloads:
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 (API 26). The id "audio_cache" must match
        // the one used in getNotificationBuilder. Creating a channel whose id already exists makes
        // no duplicate, so repeating this in every onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel
            final NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, since
            // the notification only shows download progress.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // only create the map if none already exists
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        // cacheListener is declared after the field initializer of cache, so it would still be
        // null there. It is attached here, once all fields are set. From then on every status
        // change stamps lastActivityTime, which drives hasChangedSinceSave.
        cache.statusListener = cacheListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "turtle.soca.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED"
            );
            intentFilter.addAction("turtle.soca.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("turtle.soca.onlinemusic.in.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("turtle.soca.onlinemusic.in.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("turtle.soca.onlinemusic.in.FileDownloader.broadcast.ERROR");
            // Outgoing broadcasts in this file add CATEGORY_DEFAULT. An intent matches a filter
            // only if the filter lists every category the intent carries, so each filter here
            // lists it as well.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "turtle.soca.onlinemusic.in.AudioCacheSaver.broadcast.SAVED"
            );
            intentFilter.addAction("turtle.soca.onlinemusic.in.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("turtle.soca.onlinemusic.in.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // "" means no save is in progress; saveFile compares each new request against this
            // name.
            saveFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "turtle.soca.onlinemusic.in.AudioCacheLoader.broadcast.LOADED"
            );
            intentFilter.addAction("turtle.soca.onlinemusic.in.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("turtle.soca.onlinemusic.in.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("turtle.soca.onlinemusic.in.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "turtle.soca.onlinemusic.in.AudioCacheUpdater.broadcast.SAVED"
            );
            intentFilter.addAction("turtle.soca.onlinemusic.in.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("turtle.soca.onlinemusic.in.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }
    @Override
    public void onDestroy()
    {
        // Remove the download intent receiver:
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone but before cache is cleared, because saveFile needs a
        // non-null map and currentFile. saveFileName was just reset, so a save still marked as
        // running does not block this one.
        saveIfChanged(); // save current cache data to internal storage if any changes have occurred since the last save
        if (cache != null) {
            // The map can stay in the static registry after this service is gone. Its listeners
            // are detached so it no longer calls back into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId
    )
    {
        // Every action returns START_NOT_STICKY, so a killed service is not recreated just to
        // resume these commands.
        int startReason = Service.START_NOT_STICKY;

        String action = intent.getAction();
        if (action.equals("turtle.soca.onlinemusic.in.AudioCache.action.START")) {
            // Explicit start action, so don't do anything
        }
        else if (action.equals("turtle.soca.onlinemusic.in.AudioCache.action.SAVE_CACHE")) {
            // Save the current state to the default file (or a
            // specific file, if specified in intent extras)
            String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FILENAME");
            // An empty FILENAME extra falls back to currentFile. If that is empty too, saveCache
            // gets the empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only if a
            // status change or merge happened since the last finished save.
            if ((intent.getBooleanExtra("turtle.soca.onlinemusic.in.extra.ONLY_IF_CHANGED", false) == false) || (hasChangedSinceSave() == true)) {
                saveCache(filename);
            }
        }
        else if (action.equals("turtle.soca.onlinemusic.in.AudioCache.action.LOAD_CACHE")) {
            // Load the default file (or a specific file, if specified
            // in intent extras)
            String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            load(filename);
        }
        else if (action.equals("turtle.soca.onlinemusic.in.AudioCache.action.SET_ITEM")) {
            // Nothing to do here
        }
        else if (action.equals("turtle.soca.onlinemusic.in.AudioCache.action.DOWNLOAD")) {
            // Download the specified item:
            String url = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FROM_URI");
            // OVERWRITE true skips the cache check in download() and fetches the file again.
            boolean overwrite = intent.getBooleanExtra("turtle.soca.onlinemusic.in.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("turtle.soca.onlinemusic.in.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("turtle.soca.onlinemusic.in.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("turtle.soca.onlinemusic.in.AudioCache.action.DELETE")) {
            // Delete the specified file:
            String url = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return(startReason);
    }
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Returns true when the URI is already pending, is already cached with its file on disk, or
     * has been handed to FileDownloader. Returns false for an empty URI, a missing map, or no
     * connectivity.
     */
    @Override
    public final boolean download(
        String fromUri,
        boolean overwrite,
        boolean autoplay,
        PendingIntent autoplayIntent
    )
    {
        // If the item is already pending download, return now:
        if (isPending(fromUri)) {
            // A URI that is already pending returns true without being counted again or restarted.
            return(true);
        }
        if (cache != null
            && fromUri != null
            && fromUri.length() > 0
            )
        {
            // Check in cache:
            if (overwrite == false
                && cache.isCached(fromUri)
                )
            {
                String path = cache.getPath(fromUri);
                File file = new File(path);
                // A cached entry counts only if its file still exists. Otherwise the request falls
                // through and the file is downloaded again.
                if (file.exists()) {
                    // Served from the cache: the item is marked READY and announced with
                    // ALREADY_IN_CACHE, and it is not added to pendingDownloads.
                    cache.setStatus(
                        fromUri, CacheItem.Status.READY
                    );
                    // Broadcast download status:
                    Intent intent = new Intent();
                    intent.setAction("turtle.soca.onlinemusic.in.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("turtle.soca.onlinemusic.in.extra.FROM_URI", fromUri);
                    intent.putExtra("turtle.soca.onlinemusic.in.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return(true);
                }
            }
            // Without connectivity nothing is queued, false is returned, and the item's status is
            // left unchanged.
            if (Connectivity.isAvailable()) {
                // Queue the file up for download
                cache.setStatus(
                    fromUri, CacheItem.Status.QUEUED
                );
                File dir = new File(cache.getDirectory());
                // The result is ignored, since mkdirs also returns false when the directory
                // already exists.
                dir.mkdirs();
                // The path is stored in the map before the downloader starts, so TO_PATH below is
                // read back from the same entry.
                String toPath = cache.createPath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent intent = new Intent(
                    this,
                    FileDownloader.class
                );
                intent.putExtra("turtle.soca.onlinemusic.in.extra.FROM_URI", fromUri);
                intent.putExtra("turtle.soca.onlinemusic.in.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("turtle.soca.onlinemusic.in.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("turtle.soca.onlinemusic.in.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file that is current now. FileDownloaderReceiver
                // compares this tag with currentFile when the events come back, which may be after
                // loadCache has switched maps.
                intent.putExtra("turtle.soca.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("turtle.soca.onlinemusic.in.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("turtle.soca.onlinemusic.in.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("turtle.soca.onlinemusic.in.extra.OVERWRITE", false); // already checked above
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("turtle.soca.onlinemusic.in.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Display a progress notification as long as there are active downloads:
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // Every download that is started raises the count and reposts the notification
                // under the same id with empty text, replacing the earlier one. The count falls
                // again on DOWNLOADED, CANCELLED or ERROR for a current-file or pending download.
                // At 0 the service saves and leaves the foreground.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
            }
            else {
                return(false);
            }
        }
        else {
            return(false);
        }
        // Only a download that was actually started is tracked as pending; the early returns above
        // leave pendingDownloads untouched.
        addPendingDownload(fromUri);
        return(true);
    }
    /**
     * Same as download() with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean downloadDefault(String fromUri)
    {
        boolean overwrite = false;
        boolean autoplay = false;
        PendingIntent autoplayIntent = null;
        return(download(fromUri, overwrite, autoplay, autoplayIntent));
    }
    @Override
    public final void setStatus(
        String key,
        CacheItem.Status status
    )
    {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }
    @Override
    public final void setPinned(
        String key,
        boolean pinned
    )
    {
        if (cache != null) {
            cache.setCached(key, pinned);
        }
    }
    @Override
    public final void updateProgress(
        String key,
        int bytesSoFar
    )
    {
        if (cache != null) {
            cache.setProgress(key, bytesSoFar);
        }
    }
    @Override
    public final boolean isTracked(String key)
    {
        if (cache != null) {
            return(cache.contains(key));
        }
        return(false);
    }
    @Override
    public final CacheItem getItem(String key)
    {
        if (cache != null) {
            return(cache.getItem(key));
        }
        // With no map, an empty item is returned instead of null.
        return(CacheItem.empty());
    }
    @Override
    public final boolean isInCache(String key)
    {
        if (cache != null) {
            return(cache.isCached(key));
        }
        return(false);
    }
    /**
     * Returns false when offline, without a map, for an empty key, or for an item that is not
     * cached. Otherwise it returns true. The file is either deleted in the background, with
     * DELETED or ERROR broadcast afterwards, or, if it is already gone, the entry is just uncached
     * and set to READY without a broadcast. A cached item with no path is left as it is but still
     * returns true.
     */
    @Override
    public final boolean deleteCachedFile(String key)
    {
        if (cache != null
            && key != null
            && key.length() > 0
            && Connectivity.isAvailable()
            )
        {
            // Delete the specified item from the cache:
            if (cache.isCached(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Delete the file in the background:
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean result) {
                                if (result == true) {
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return(true);
                    } else {
                        // Remove from the cache since the file has already been removed
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return(true);
            }
        }
        return(false);
    }
    @Override
    public final String getPath(String key)
    {
        if (cache != null) {
            return(cache.getPath(key));
        }
        return("");
    }
    /**
     * Returns the cache associated with the specified file name, if any
     *
     * @param filename The name of the cache file.
     * @return AudioCacheMap The map associated with the filename, or null if there is no cache with that filename.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cache = null;

        // Returns null for a null or empty name, before any registration, or for a name that was
        // never registered.
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                cache = caches.get(filename);
            }
        }
        return(cache);
    }
    /**
     * Registers the cache for use with the specified filename, or removes it if the cache is null.
     *
     * @param filename The name of the cache file.
     * @param cache The cache map to use.
     * @return void
     */
    public static void registerCache(
        String filename,
        AudioCacheMap cache
    )
    {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                // Created on the first registration. Because caches is static, its entries outlive
                // a single service instance and are shared through getCache.
                caches = new ConcurrentHashMap<>();
            }
            // ConcurrentHashMap rejects null values, so a null cache becomes a removal instead
            // of a put.
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }
    /**
     * Marks the specified filename as not found for quicker lookup later.
     *
     * @param filename The name of the cache file that was not found.
     * @return void
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The flag is stored under "notfound_" plus the name, so "songs.cache" gives
                    // the key "notfound_songs.cache". apply() writes it to disk asynchronously.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Returns true if the specified filename was tagged as being not found in the past.
     *
     * @param filename The name of the cache file that was not found.
     * @return boolean True if the file was marked as not found.
     */
    static boolean isNotFound(
        Context context,
        String filename
    )
    {
        boolean notfound = false;

        // filename must not be null here. An empty name returns false without reading preferences.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return(notfound);
    }
    /**
     * Returns true if changes have occurred in the cache since the last save.
     *
     * @param none
     * @return boolean True if the cache has changed since the last save occurred.
     */
    private boolean hasChangedSinceSave()
    {
        // Both stamps are System.currentTimeMillis() values that start at 0. Nothing counts as
        // changed before the first status change or merge, and equal stamps count as saved.
        return(lastActivityTime > lastSaveTime);
    }
    /**
     * Saves the cache if there are any changes since the last save occurred.
     *
     * @param none
     * @return void
     */
    private void saveIfChanged()
    {
        // Nothing is saved while currentFile is empty, because saveFile ignores empty names.
        if (hasChangedSinceSave() == true) {
            saveFile(currentFile, cache);
        }
    }
    /**
     * Saves the specified file.
     *
     * @param filename String The name of the cache file to save.
     * @param cache AudioCacheMap The cache map to save.
     * @return void
     */
    private void saveFile(String filename, AudioCacheMap cache)
    {
        // Skipped for an empty name, a missing map, or while a save for the same name is still in
        // flight.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map is first published in the
            // static registry, where getCache(filename) finds it.
            registerCache(filename, cache);
            intent.putExtra("turtle.soca.onlinemusic.in.extra.FILENAME", filename);
            saveFileName = filename;
            // From Android 8.0, a service started this way must call startForeground soon after it
            // starts, or the system stops it.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Saves the specified file if it is different from the one already queued for a save operation.
     *
     * @param filename String The name of the cache file to save.
     * @return void
     */
    final void saveCache(String filename)
    {
        saveFile(filename, cache);
    }
    /**
     * Loads the specified file, if it is different from the one already queued for a load operation.
     *
     * @param filename String The name of the cache file to load.
     * @return void
     */
    final void load(String filename)
    {
        // A name that is already loading is dropped, so repeated LOAD_CACHE commands start only
        // one loader. The loader's result broadcasts clear loadFileName again.
        if (filename != null && filename.length() > 0 && !filename.equals(loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("turtle.soca.onlinemusic.in.extra.FILENAME", filename);
            loadFileName = filename;
            startService(intent);
            // This file is being loaded now, so a queued request for it does not need to run again
            // after a save.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }
    /**
     * Switches to the cache of the specified file, loading it from file if it isn't in memory yet.
     *
     * @param filename String The name of the cache file to switch to.
     * @param mergeAndDelete boolean If true, the current cache is merged into the one being switched to.
     * @return void
     */
    final void loadCache(String filename, boolean mergeAndDelete)
    {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            // The map is not loaded, so try loading it from file:
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = cacheListener;
            registerCache(filename, cache);
            load(filename);
        } else {
            // Switch to the new map:
            map.deleteListener = mapListener;
            map.statusListener = cacheListener;
            if (mergeAndDelete == true) {
                // Merge the old cache into the new one:
                if (cache != null && map != cache) {
                    // Merging happens only between two different maps; a map is never merged into
                    // itself.
                    map.merge(cache);
                }
            }
            cache = map;
        }
        // Set in both branches. Downloads requested from now on are tagged with this name.
        currentFile = filename;
    }
    /**
     * Returns the builder of the download progress notification, creating it on first use.
     *
     * @param None
     * @return The notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused. download() resets the text to "", but the progress bar from the
        // last PROGRESS event stays until the next one arrives. setOnlyAlertOnce keeps each update
        // from alerting again.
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
        return(notificationBuilder);
    }
    /**
     * AudioCacheSaverReceiver is a BroadcastReceiver for interpreting events related to AudioCacheSaver.
     *
     * @param None
     * @return None
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();
            if ("turtle.soca.onlinemusic.in.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FILENAME");
                // A result for any name other than saveFileName belongs to an earlier request and
                // is ignored.
                if (filename != null
                    && filename.equals(saveFileName)
                    )
                {
                    // The save time is taken when this broadcast arrives, not when the save began.
                    // Status changes stamped before this moment no longer count as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent outgoing = new Intent();
                    outgoing.setAction("turtle.soca.onlinemusic.in.AudioCache.broadcast.SAVED");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("turtle.soca.onlinemusic.in.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outgoing);
                    // Clearing the name lets the next saveFile for the same file start a new save
                    // instead of being dropped as a duplicate.
                    saveFileName = "";
                    // Load anything that was queued up during this save task:
                    if (queuedFile != null && queuedFile.length() > 0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("turtle.soca.onlinemusic.in.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FILENAME");
                if (filename != null
                    && filename.equals(saveFileName)
                    )
                {
                    broadcastCancelled(filename);
                    saveFileName = "";
                    // Load anything that was queued up during this save task:
                    if (queuedFile != null && queuedFile.length() > 0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("turtle.soca.onlinemusic.in.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FILENAME");
                if (filename != null
                    && filename.equals(saveFileName)
                    )
                {
                    broadcastError();
                    saveFileName = "";
                    // Load anything that was queued up during this save task:
                    if (queuedFile != null && queuedFile.length() > 0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    /**
     * This is broadcast to receive load, cancel and error events from the cache loader.
     *
     * @param None
     * @return None
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();
            if ("turtle.soca.onlinemusic.in.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge-and-delete, the map loaded for filename absorbs the current map and
                    // becomes current under currentFile's name. The file for filename is then
                    // deleted from app storage and marked not found. Nothing happens, and nothing
                    // is broadcast, when filename is the current file or is not in the registry.
                    if (intent.getBooleanExtra("turtle.soca.onlinemusic.in.extra.MERGE_AND_DELETE", false)) {
                        // Merge-and-delete requested
                        if (!filename.equals(currentFile)) {
                            // Make sure the specified file exists:
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = cacheListener;
                                if (map != cache) {
                                    if (cache != null) {
                                        map.merge(cache);
                                    }
                                }
                                cache = map;
                                // Registered under currentFile, not filename, because after
                                // the merge the current file's name owns the combined entries.
                                registerCache(currentFile, cache);
                                // Delete the old file:
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete the file in the background:
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean result) {
                                            // Do nothing
                                        }
                                    }).execute(path);
                                }
                                // Marked even when the file was already gone, so isNotFound
                                // reports it on later lookups. Nothing in this class clears the
                                // flag.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                // Stamps activity so that the next saveIfChanged writes the merged
                                // map out under currentFile.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Load-and-switch over to this cache file
                        if (filename.equals(currentFile)) {
                            // Only a LOADED event for the current file switches maps. loadCache
                            // finds the map that an earlier loadCache registered under this name,
                            // and when that is already the current map no merge happens.
                            loadCache(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadFileName = "";
                        }
                    }
                }
            }
            else if ("turtle.soca.onlinemusic.in.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FILENAME");
                if (filename != null
                    && filename.equals(loadFileName)
                    )
                {
                    broadcastCancelled(filename);
                    loadFileName = "";
                }
            }
            else if ("turtle.soca.onlinemusic.in.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("turtle.soca.onlinemusic.in.extra.MERGE_AND_DELETE", false);
                // A missing merge source only gets the not-found mark; no error is broadcast for
                // it.
                if (merge == true) {
                    // Merge-and-delete requested
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Load-and-switch over to this cache file
                    if (filename != null
                        && filename.equals(loadFileName)
                        )
                    {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
            else if ("turtle.soca.onlinemusic.in.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("turtle.soca.onlinemusic.in.extra.MERGE_AND_DELETE", false);
                // Loader errors during merge-and-delete are dropped without a broadcast.
                if (merge == false) {
                    // Load-and-switch over to this cache file
                    if (filename != null
                        && filename.equals(loadFileName)
                        )
                    {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }
    /**
     * This is broadcast to receive progress, start and completion events from downloaders.
     *
     * @param None
     * @return None
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested while this same cache file was current, as
            // tagged by AUDIO_CACHE_FILENAME in download(). Events for other cache files are still
            // applied to the current map when it already tracks the URI.
            boolean foreground = (filename != null && filename.equals(currentFile));
            if ("turtle.soca.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check in cache:
                    if (foreground == true
                        || cache.contains(fromUri)
                        )
                    {
                        String toPath = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.TO_PATH");
                        cache.setStatus(
                            fromUri, CacheItem.Status.DOWNLOADING
                        );
                        // A download started elsewhere becomes pending here on its first
                        // DOWNLOADING event, so its later result events match isPending.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("turtle.soca.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check in cache:
                    if (foreground == true
                        || cache.contains(fromUri)
                        )
                    {
                        String toPath = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.TO_PATH");
                        // The item is marked cached before its status changes, so anything
                        // reacting to the DOWNLOADED status already sees it as cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(
                            fromUri,
                            CacheItem.Status.DOWNLOADED
                        );
                        boolean autoplay = intent.getBooleanExtra("turtle.soca.onlinemusic.in.extra.AUTOPLAY", false);
                        if (autoplay == true) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("turtle.soca.onlinemusic.in.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException x) {
                                    // do nothing
                                }
                            }
                        }
                        // The pending check has to come before the removal below. Once the URI is
                        // gone from pendingDownloads, isPending is false, and a download tagged
                        // with another cache file would no longer lower activeDownloads.
                        boolean wasActive = ((foreground == true) || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast download status:
                        broadcastDownloaded(fromUri, toPath);
                        if (wasActive == true) {
                            // Make sure we don't have any stragglers hanging around
                            activeDownloads--;
                            // Clamped at zero so that extra result events cannot drive the count
                            // negative. Reaching zero saves any pending changes and removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // save the cache if any changes have occurred since the last save occurred
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the block above ran. One DOWNLOADED event can
                    // therefore mark the URI in the current map and also hand it to
                    // AudioCacheUpdater for the cache file it was requested under.
                    if (foreground == false) {
                        // Update the specified cache (in a background service):
                        String path = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.TO_PATH");
                        if (
                            filename != null
                                && filename.length() > 0
                                && fromUri != null
                                && fromUri.length() > 0
                                && path != null
                                && path.length() > 0
                            )
                        {
                            Intent updateIntent = new Intent(
                                "turtle.soca.onlinemusic.in.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Copies the downloader's extras, AUTOPLAY and AUTOPLAY_INTENT
                                // among them, onto the updater intent. The filename, KEY and PATH
                                // put below replace any extras with the same names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("turtle.soca.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("turtle.soca.onlinemusic.in.extra.KEY", fromUri);
                            updateIntent.putExtra("turtle.soca.onlinemusic.in.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("turtle.soca.onlinemusic.in.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check in cache:
                    if (foreground == true || cache.contains(fromUri))
                    {
                        long bytesDownloaded = intent.getLongExtra("turtle.soca.onlinemusic.in.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("turtle.soca.onlinemusic.in.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.TO_PATH");
                        String fileName = "";
                        int index;
                        // Keeps the part after the last '/', or after the last '\\' when there is
                        // no '/'. "/files/audio/track.mp3" gives "track.mp3"; a path with neither
                        // stays whole; a missing TO_PATH shows empty text.
                        if (toPath != null) {
                            fileName = toPath;
                            // Remove up to the last slash in the path:
                            index = fileName.lastIndexOf('/');
                            if (index < 0) {
                                index = fileName.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = fileName.substring(index + 1);
                            }
                        }
                        // Both sizes are cast to int, so they are exact only below 2,147,483,648
                        // bytes. TOTAL_BYTES defaults to 0 when it is absent.
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalSize, (int)bytesDownloaded, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("turtle.soca.onlinemusic.in.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check in cache:
                    if (foreground == true
                        || cache.contains(fromUri)
                        )
                    {
                        // The caller cancelled the transfer:
                        cache.setStatus(
                            fromUri, CacheItem.Status.CANCELLED
                        );
                        boolean wasActive = ((foreground == true) || isPending(fromUri));
                        // Only downloads for the current file, or ones still pending, lower the
                        // count.
                        if (wasActive == true) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            // Make sure we don't have any stragglers hanging around
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // save the cache if any changes have occurred since the last save occurred
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("turtle.soca.onlinemusic.in.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check in cache:
                    if (foreground == true
                        || cache.contains(fromUri)
                        )
                    {
                        cache.setStatus(
                            fromUri, CacheItem.Status.ERROR
                        );
                        // Broadcast download status:
                        String errorMessage = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent outgoing = new Intent();
                            outgoing.setAction("turtle.soca.onlinemusic.in.AudioCache.broadcast.ERROR");
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the FILE extra carries the downloader's message.
                            // broadcastFailure puts the item name in FILE and the text in
                            // ERROR_MESSAGE, and broadcastError sends an empty FILE, so listeners
                            // of AudioCache.broadcast.ERROR receive all three shapes.
                            outgoing.putExtra("turtle.soca.onlinemusic.in.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(outgoing);
                        } else {
                            broadcastError();
                        }
                        boolean wasActive = ((foreground == true) || isPending(fromUri));
                        if (wasActive == true) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            // Make sure we don't have any stragglers hanging around
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // save the cache if any changes have occurred since the last save occurred
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();
            if ("turtle.soca.onlinemusic.in.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // A cache item was updated in a background cache. Signal the UI to update as well
                String key = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.PATH");
                    // For downloads finished under another cache file, autoplay is fired from the
                    // updater's broadcast, using the extras copied onto the update intent.
                    if (intent.getBooleanExtra("turtle.soca.onlinemusic.in.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("turtle.soca.onlinemusic.in.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException x) {
                                // do nothing
                            }
                        }
                    }
                    // Only a key that is still pending lowers activeDownloads; any other key is
                    // just announced.
                    if (isPending(key)) {
                        // The file was being downloaded to this cache
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Make sure we don't have any stragglers hanging around
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // save the cache if any changes have occurred since the last save occurred
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast download status:
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("turtle.soca.onlinemusic.in.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancels and errors from the updater are not broadcast; they only release a
                    // pending download.
                    if (isPending(key)) {
                        // The file was being downloaded to this cache
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        // Make sure we don't have any stragglers hanging around
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // save the cache if any changes have occurred since the last save occurred
                            stopForeground(true);
                        }
                    }
                }
            } else if ("turtle.soca.onlinemusic.in.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // The file was being downloaded to this cache
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        // Make sure we don't have any stragglers hanging around
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // save the cache if any changes have occurred since the last save occurred
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns true if the specified URL is currently pending download.
     *
     * @param String URL The URL to check for pending download
     * @return boolean True if the URL is pending download, false otherwise.
     */
    final boolean isPending(String key)
    {
        // A null set means nothing is pending, and a null key is never pending.
        return(pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }
    /**
     * Tracks the URL as being pending download
     *
     * @param String URL The URL to track as pending download
     * @return None
     */
    private void addPendingDownload(String url)
    {
        if (pendingDownloads == null) {
            // Created on first use and set back to null when its last URI is removed. Adding the
            // same URI twice keeps one entry.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }
    /**
     * This broadcasts the fact we received an error, without further details.
     *
     * @param None
     * @return None
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("turtle.soca.onlinemusic.in.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.soca.onlinemusic.in.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * This broadcasts an error with a message for the specified file.
     *
     * @param filename The file the error relates to.
     * @param message The error message.
     * @return None
     */
    final void broadcastFailure(
        String filename,
        String message
    )
    {
        Intent intent = new Intent();
        intent.setAction("turtle.soca.onlinemusic.in.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.soca.onlinemusic.in.extra.ERROR_MESSAGE", message);
        intent.putExtra("turtle.soca.onlinemusic.in.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * This broadcasts the fact we downloaded a file successfully.
     *
     * @param fromUri The source of the download.
     * @param toPath The path the file was saved to.
     * @return None
     */
    final void broadcastDownloaded(
        String fromUri,
        String toPath
    )
    {
        Intent intent = new Intent();
        intent.setAction("turtle.soca.onlinemusic.in.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.soca.onlinemusic.in.extra.FROM_URI", fromUri);
        intent.putExtra("turtle.soca.onlinemusic.in.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * This broadcasts the fact we deleted a file successfully.
     *
     * @param fromUri The source the file was downloaded from.
     * @param toPath The path of the deleted file.
     * @return None
     */
    final void broadcastDeleted(
        String fromUri,
        String toPath
    )
    {
        Intent intent = new Intent();
        intent.setAction("turtle.soca.onlinemusic.in.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.soca.onlinemusic.in.extra.FROM_URI", fromUri);
        intent.putExtra("turtle.soca.onlinemusic.in.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Broadcasts that a file download has started.
     *
     * @param fromUri The source of the download.
     * @param toPath The path the file is saved to.
     * @return void
     */
    private void broadcastDownloading(
        String fromUri,
        String toPath
    )
    {
        Intent intent = new Intent();
        intent.setAction("turtle.soca.onlinemusic.in.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.soca.onlinemusic.in.extra.FROM_URI", fromUri);
        intent.putExtra("turtle.soca.onlinemusic.in.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * When a cache file is loaded, broadcast this fact.
     *
     * @param filename The file that was loaded.
     * @return void
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("turtle.soca.onlinemusic.in.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.soca.onlinemusic.in.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * When a cache operation is cancelled, broadcast this fact.
     *
     * @param filename The file that was cancelled.
     * @return void
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("turtle.soca.onlinemusic.in.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.soca.onlinemusic.in.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Listens for cache status change events.
     */
    private StatusListener cacheListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(
            String key,
            CacheItem.Status status
        )
        {
            lastActivityTime = System.currentTimeMillis();
            // Broadcast the status change:
            Intent intent = new Intent();
            intent.setAction("turtle.soca.onlinemusic.in.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name string.
            intent.putExtra("turtle.soca.onlinemusic.in.extra.STATUS", status.name());
            intent.putExtra("turtle.soca.onlinemusic.in.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            // Pass to listener, if any is registered:
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
}
