package id.pritafen.jaiponganfull;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * This service is started for tasks not requiring immediate user
 * feedback, such as loading, expanding, or saving a playlist.
 *
 * <p>
 * The service is designed to respond to the following intents:
 * <ul>
 * <li><b>action.LOAD</b> - Load a playlist from a file. Broadcast
 * PLAYLIST_LOADED with the playlist ID if it was loaded, or
 * PLAYLIST_NOT_LOADED if it was not.
 *
 * <li><b>action.SAVE</b> - Save the loaded playlist to a file.
 * Broadcast PLAYLIST_SAVED after saving if it did not fail
 * due to an error.
 *
 * <li><b>action.CANCEL</b> - Cancel loading or expanding a playlist
 * and stop the service.
 *
 * <li><b>action.EXPAND</b> - Add tracks from string array resources
 * to the loaded playlist. Broadcast PLAYLIST_EXPANDED when done and
 * save the result if that was requested.
 * </ul>
 *
 * <p>
 * The service broadcasts the following results:
 * <ul>
 * <li><b>PLAYLIST_LOADED</b> - Sent after loading a playlist.
 * Includes the filename and the playlist ID.
 *
 * <li><b>PLAYLIST_NOT_LOADED</b> - Sent when no playlist could be
 * loaded. Includes the status and the filename.
 *
 * <li><b>PLAYLIST_SAVED</b> - Sent after saving the current
 * playlist.
 *
 * <li><b>PLAYLIST_EXPANDED</b> - Sent after expanding the playlist.
 * Includes the ID of the expanded playlist.
 *
 * <li><b>ERROR</b> - Sent when loading, expanding, or saving failed
 * or was cancelled. Includes the status.
 * </ul>
 */
