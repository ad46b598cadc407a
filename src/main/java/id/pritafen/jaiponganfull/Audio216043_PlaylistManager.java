/*
 * Runs playlist loading, expansion from resource string arrays and saving in the background, and
 * reports each outcome through local broadcasts and a status string persisted in
 * SharedPreferences. Callers send LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent handles the
 * first three on the worker thread, while CANCEL is acted on in onStartCommand on the main thread
 * so it can reach work already in progress. Loaded and expanded playlists are kept in a static
 * field, so an EXPAND or SAVE works on whatever the last LOAD, EXPAND or setCurrentPlaylist left
 * there. Every status change goes through setStatus, which updates both the field read by
 * broadcasts and the committed copy read by the static helpers.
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

/**
 * IntentService that loads, expands and saves the shared playlist on one worker thread, one intent
 * at a time. Progress is kept in SharedPreferences so the static helpers can read it from any
 * context.
 */
public class Audio216043_PlaylistManager extends IntentService{

    /**
     * Set on the worker thread but read from onDestroy and onStartCommand on the main thread,
     * which is why it is volatile: a cancel must reach the expander actually in use.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the persisted status. broadcastError and the NOT_LOADED broadcast read this field,
     * so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance. It is replaced only after a successful
     * load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL intent and never cleared within this instance, so a later EXPAND handled by
     * the same instance reports CANCELLED_EXPANDING at once.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;


    public Audio216043_PlaylistManager() {
        super("Audio216043_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the age check in loadPlaylist, so any playlist that
     * opens is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFileName){
        Intent loadIntent = new Intent("id.pritafen.jaiponganfull.Audio216043.PlaylistManager.action.LOAD", null, context, Audio216043_PlaylistManager.class);
        loadIntent.putExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.FILENAME", playlistFileName);
        loadIntent.putExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist, or null when loading is cancelled, fails, finds a stale playlist or
     * finds no file; every null case except cancellation records its own status. The loader is
     * kept in a field so onStartCommand and onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliseconds){
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        PlaylistStatus newStatus;

        try {
            // Taken before loading, so the time spent reading the file does not count towards the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, playlistFileName);
            // A failed open sets ERROR_LOADING; a cancelled one returns null without changing status.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;

            // For example, a playlist stamped 90,000 ms before now, checked against a max age of
            // 60,000, has an age of 90,000, which is over the limit, so it is reported STALE and
            // not returned.
            long playlistAge = now - loader.timestampMillis;

            // A positive max age rejects playlists that are too old or dated in the future.
            if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                newStatus = PlaylistStatus.STALE;
            }else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        }catch (FileNotFoundException ex){
            newStatus = PlaylistStatus.NOT_FOUND;
        }catch (IOException e){
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only for STALE, NOT_FOUND, or ERROR_LOADING from an IOException, and on all of
        // these paths playlist is still null.
        setStatus(newStatus);

        return playlist;
    }

    /**
     * Reads the committed status, so any component can query progress without binding to the
     * service; it returns UNKNOWN when nothing has been stored. The stored string must be an enum
     * constant name, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("id.pritafen.jaiponganfull.Audio216043.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")){
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every action and broadcast action string used here starts with this prefix; the extra keys
     * use a different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "id.pritafen.jaiponganfull.Audio216043.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate rather than in the constructor because the service is not attached
        // to its context until then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING before touching storage.
     * Otherwise it wraps the playlist in a new loader, and the SAVING status makes onDestroy leave
     * that loader running.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        }catch (IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the volatile field and the persisted copy in step; the persisted one is what
     * readStatus and the is* helpers see.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String playlistFileName){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.pritafen.jaiponganfull.Audio216043.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.FILENAME", playlistFileName);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus in another component
     * already sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("id.pritafen.jaiponganfull.Audio216043.PlaylistManager", MODE_PRIVATE);

        if (preferences != null){
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Carries the current status, so every caller sets the failure status first. The filename and
     * playlist id are added only when they are known.
     */
    private void broadcastError (String filename, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.pritafen.jaiponganfull.Audio216043.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.STATUS", status.name());

        if (filename != null){
            broadcastIntent.putExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null){
            broadcastIntent.putExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well, because an EXPAND intent can end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left to finish; a load or expansion still
        // running or pending is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())){
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }

        if(expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null){
            final String action = intent.getAction();

            if ("id.pritafen.jaiponganfull.Audio216043.PlaylistManager.action.LOAD".equals(action)){
                // Set before anything else, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.FILENAME");
                // 86,400,000 ms is 24 hours. That limit applies only when the extra is absent,
                // since createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                Playlist playlist;

                if (filename != null && !"".equals(filename)){
                    playlist = loadPlaylist(filename, maxAge);
                }else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a CANCEL that arrives mid-load overrides even a
                // successful result: the status becomes CANCELLED_LOADING and the static playlist
                // is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                if (playlist != null){
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("id.pritafen.jaiponganfull.Audio216043.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored only after the load has passed the cancellation check above.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("id.pritafen.jaiponganfull.Audio216043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            }else if ("id.pritafen.jaiponganfull.Audio216043.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept for the cancellation and error broadcasts below, which are sent after the
                // expander may have run.
                final String playlistId = currentPlaylist.id;
                Playlist playlist = null;

                int fileArrayResId = intent.getIntExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleArrayResId = intent.getIntExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descArrayResId = intent.getIntExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typeArrayResId = intent.getIntExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING; only an empty filename turns saving off outright.
                final boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }else if (currentPlaylist != null){
                    Resources res = getResources();

                    if (res != null){
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        String[] files = res.getStringArray(fileArrayResId);
                        String[] titles = res.getStringArray(titleArrayResId);
                        String[] descriptions = res.getStringArray(descArrayResId);
                        String[] trackTypes = res.getStringArray(typeArrayResId);

                        // Carries the play mode, repeat mode, current track and position over, so
                        // playback state survives the expansion.
                        expander.playMode = currentPlaylist.playMode;
                        expander.repeatMode = currentPlaylist.repeatMode;
                        expander.currentIndex = currentPlaylist.currentIndex;
                        expander.currentPosition = currentPlaylist.currentPosition;

                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancel that lands while addTracks or build is running is caught here and
                // discards any result, so a cancelled expansion never becomes the current
                // playlist.
                if (expander != null && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("id.pritafen.jaiponganfull.Audio216043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before any save, so SAVE intents queued later also see the expanded
                    // playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The save runs on this same worker thread before the next queued intent,
                    // moving the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveExpanded){
                        savePlaylist(playlist, filename);
                    }
                }else if (!cancelled){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }else if("id.pritafen.jaiponganfull.Audio216043.PlaylistManager.action.SAVE".equals(action)){
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds; if that is null, the save ends as
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("id.pritafen.jaiponganfull.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }else if ("id.pritafen.jaiponganfull.Audio216043.PlaylistManager.action.CANCEL".equals(action)){
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered. onHandleIntent would only
        // see CANCEL after the queued work ahead of it had finished.
        if (intent != null && "id.pritafen.jaiponganfull.Audio216043.PlaylistManager.action.CANCEL".equals(intent.getAction())){
            cancelled = true;

            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null){
                expander.cancel();
            }

            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, which is why onHandleIntent must accept
        // it and do nothing.
        return super.onStartCommand(intent, flags,startId);
    }
}
