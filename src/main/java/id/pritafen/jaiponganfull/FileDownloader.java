/*
 * Downloads one file per request on the IntentService worker thread and reports each stage as a
 * local broadcast: downloading, progress, downloaded, cancelled or error. onHandleIntent reads the
 * request extras, and downloadFile resolves the target path, holds a WiFi lock and hands the work
 * to Downloader with a ProgressReporter. Each broadcast helper copies the request's extras into
 * its event so receivers can match it to their request. Cancel requests are handled in
 * onStartCommand on the main thread. There they are matched against the URI and timestamp of the
 * latest request, then set the volatile flags that the worker thread and the reporter read.
 */
package id.pritafen.jaiponganfull;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancel is the only action this service acts on; the other ACTION_ constants are the actions
     * of the broadcasts it sends.
     */
    public static final String ACTION_CANCEL = "id.pritafen.jaiponganfull.FileDownloader.action.CANCEL";
    public static final String ACTION_DOWNLOADING = "id.pritafen.jaiponganfull.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "id.pritafen.jaiponganfull.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "id.pritafen.jaiponganfull.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "id.pritafen.jaiponganfull.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "id.pritafen.jaiponganfull.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "id.pritafen.jaiponganfull.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "id.pritafen.jaiponganfull.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "id.pritafen.jaiponganfull.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "id.pritafen.jaiponganfull.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "id.pritafen.jaiponganfull.extra.OVERWRITE";
    public static final String EXTRA_TOTAL_BYTES = "id.pritafen.jaiponganfull.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "id.pritafen.jaiponganfull.extra.PROGRESS_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "id.pritafen.jaiponganfull.extra.ERROR_MESSAGE";

    /**
     * Request time, used to ignore cancel intents older than the request now running; 0 means none
     * was given.
     */
    public static final String EXTRA_TIMESTAMP = "id.pritafen.jaiponganfull.extra.TIMESTAMP";

    LocalBroadcastManager broadcastManager;
    ProgressReporter progressReporter;
    /**
     * Written from onStartCommand and onDestroy on the main thread and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the latest request taken up by onHandleIntent; onStartCommand compares
     * cancel intents against them.
     */
    private volatile String fromUri;
    private volatile long requestTimestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service marks any running download as cancelled, so its reporter stops
        // broadcasting progress and returns the cancellation to Downloader on its next callback.
        this.cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are acted on in onStartCommand; they carry no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which makes any cancel for this URI pass the staleness
        // check.
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> list = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, list, overwrite, intent);
        // Checked before success so a download cancelled midway is reported as cancelled, not
        // downloaded, even when a file came back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null file means downloadFile has already broadcast an error.
        if (file != null)
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
    }

    /**
     * Returns the file written, or the existing target untouched when overwrite is off and it
     * exists, with no downloading broadcast. Returns null after an IOException, which it
     * broadcasts as an error itself.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File file = null;
        if ((fromUri == null) || (toPath == null)) return file;

        File targetFile = new File(toPath);
        // A directory target gets a file name guessed from the URI, for example directory /music
        // and a URI ending in /song.mp3 give /music/song.mp3.
        if (targetFile.isDirectory()) {
            String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            targetFile = new File(targetFile, guessedFileName);
        }

        if (!overwrite && targetFile.exists()) return targetFile;

        /* Get a WifiLock to prevent WiFi powering down */
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the one release in finally frees it; if acquire throws
                // UnsupportedOperationException the download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, targetFile.getAbsolutePath(), requestIntent);

            // Kept in a field so a cancel arriving on the main thread can reach it during the
            // download; it gets its own copy of the request intent.
            progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
            Downloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressReporter);
            file = targetFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // Runs after success, an IOException or any other exception, so the lock is never held
            // past this call.
            if ((wifiLock != null) && (wifiLock.isHeld())) wifiLock.release();
        }
        return file;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first so the FROM_URI and TO_PATH set after them take precedence,
        // while the rest, such as the timestamp, let receivers tie the event to their request.
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && (action.equals(ACTION_CANCEL))) {
                String cancelOrder = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // Stale when older than the running request: request 200 and cancel 150 gives
                // false, while either value being 0 skips the check.
                boolean valid = ((timestamp == 0) || (requestTimestamp == 0) || (timestamp >= requestTimestamp));
                // A null URI cancels whatever is running, an empty one cancels nothing, and
                // otherwise it must equal the current URI and not be stale.
                if ((cancelOrder == null) || ((cancelOrder.length() > 0) && (cancelOrder.equals(fromUri)) && valid)) {
                    this.cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    this.stopSelf();
                }
            }
        }
        // The superclass still queues every intent, cancel intents included, for onHandleIntent,
        // which skips cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener given to Downloader; it turns progress callbacks into broadcasts and carries the
     * cancel flag from the main thread into the download.
     */
    final class ProgressReporter implements Downloader.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressInterval() {

            // Reports every 5% of the total, but at least 0x200000 (2,097,152) units apart: a
            // total of 100,000,000 gives 5,000,000, while 10,000,000 gives 500,000 and so
            // 2,097,152, as does an unknown total of 0.
            return Math.max((int) (totalBytes * 0.05D), 0x200000);

        }

        @Override
        public final boolean onProgress(long bytesRead) {
            if (!cancelled)
                broadcastProgress(fromUri, bytesRead, totalBytes, requestIntent);
            // Hands the cancel state back to Downloader on every callback.
            return cancelled;
        }

    }

    private void broadcastProgress(String fromUri, long bytesDownloaded, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
