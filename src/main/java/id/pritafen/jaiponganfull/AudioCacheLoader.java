/*
 * Loads one cache file per request on the service's worker thread. It reads the file into an
 * AudioCacheMap capped at the service's default size, registers that map with AudioCacheService
 * under the filename and reports the outcome as a local broadcast.
 */
package id.pritafen.jaiponganfull;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers its map with AudioCacheService.
 * Broadcasts LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when destroyed while reading, with
 * FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "id.pritafen.jaiponganfull.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "id.pritafen.jaiponganfull.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "id.pritafen.jaiponganfull.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy on the main thread and read by onHandleIntent on the worker thread, hence
     * volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename),
                    AudioCacheService.getDefaultCacheSize());
            // Checked after the read, so a map read while the service is being destroyed is
            // reported as CANCELLED and never registered.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file reports FILE_NOT_FOUND
            // rather than ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus the outcome, for example prefix + "LOADED".
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is handed back unchanged, and is false when the request carried none.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
