/*
 * Saves the map registered with AudioCacheService under a filename to that file, handling one
 * request at a time on a worker thread, and reports the outcome with a local broadcast.
 */
package id.pritafen.jaiponganfull;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * private files. Started with startForegroundService, so it runs in the foreground. Broadcasts
 * SAVED, ERROR, or CANCELLED when destroyed before writing, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "id.pritafen.jaiponganfull.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "id.pritafen.jaiponganfull.extra.FILENAME";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground is called in onCreate, before any intent is handled, as a service
        // started with startForegroundService must do promptly; the notification uses the
        // "audio_cache" channel.
        startForeground(R.id.audio_cache_saver_notification,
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR stays when no map is registered under the filename or when the write throws.
        String result = "ERROR";
        // Checked only before the write; once writing has begun, the result is SAVED or ERROR.
        if (destroyed) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
