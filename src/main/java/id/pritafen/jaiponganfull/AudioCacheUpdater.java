/*
 * Handles only SET_DOWNLOADED requests, one at a time on a worker thread. It marks the key as
 * downloaded at the given path in the cache map for the filename and writes that map to its file.
 * The in-memory map registered with AudioCacheService is preferred; otherwise the file is read, or
 * a new map is started. The outcome is broadcast locally along with every extra of the request.
 */
package id.pritafen.jaiponganfull;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME, else in the map read from
 * that file, and saves the file. Started with startForegroundService, so it runs in the
 * foreground. Broadcasts SAVED, ERROR, or CANCELLED when destroyed before saving, with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "id.pritafen.jaiponganfull.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "id.pritafen.jaiponganfull.AudioCacheUpdater.broadcast.";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Promoted to the foreground in onCreate, as a service started with startForegroundService
        // must do; it uses the "audio_cache" channel.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and no broadcast is sent for them.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("id.pritafen.jaiponganfull.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("id.pritafen.jaiponganfull.extra.KEY");
        String path = intent.getStringExtra("id.pritafen.jaiponganfull.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            // The registered map is updated in place, so the in-memory cache and the saved file
            // end up with the same change.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file starts a new empty map, so the first finished download
                    // creates the file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and flag are set before the status, so a listener told about DOWNLOADED sees an
            // item that is already complete; each setter also runs trim.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            // Checked after the map is updated, so a registered map keeps the change even when the
            // result is CANCELLED and nothing is written.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                map.write(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            // An IOException from reading or writing leaves the result as ERROR.
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers get the filename, key and path
        // back.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
