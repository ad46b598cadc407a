/*
 * Loads a playlist from a file, expands the cached playlist into tracks taken from string-array
 * resources, and saves the cached playlist, reporting each outcome through local broadcasts. Work
 * runs one intent at a time in onHandleIntent on the service's worker thread, while onStartCommand
 * runs first on the main thread and applies a cancel at once to whichever loader or expander is
 * active. The current status is kept both in a volatile field, which the broadcasts read, and in
 * shared preferences, which the static is...Expanding helpers read. The static cachedPlaylist
 * passes a playlist from a load to later expand and save requests, so those need a successful load
 * or setCachedPlaylist first.
 */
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

public class Audio216005_PlaylistManager extends IntentService {

    /**
     * Common prefix for every action and broadcast string below; getActionPrefix exposes it so
     * receivers can match on it.
     */
    private static final String ACTION_PREFIX = "id.pritafen.jaiponganfull.Audio216005.PlaylistManager.";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "id.pritafen.jaiponganfull.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "id.pritafen.jaiponganfull.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Maximum allowed age of the saved playlist; a value of zero or less turns the staleness check
     * in loadPlaylist off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "id.pritafen.jaiponganfull.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS =
            "id.pritafen.jaiponganfull.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of string arrays read during expansion; a missing extra is read as 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            "id.pritafen.jaiponganfull.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "id.pritafen.jaiponganfull.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "id.pritafen.jaiponganfull.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "id.pritafen.jaiponganfull.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Only honoured when EXTRA_FILENAME is not the empty string; see the save flag in
     * onHandleIntent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "id.pritafen.jaiponganfull.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product fits below 2^31. Used only
     * when a load intent has no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String PREFS = "id.pritafen.jaiponganfull.Audio216005.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance of the service and by callers in the same process,
     * and outlives a destroyed service.
     */
    private static Playlist cachedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCachedPlaylist(Playlist playlist) {
        Audio216005_PlaylistManager.cachedPlaylist = playlist;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Puts a max age of 0, so loads started through this intent never end as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio216005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so any component can
     * call them without a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; saveStatus writes the enum name(), which
     * valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio216005_PlaylistManager() {
        // IntentService needs a no-argument constructor; the name labels its worker thread.
        super("Audio216005_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers in this app process get
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish (savePlaylist also stores its writer in loader), while
        // a pending or running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Status is set before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel sources turns the result into CANCELLED_LOADING,
                    // even when a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio216005_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced only by a successful load, which later expand
                            // and save requests then use.
                            cachedPlaylist = playlist;
                            broadcastIntent.putExtra(Audio216005_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(Audio216005_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio216005_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(Audio216005_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Audio216005_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the cached playlist, not from a file.
                Playlist nonExpandedPlaylist = cachedPlaylist;
                if (nonExpandedPlaylist != null) {
                    String playlistId = nonExpandedPlaylist.id;
                    int filesResId = intent.getIntExtra(Audio216005_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio216005_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(Audio216005_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(Audio216005_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio216005_PlaylistManager.EXTRA_FILENAME);
                    // A null filename still passes the first test, since "".equals(null) is false;
                    // with the flag set, savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(Audio216005_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // from the main thread while addTracks runs.
                            expander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id,
                                    nonExpandedPlaylist.name);

                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descs[] = res.getStringArray(descsResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);
                            // Metadata is copied from the unexpanded playlist; only the tracks
                            // come from the resource arrays.
                            expander.description = nonExpandedPlaylist.description;
                            expander.album = nonExpandedPlaylist.album;
                            expander.author = nonExpandedPlaylist.author;
                            expander.genre = nonExpandedPlaylist.genre;
                            playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                        }
                    }
                    // Checked after building because a cancel from the main thread can arrive
                    // while addTracks is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // Order matters: status and AudioService are updated and the cache
                            // replaced before receivers get EXPANDED, then the optional save moves
                            // status on to SAVING and SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio216005_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cachedPlaylist = playlist;
                            broadcastIntent.putExtra(Audio216005_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No cached playlist: the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio216005_PlaylistManager.EXTRA_FILENAME);
                // A null cache or filename ends as ERROR_SAVING inside savePlaylist.
                savePlaylist(getCachedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion already running on the worker thread; cancelled is never reset, so later
        // intents handled by this instance also count as cancelled.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when it loaded fresh; otherwise it returns null and leaves the
     * reason in status for the caller's NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Age is measured from the moment loading began. Example: max age 86,400,000 and a
            // timestamp 90,000,000 ms before start give age 90,000,000, which is over the limit,
            // so status becomes STALE and null is returned.
            long startTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                long ageMillis = startTimeMillis - loader.timestampMillis;
                // A negative age, meaning a timestamp later than the start time, is also treated
                // as stale.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told only about fresh playlists.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a loader to write it, and keeps that loader in the field so onDestroy
     * sees SAVING and lets it finish.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                success = true;
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Invalid input and a failed write both end here with one ERROR_SAVING broadcast, carrying
        // the filename when it is not null.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the status field, so every caller sets the status first; null arguments are just left
     * out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field feeds the broadcasts in this instance; the preference feeds readStatus in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the next step
                // runs.
                editor.commit();
            }
        }
    }

    /**
     * Volatile because these fields are written on the worker thread and read or changed from the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
}