public class Audio216003_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, so changing it changes every action
     * string that senders and receivers match on.
     */
    public static final String PREFIX =
            "id.pritafen.jaiponganfull.Audio216003.PlaylistManager.";

    /**
     * Extra keys use this prefix, not PREFIX, so build extra names only from the EXTRA_
     * constants below.
     */
    private static final String EXTRA_KEY_PREFIX =
            "id.pritafen.jaiponganfull.PlaylistManager.extra.";

    /**
     * For example, ACTION_LOAD is PREFIX + "action." + "LOAD".
     */
    public static final String ACTION_PREFIX =
            Audio216003_PlaylistManager.PREFIX
            + "action.";

    public static final String ACTION_LOAD =
            Audio216003_PlaylistManager.ACTION_PREFIX
	        + "LOAD";

    public static final String ACTION_SAVE =
            Audio216003_PlaylistManager.ACTION_PREFIX
	        + "SAVE";

    public static final String ACTION_EXPAND =
            Audio216003_PlaylistManager.ACTION_PREFIX
	        + "EXPAND";

    public static final String ACTION_CANCEL =
            Audio216003_PlaylistManager.ACTION_PREFIX
	        + "CANCEL";

    /**
     * Broadcast names add "broadcast." after PREFIX, so they can never equal an action name.
     */
    public static final String BROADCAST_PREFIX =
            Audio216003_PlaylistManager.PREFIX
	        + "broadcast.";

    public static final String BROADCAST_ERROR =
            Audio216003_PlaylistManager.BROADCAST_PREFIX
	        + "ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED =
            Audio216003_PlaylistManager.BROADCAST_PREFIX
	        + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            Audio216003_PlaylistManager.BROADCAST_PREFIX
	        + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            Audio216003_PlaylistManager.BROADCAST_PREFIX
	        + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            Audio216003_PlaylistManager.BROADCAST_PREFIX
	        + "PLAYLIST_NOT_LOADED";

    public static final String EXTRA_FILENAME = Audio216003_PlaylistManager.EXTRA_KEY_PREFIX
            + "FILENAME";

    public static final String EXTRA_TITLES_RES_ID = Audio216003_PlaylistManager.EXTRA_KEY_PREFIX
            + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = Audio216003_PlaylistManager.EXTRA_KEY_PREFIX
            + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILES_RES_ID = Audio216003_PlaylistManager.EXTRA_KEY_PREFIX
            + "FILES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = Audio216003_PlaylistManager.EXTRA_KEY_PREFIX
            + "TRACK_TYPES_RES_ID";

    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into a status with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = Audio216003_PlaylistManager.EXTRA_KEY_PREFIX
            + "STATUS";

    public static final String EXTRA_PLAYLIST_ID = Audio216003_PlaylistManager.EXTRA_KEY_PREFIX
            + "PLAYLIST_ID";

    /**
     * When this extra is missing, onHandleIntent uses one day. A value of 0 accepts a playlist of
     * any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = Audio216003_PlaylistManager.EXTRA_KEY_PREFIX
            + "MAX_AGE_MILLISECS";

    /**
     * An empty filename turns this off. A null filename still tries to save, and that save ends in
     * ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = Audio216003_PlaylistManager.EXTRA_KEY_PREFIX
            + "SAVE_AFTER_EXPANDING";

    // Shared preferences file holding the status.
    private static final String PREFS_NAME =
            "id.pritafen.jaiponganfull.Audio216003.PlaylistManager";

    // Preference key of the persisted status.
	private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Static so that it outlives this service instance, which IntentService stops once its queue
     * is empty. LOAD and EXPAND set it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;

    // Loader used for the latest load or save.
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate and used by every broadcast, so no broadcast may be sent before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    // Loading was cancelled.
    private volatile boolean cancelled;

    // Status of the task.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio216003_PlaylistManager() {
        super("Audio216003_PlaylistManager");
    }

    /**
     * Create an intent that starts this service to load a playlist.
     *
     * @param fromFilename Filename of the playlist to load.
     * @return An intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String fromFilename) {
        // Send intent to the service to load the playlist.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio216003_PlaylistManager.class);
        // A null or empty filename makes the load fail with ERROR_LOADING.
        intent.putExtra(EXTRA_FILENAME, fromFilename);
        // A max age of 0 means try to load it no matter how old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the playlist status most recently persisted by the service.
     *
     * @return The persisted status, or UNKNOWN if there is none.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // PlaylistStatus constant, for example after one is renamed.
                status = PlaylistStatus.valueOf(prefs.getString(
                        PREF_STATUS_KEY, status.name()));
            }
        }

        return status;
    }

    /**
     * Returns the action and broadcast prefix, not the prefix used for extra keys.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Set the playlist that was most recently loaded by the service.
     *
     * @param loadedPlaylist Newly loaded playlist.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        // Replaces the playlist that later EXPAND and SAVE intents work on.
        Audio216003_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Get the playlist that most recently loaded.
     *
     * @return The most recently loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status. A value written before the service stopped stays
     * until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Used for sending information back to the app.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not cancelled, so stopping the service does
        // not interrupt the save.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loader if it is running.
            if (loader != null) {
                if (loader.isPending()
                        || loader.isRunning()) {
                    // Cancellation is signalled through cancelMode, which the loader checks
                    // itself. It is not a method call.
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Use information in the supplied intent to execute requests to load,
     * expand, or save a playlist. Broadcast receivers will be notified as
     * playlist status changes. See documentation at the start of this class
     * for details.
     *
     * @param intent Information on the requested operation.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, 86,400,000 ms. createLoadIntent passes 0 to accept any
                // age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMillis);
                    // Checked first, so a cancel that arrives during the load wins even if a
                    // playlist came back. onStartCommand sets this flag on the main thread.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Success loading the playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so a receiver that calls
                        // getLoadedPlaylist sees the new playlist.
                        Audio216003_PlaylistManager.loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        // Communicate with the app.
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        // Could not load playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        // Communicate with the app.
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The filename is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a later setLoadedPlaylist cannot change the playlist partway
                // through expanding.
                Playlist playlist = loadedPlaylist;

                String playlistId = null;
                if (playlist != null) {
                    // Captured here because playlist may be set to null below, and the error
                    // broadcasts still need the ID.
                    playlistId = playlist.id;
                    // A missing extra leaves 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Empty filename: no save. Null filename: the save is still tried when
                    // requested, and it reports ERROR_SAVING.
                    boolean saveAfterwards = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Add tracks listed in the string array resources.
                    if (cancelled) {
                        // Could not expand the playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            String files[] = r
                                    .getStringArray(filesResId);
                            String titles[] = r
                                    .getStringArray(titlesResId);
                            String descriptions[] = r
                                    .getStringArray(descriptionsResId);
                            String trackTypes[] = r
                                    .getStringArray(trackTypesResId);
                            // Copies the playlist's metadata so that the expanded playlist
                            // keeps it.
                            expander.description =
                                    playlist.description;
                            expander.author =
                                    playlist.author;
                            expander.genre =
                                    playlist.genre;
                            expander.source =
                                    playlist.source;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancel during addTracks is only detected here. The built playlist is
                    // dropped and loadedPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        // Could not expand the playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is set before the broadcast, so receivers that read the status
                        // see it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Could expand the playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        // Send the expanded playlist's ID back to the app.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers can fetch the expanded
                        // playlist.
                        Audio216003_PlaylistManager.loadedPlaylist = playlist;
                        broadcastIntent
                                .putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Communicate with the app.
                        broadcaster.sendBroadcast(broadcastIntent);
                        // The save runs after PLAYLIST_EXPANDED has been sent. The status then
                        // moves on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterwards)
                            savePlaylist(playlist, filename);
                    } else if (!cancelled) {
                        // Could not expand the playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Resources were unavailable or the build returned null.
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist was loaded, so there is no ID to report.
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist is loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handle cancel intent not handled by onHandleIntent.
     *
     * @param intent  Intent to process.
     * @param flags   Bit mask with additional information on the start request.
     * @param startId Integer identifying this start request.
     * @return The default start command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is handled here, before queued
        // intents reach onHandleIntent.
        if (intent != null) {
            // This runs on the main thread when the intent arrives, so it reaches a task that
            // onHandleIntent is still running.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Intents still waiting in the queue are dropped when IntentService is destroyed.
                // The task already running only stops through the flags set above.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the specified playlist.
     *
     * @param filename     Name of the file to be loaded.
     * @param maxAgeMillis The playlist is not returned if it was
     *                     last saved before now, minus this number
     *                     of milliseconds. To accept a playlist of
     *                     any age, pass in a 0.
     *
     * @return Single playlist loaded from a file or null if not
     * successful.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Get instance that performs loading.
        loader = new Playlist.PlaylistLoader();

        // Stays null on every path that does not produce a playlist.
        Playlist playlist = null;
        try {
            // Taken before loading, so the time spent loading does not add to the playlist's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A failure sets ERROR_LOADING; a cancel returns null without changing the status.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled()
                    || loader.hasFailed())
                return playlist;

            // Example: now is 10,000,000 and timestampMillis is 9,000,000, giving an age of
            // 1,000,000 ms.
            long ageMillis = now
                - loader.timestampMillis;
            // When maxAgeMillis > 0, a timestamp in the future (negative age) also counts as
            // stale. Example: max age 86,400,000 and age 90,000,000 gives STALE.
            if (maxAgeMillis > 0
                    && (ageMillis < 0
                    || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                playlist =
                        null;
            } else {
                // The playlist is built only after the age check passes.
                playlist =
                        loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Hand the playlist to the audio service.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException
            // is a subclass of IOException.
            this.setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException e) {
            // Can't access the file;
            // return null.
            e.printStackTrace();
            playlist = null;
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Save the specified playlist to a file.
     *
     * @param playlist Playlist to save.
     * @param filename Filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so onDestroy sees the save loader and skips cancelling it while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(
                playlist);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Sent only when save did not throw.
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set and persist the status of the task.
     *
     * @param status New status.
     */
    private void setStatus(PlaylistStatus status) {
        // Broadcasts read this field, so it must be set before any broadcast is sent.
        this.status = status;
        persistStatus(PREF_STATUS_KEY, status);
    }

    /**
     * Broadcast a playlist save success message.
     *
     * @param filename Name of the output file.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Persist the specified playlist status.
     *
     * @param status Current status.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs
                = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor
                    = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast playlist error details.
     *
     * @param failedFilename Name of the failed file or null.
     */
    private void broadcastError(String failedFilename, String playlistId) {
        // Send the status in a broadcast Intent.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when it is known, so receivers must handle its absence.
        if (failedFilename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, failedFilename);
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio216003_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        // Communicate with the app.
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
