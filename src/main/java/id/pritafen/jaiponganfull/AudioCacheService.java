/*
 * Runs a background Android service that keeps a map of audio cache entries keyed by uri,
 * downloads entries, and saves or loads that map as named cache files through separate worker
 * services. downloadFile marks a uri pending, raises activeDownloads with a foreground
 * notification and starts FileDownloader. FileDownloaderReceiver turns that service's broadcasts
 * into status changes, local AudioCache broadcasts and count updates; when the count drops to zero
 * it saves changed data and leaves the foreground state. Saves and loads pass only a filename to
 * AudioCacheSaver or AudioCacheLoader, with maps shared through the static cacheMaps registry, and
 * their result receivers clear the in-flight names. lastChangeTime against lastSaveTime decides
 * whether a save is due.
 */
package id.pritafen.jaiponganfull;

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
import android.net.ConnectivityManager;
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
 * Work arrives both as onStartCommand actions and as direct calls on the public final methods;
 * onBind wraps this instance in a ServiceBinder.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Name of the cache file the live map belongs to, empty until switchCurrentFile sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and download requests carry it so result
     * broadcasts can be matched to this map.
     */
    private String currentFilename = "";
    /**
     * Assigned first in onCreate; every broadcast sent and every receiver registered by this class
     * except ConnectivityChecker goes through it.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private ConnectivityChecker connectivityChecker;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Filename of the save in flight, or empty. startSaving drops a second request for the same
     * name, and AudioCacheSaverReceiver only acts on results whose filename matches it.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty; loadFile skips a request for this name, and loader
     * results for other names are not treated as the current load.
     */
    private String loadingFilename;
    /**
     * A load deferred until the running save finishes; AudioCacheSaverReceiver starts it after
     * SAVED, CANCELLED or ERROR, and loadFile clears it once that file is requested.
     */
    private String pendingLoadFilename = "";
    /**
     * Wall-clock milliseconds of the last map change; a change at 5000 after a save at 4000 makes
     * hasUnsavedChanges true until the next SAVED result moves lastSaveTime past it.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Static, so maps registered here outlive a single service instance; created lazily by
     * registerCache and keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Passed to every AudioCacheMap this service creates and exposed through getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Raised once per started download in showForegroundNotification and lowered by each counted
     * terminal result; it is clamped at zero, and reaching zero saves changes and stops the
     * foreground state.
     */
    private int activeDownloads;
    /**
     * Uris with a download in flight. It is reset to null whenever the last uri is removed, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When non-null, receives each item status change after the local STATUS_CHANGE broadcast.
     */
    private StatusListener listener;


    /**
     * Called by AudioCacheMap with the outcome of a deletion: success becomes a DELETED broadcast,
     * failure an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.MapListener mapListener =
            new AudioCacheMap.MapListener() {
                @Override
                public final void onDeleteResult(String uri, String path,
                                                 boolean result) {
                    if (result) {
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * The map for currentFilename. It is rebuilt in onCreate when null or the shared EMPTY
     * instance and set to null in onDestroy, which is why the public methods below test it for
     * null.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE,
            mapListener);
    /**
     * Attached to whichever map is current, so any status change marks the data as unsaved and is
     * broadcast with the status name and the item key.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void setItemStatus(String key, CacheItem.ItemStatus status) {
            // Stamping here is what lets saveIfChanged and ONLY_IF_CHANGED saves notice this
            // change.
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("id.pritafen.jaiponganfull.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("id.pritafen.jaiponganfull.extra.STATUS",
                    status.name());
            statusIntent.putExtra("id.pritafen.jaiponganfull.extra.FILE", key);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (listener != null) {
                listener.setItemStatus(key, status);
            }
        }
    };


    /**
     * Package-level access to the size handed to new maps.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is built for each bind call.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: notifications, receiver registration and every later broadcast depend
        // on these two fields.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // given to the builder in getNotificationBuilder. The channel is low importance, hidden on
        // the lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelName =
                    getString(R.string.audio_manager_notification_channel);
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder so later calls always work on a
        // private map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }
        // Without this listener status changes would neither stamp lastChangeTime nor be
        // broadcast.
        cache.statusListener = cacheStatusListener;
        // Each receiver is registered only while its field is null, and onDestroy unregisters and
        // nulls it, so repeated creation cannot register twice. This one takes all five
        // FileDownloader result actions.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("id.pritafen.jaiponganfull.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("id.pritafen.jaiponganfull.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("id.pritafen.jaiponganfull.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("id.pritafen.jaiponganfull.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("id.pritafen.jaiponganfull.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("id.pritafen.jaiponganfull.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("id.pritafen.jaiponganfull.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("id.pritafen.jaiponganfull.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // A fresh registration starts with no save in flight, so startSaving is not blocked by
            // an old name.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("id.pritafen.jaiponganfull.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("id.pritafen.jaiponganfull.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("id.pritafen.jaiponganfull.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("id.pritafen.jaiponganfull.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Likewise no load is treated as running after registration.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("id.pritafen.jaiponganfull.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("id.pritafen.jaiponganfull.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("id.pritafen.jaiponganfull.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
        // Registered with the system rather than the local manager because connectivity changes
        // are system broadcasts; downloadFile reads ConnectivityChecker.isConnected.
        if (connectivityChecker == null) {
            connectivityChecker = new ConnectivityChecker();
            registerReceiver(connectivityChecker,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no late result broadcast touches the map while the service shuts
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        if (connectivityChecker != null) {
            unregisterReceiver(connectivityChecker);
            connectivityChecker = null;
        }
        // Runs before cache is set to null, since it hands cache to startSaving, which ignores a
        // null map.
        saveIfChanged();
        // The map may stay referenced from the static cacheMaps registry, so its listeners are
        // detached to stop it calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * getAction is not checked for null, so every start intent must carry an action. START only
     * brings the service up, SET_ITEM is accepted with no work, and unknown actions fall through;
     * every path returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("id.pritafen.jaiponganfull.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("id.pritafen.jaiponganfull.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("id.pritafen.jaiponganfull.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename; when both are empty
            // the name stays empty and startSaving ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("id.pritafen.jaiponganfull.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // successful save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("id.pritafen.jaiponganfull.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("id.pritafen.jaiponganfull.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        } else if (!action.equals("id.pritafen.jaiponganfull.AudioCache.action.SET_ITEM")) {
            if (action.equals("id.pritafen.jaiponganfull.AudioCache.action.DOWNLOAD")) {
                String uri = intent.getStringExtra("id.pritafen.jaiponganfull.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("id.pritafen.jaiponganfull.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("id.pritafen.jaiponganfull.extra.AUTOPLAY", false);
                PendingIntent playIntent = intent.getParcelableExtra("id.pritafen.jaiponganfull.extra.AUTOPLAY_INTENT");
                // The boolean result is dropped; with no connection downloadFile returns false and
                // nothing is broadcast.
                downloadFile(uri, overwrite, autoplay, playIntent);
            } else if (action.equals("id.pritafen.jaiponganfull.AudioCache.action.DELETE")) {
                String uri = intent.getStringExtra("id.pritafen.jaiponganfull.extra.FROM_URI");
                // Only entries the map marks as saved are deleted; outcomes arrive as DELETED or
                // ERROR broadcasts.
                deleteCache(uri);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Handles FileDownloader results. A result is applied to the current map when its cache
     * filename equals currentFilename or the map already holds the uri; DOWNLOADED results for
     * another cache file are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheId = intent.getStringExtra("id.pritafen.jaiponganfull.extra.AUDIO_CACHE_FILENAME");
            // downloads started for another cache file are only tracked if the current map knows them
            boolean isCurrent = cacheId != null && cacheId.equals(currentFilename);
            if ("id.pritafen.jaiponganfull.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("id.pritafen.jaiponganfull.extra.FROM_URI");
                // Marking the uri pending here also covers downloads this instance did not start,
                // so a later downloadFile call for it returns true without a second request.
                if (uri != null && uri.length() > 0 && (isCurrent || cache.containsKey(uri))) {
                    String path = intent.getStringExtra("id.pritafen.jaiponganfull.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.ItemStatus.DOWNLOADING);
                    markPending(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("id.pritafen.jaiponganfull.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("id.pritafen.jaiponganfull.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("id.pritafen.jaiponganfull.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("id.pritafen.jaiponganfull.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("id.pritafen.jaiponganfull.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.containsKey(uri)) {
                        String path = intent.getStringExtra("id.pritafen.jaiponganfull.extra.TO_PATH");
                        // Flag and DOWNLOADED status are set before the DOWNLOADED broadcast
                        // below, so listeners reading the item see its new state.
                        cache.setFlag(uri, true);
                        cache.setStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("id.pritafen.jaiponganfull.extra.AUTOPLAY", false);
                        // The caller's PendingIntent is fired only when AUTOPLAY is set; a
                        // cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("id.pritafen.jaiponganfull.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // True when this download is counted in activeDownloads, which holds for
                        // the current file or a pending uri.
                        boolean counted = isCurrent || isPending(uri);
                        // counted has to be read before this removal, because isPending(uri) is
                        // false once the uri is gone; the set returns to null when it empties.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);
                        if (counted) {
                            --activeDownloads;
                            // Clamping keeps a stray terminal broadcast from pushing the count
                            // below zero. At zero the changed map is saved and
                            // stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map also knew the uri, so a download tagged with
                    // another cache file updates both the live map and that file.
                    if (!isCurrent) {
                        // let the updater record the download in the cache file it belongs to
                        String path = intent.getStringExtra("id.pritafen.jaiponganfull.extra.TO_PATH");
                        // All three values are required; with any missing or empty the updater is
                        // not started.
                        if (cacheId != null && cacheId.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("id.pritafen.jaiponganfull.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("id.pritafen.jaiponganfull.extra.AUDIO_CACHE_FILENAME", cacheId);
                            updateIntent.putExtra("id.pritafen.jaiponganfull.extra.KEY", uri);
                            updateIntent.putExtra("id.pritafen.jaiponganfull.extra.PATH", path);
                            // ContextCompat picks startForegroundService on API 26 and later and
                            // plain startService below it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else {
                // Progress is shown only for results that belong to the current map.
                if ("id.pritafen.jaiponganfull.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String uri = intent.getStringExtra("id.pritafen.jaiponganfull.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && (isCurrent || cache.containsKey(uri))) {
                        long progress = intent.getLongExtra("id.pritafen.jaiponganfull.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("id.pritafen.jaiponganfull.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("id.pritafen.jaiponganfull.extra.TO_PATH");
                        String name = "";
                        int pos;
                        // Takes the text after the last '/' or, failing that, the last '\';
                        // "a/b/track.mp3" gives "track.mp3", a path with neither separator is used
                        // whole, and a null path gives an empty name.
                        if (path != null) {
                            pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                name = path.substring(pos + 1);
                            } else {
                                name = path;
                            }
                        }
                        // Both byte counts are narrowed to int for setProgress. Using the same id
                        // as startForeground replaces the foreground notification rather than
                        // adding one.
                        Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else {
                    if ("id.pritafen.jaiponganfull.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String uri = intent.getStringExtra("id.pritafen.jaiponganfull.extra.FROM_URI");
                        if (uri != null && uri.length() > 0 && (isCurrent || cache.containsKey(uri))) {
                            // Same bookkeeping as DOWNLOADED: the pending check in the condition
                            // below runs before the uri is removed, and only counted downloads
                            // lower activeDownloads.
                            cache.setStatus(uri, CacheItem.ItemStatus.CANCELLED);
                            if (isCurrent || isPending(uri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(uri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }

                                --activeDownloads;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    } else {
                        if ("id.pritafen.jaiponganfull.FileDownloader.broadcast.ERROR".equals(action)) {
                            String uri = intent.getStringExtra("id.pritafen.jaiponganfull.extra.FROM_URI");
                            if (uri != null && uri.length() > 0 && (isCurrent || cache.containsKey(uri))) {
                                // A non-empty ERROR_MESSAGE is forwarded with the uri; otherwise
                                // the generic error broadcast with an empty FILE extra is sent.
                                cache.setStatus(uri, CacheItem.ItemStatus.ERROR);
                                String message = intent.getStringExtra("id.pritafen.jaiponganfull.extra.ERROR_MESSAGE");
                                if (message != null && message.length() > 0) {
                                    broadcastErrorMessage(uri, message);
                                } else {
                                    broadcastError();
                                }

                                // As with cancellation, only downloads for the current file or a
                                // pending uri lower the count.
                                if (isCurrent || isPending(uri)) {
                                    if (pendingDownloads != null) {
                                        pendingDownloads.remove(uri);
                                        if (pendingDownloads.isEmpty()) {
                                            pendingDownloads = null;
                                        }
                                    }

                                    --activeDownloads;
                                    if (activeDownloads <= 0) {
                                        activeDownloads = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Puts a map under a filename, or removes the entry when map is null. Empty or null names are
     * ignored; ConcurrentHashMap rejects null keys and values, which the checks here avoid.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }

        }
    }

    /**
     * Returns null for an empty or null name, an unregistered name, or before anything was
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }

        return cache;
    }

    /**
     * Registers the map before starting AudioCacheSaver, which receives only the filename. A
     * request for the name already being saved is dropped, so savingFilename must be cleared by
     * AudioCacheSaverReceiver before that file can be saved again.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            saverIntent.putExtra("id.pritafen.jaiponganfull.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }

    }

    /**
     * Without a registered map for filename, a fresh empty map becomes current and a load is
     * started; its data arrives later through LOADED. With one, that map is reused, gets this
     * service's listeners and, when mergeCache is set, is given the previous map through
     * mergeFrom. currentFilename changes last.
     */
    private void switchCurrentFile(String filename, boolean mergeCache) {
        AudioCacheMap otherMap = getCache(filename);
        if (otherMap == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            otherMap.mapListener = mapListener;
            otherMap.statusListener = cacheStatusListener;
            if (mergeCache && cache != null && otherMap != cache) {
                otherMap.mergeFrom(cache);
            }

            cache = otherMap;
        }
        currentFilename = filename;
    }

    /**
     * Once a name is marked, mergeAndDelete skips it.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        // Null or empty names are never reported as marked; the flag lives in the private
        // "AudioCacheService" preferences under "notfound_" plus the name.
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * The mark is written with apply, which stores it asynchronously; nothing in this class clears
     * it again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Sent instead of starting a download when the saved file already exists on disk.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent successIntent = new Intent();
        successIntent.setAction("id.pritafen.jaiponganfull.AudioCache.broadcast.ALREADY_IN_CACHE");
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        successIntent.putExtra("id.pritafen.jaiponganfull.extra.FROM_URI", uri);
        successIntent.putExtra("id.pritafen.jaiponganfull.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(successIntent);
    }

    /**
     * Registers the live map under currentFilename before saving; with an empty currentFilename
     * both calls do nothing.
     */
    private void saveCurrent() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * Always saves the live map, whatever name is given.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * This and the three setters below do nothing once onDestroy has cleared cache.
     */
    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }

    }

    public final void setItemState(String key, int size, CacheItem.ItemStatus state) {
        if (cache != null) {
            cache.setState(key, size, state);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Equal times count as saved; only a change stamped after the last SAVED result makes this
     * true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves to currentFilename, so nothing is written while no current file is set.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }

    }

    /**
     * Creates the set on first use; adding a uri twice leaves one entry.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A null key or null set gives false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Each call raises activeDownloads by one and must be balanced by one counted terminal result,
     * or the foreground notification stays up.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    public final void mergeAndDelete(String filename) {
        // filename must not be null, since its length is read first. Names marked not found and
        // the current file are skipped; the merge itself happens when AudioCacheLoaderReceiver
        // gets the LOADED result.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("id.pritafen.jaiponganfull.extra.FILENAME", filename);
            loaderIntent.putExtra("id.pritafen.jaiponganfull.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * filename must not be null. The same name does nothing; with no current file yet the live map
     * is merged into the new one so earlier entries carry over; otherwise the current map is saved
     * first and the switch does not merge. After onDestroy the switch happens without saving.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCurrentFile(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchCurrentFile(filename, false);
        }
    }

    final void loadFile(String filename) {
        // Null, empty and already-loading names are ignored; a started load also clears a matching
        // deferred load.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("id.pritafen.jaiponganfull.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * A plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean download(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * A pending uri returns true with no new request. Returns true for a file already on disk,
     * false with no connection or no usable cache or uri, and true once the download is started;
     * only a started download shows the foreground notification and raises activeDownloads.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // Checked before the null tests; isPending already returns false for a null uri.
        if (isPending(uri)) {
            return true;
        }

        if (cache != null && uri != null && uri.length() > 0) {
            // An entry marked saved is reused only while its file exists; a missing file falls
            // through to a fresh download.
            if (!overwrite && cache.isSaved(uri)) {
                String path = cache.getPath(uri);
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheItem.ItemStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            // Without a connection the call returns false and leaves the item status unchanged.
            if (!ConnectivityChecker.isConnected()) {
                return false;
            }

            // The item goes to QUEUED, the cache directory is created if absent, and the path
            // built by the map is stored, so the request below and later getPath calls agree on
            // it.
            cache.setStatus(uri, CacheItem.ItemStatus.QUEUED);
            File dir = new File(cache.getDirectory());
            dir.mkdirs();
            String path = cache.buildPath(uri);
            cache.setPath(uri, path);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("id.pritafen.jaiponganfull.extra.FROM_URI", uri);
            downloaderIntent.putExtra("id.pritafen.jaiponganfull.extra.TO_PATH", cache.getPath(uri));
            // The downloader is asked for audio types and told to reject text/html; the current
            // cache filename tags the request so its results can be matched back to this map.
            downloaderIntent.putExtra("id.pritafen.jaiponganfull.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("id.pritafen.jaiponganfull.extra.AUTOPLAY", autoplay);
            downloaderIntent.putExtra("id.pritafen.jaiponganfull.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloaderIntent.putExtra("id.pritafen.jaiponganfull.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null) {
                downloaderIntent.putExtra("id.pritafen.jaiponganfull.extra.AUTOPLAY_INTENT", playIntent);
            }

            downloaderIntent.putExtra("id.pritafen.jaiponganfull.extra.OVERWRITE", overwrite);
            ArrayList<String> unacceptables = new ArrayList<>();
            unacceptables.add("text/html");
            downloaderIntent.putStringArrayListExtra("id.pritafen.jaiponganfull.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
            // The builder is shared, so the empty text clears a file name left by an earlier
            // progress update.
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The notification is raised and counted before the download starts, and the uri is
            // marked pending only after the request is sent.
            showForegroundNotification(notification);
            startService(downloaderIntent);
            markPending(uri);
            return true;
        }

        return false;
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING; the outcome comes back as a CANCELLED
     * broadcast to FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.ItemStatus status = cache.getStatus(uri);
            if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("id.pritafen.jaiponganfull.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("id.pritafen.jaiponganfull.extra.FROM_URI", uri);
                cancelIntent.putExtra("id.pritafen.jaiponganfull.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("id.pritafen.jaiponganfull.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for any entry the map marks as saved, even when its path is empty or the
     * deletion is still running; the real outcome arrives as a DELETED or ERROR broadcast. A file
     * already gone is cleared at once without a broadcast.
     */
    public final boolean deleteCache(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (cache.isSaved(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Held here, because cache is null once the service is destroyed.
                        final AudioCacheMap map = cache;
                        FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                                if (success) {
                                    map.setFlag(key, false);
                                    map.setStatus(key, CacheItem.ItemStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }

                            }
                        });
                        // The file is deleted by FileDeleteTask, which reports through the
                        // callback above.
                        fdt.execute(path);
                    } else {
                        cache.setFlag(key, false);
                        cache.setStatus(key, CacheItem.ItemStatus.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * CacheItem.empty() stands in when the service has no map.
     */
    public final CacheItem getCacheItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return cache != null && cache.containsKey(key);
    }

    public final boolean isCached(String key) {
        return cache != null && cache.isSaved(key);
    }

    /**
     * This and the two lookups below return an empty string when the service has no map.
     */
    public final String getFilePath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Built once and reused for every download notification, so each caller sets its own content
     * text; the channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder
                    = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("id.pritafen.jaiponganfull.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("id.pritafen.jaiponganfull.extra.FROM_URI", uri);
        downloadedIntent.putExtra("id.pritafen.jaiponganfull.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("id.pritafen.jaiponganfull.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("id.pritafen.jaiponganfull.extra.FROM_URI", uri);
        deletedIntent.putExtra("id.pritafen.jaiponganfull.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but carries no message and an empty FILE
     * extra.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("id.pritafen.jaiponganfull.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("id.pritafen.jaiponganfull.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("id.pritafen.jaiponganfull.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("id.pritafen.jaiponganfull.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("id.pritafen.jaiponganfull.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("id.pritafen.jaiponganfull.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("id.pritafen.jaiponganfull.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("id.pritafen.jaiponganfull.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("id.pritafen.jaiponganfull.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Handles AudioCacheLoader results for both plain loads and MERGE_AND_DELETE loads started by
     * mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.jaiponganfull.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("id.pritafen.jaiponganfull.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "id.pritafen.jaiponganfull.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded map into the current one, then drop the old cache file
                        boolean loaded = false;
                        // Acts only when the loaded file is not the current one and a map for it
                        // is registered. The live map is merged into the loaded map, which then
                        // becomes the live map under the current filename; the old file is deleted
                        // from the app's file directory, marked not found so mergeAndDelete skips
                        // it, and its registry entry is dropped.
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            AudioCacheMap otherMap = getCache(filename);
                            if (otherMap != null) {
                                otherMap.mapListener = mapListener;
                                otherMap.statusListener = cacheStatusListener;
                                if (otherMap != cache && cache != null) {
                                    otherMap.mergeFrom(cache);
                                }
                                cache = otherMap;
                                registerCache(currentFilename, cache);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fdt = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleteFinished(
                                                        boolean result) {
                                                    // ignore
                                                }
                                            });
                                    fdt.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }

                        if (loaded) {
                            // Stamping the change makes the next saveIfChanged write the merged
                            // map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Runs while loadingFilename still names this file, so if no map is
                        // registered the loadFile call inside switchCurrentFile is skipped instead
                        // of starting the same load again.
                        switchCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("id.pritafen.jaiponganfull.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra("id.pritafen.jaiponganfull.extra.FILENAME");
                // Only the load this service is waiting for is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("id.pritafen.jaiponganfull.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("id.pritafen.jaiponganfull.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "id.pritafen.jaiponganfull.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked so later mergeAndDelete calls skip it; a null
                // name is ignored by markNotFound.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("id.pritafen.jaiponganfull.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra("id.pritafen.jaiponganfull.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "id.pritafen.jaiponganfull.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are dropped without a broadcast.
                if (!mergeAndDelete && filename != null
                        && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight only. SAVED moves lastSaveTime
     * forward so hasUnsavedChanges is false until the next change; each of the three outcomes
     * clears savingFilename and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.jaiponganfull.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.jaiponganfull.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("id.pritafen.jaiponganfull.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("id.pritafen.jaiponganfull.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // The explicit reset also covers the case where loadFile skips the name
                        // because it is already loading.
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else {
                if ("id.pritafen.jaiponganfull.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("id.pritafen.jaiponganfull.extra.FILENAME");
                    if (filename != null && filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            loadFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                } else if ("id.pritafen.jaiponganfull.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("id.pritafen.jaiponganfull.extra.FILENAME");
                    if (filename != null && filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            loadFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
     * downloads tagged with another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.jaiponganfull.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.jaiponganfull.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("id.pritafen.jaiponganfull.extra.PATH");
                    boolean play = intent.getBooleanExtra("id.pritafen.jaiponganfull.extra.AUTOPLAY", false);
                    if (play) {
                        PendingIntent playIntent = intent.getParcelableExtra("id.pritafen.jaiponganfull.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // isPending being true means pendingDownloads is non-null here. Only pending
                    // keys lower activeDownloads, while DOWNLOADED is broadcast either way.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }

                }
            } else if ("id.pritafen.jaiponganfull.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.jaiponganfull.extra.KEY");
                // Cancellations and errors are only counted for pending keys; others leave no
                // trace here.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("id.pritafen.jaiponganfull.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.jaiponganfull.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
