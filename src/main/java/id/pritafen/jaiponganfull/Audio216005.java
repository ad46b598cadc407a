/*
 * Shows one playlist as a tappable track list and, on a tap, a dialog with that track's details.
 * onCreate registers a local receiver and then asks Audio216005_PlaylistManager to load
 * PLAYLIST_FILE. A NOT_LOADED reply makes the receiver seed an empty playlist and request
 * expansion from resource arrays with saving, while LOADED and EXPANDED replies hand the cached
 * playlist to the adapter. A tap either starts a TrackTask behind progress dialog 3 or goes
 * straight to blank details. Every route that shows details fills the track fields, formats them
 * into trackInfoText and shows dialog 2, and the nested classes share this state through the
 * static helpers.
 */
package id.pritafen.jaiponganfull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.Toast;

/**
 * Audio screen: lists the track titles of the playlist that Audio216005_PlaylistManager loads, or
 * on the first start expands from the string arrays and saves, and shows a tapped track's info.
 */
public class Audio216005 extends Activity implements TrackListAdapter.OnTrackClickListener {
    /**
     * Private file the playlist is loaded from and, after a first-start expansion, saved to; both
     * the load and the expand request name it.
     */
    static final String PLAYLIST_FILE = "audio216005.playlist";

    /**
     * Last message the running TrackTask sent with progress -3 or -1; resetPlaybackState clears it
     * once a track's info is shown.
     */
    String errorMessage;
    /**
     * trackId takes the tapped item's id, not its title; it is the first value formatted into
     * trackInfoText.
     */
    String trackId;
    /**
     * Artist, album and genre come from the retrieved info, or are blank when there is none.
     */
    String artist;
    String album;
    String genre;
    String comment;
    String path;
    /**
     * True once the current track's fields are formatted, and false again when clearTrackInfoState
     * starts the next track.
     */
    boolean infoLoaded;

    /**
     * Message of dialog 2, read only when onCreateDialog builds that dialog, so it must be set
     * before showDialog(2).
     */
    private String trackInfoText = "";
    /**
     * The read for the last tapped track; onDestroy cancels it while it is still referenced, and
     * resetPlaybackState sets it to null after its info is shown.
     */
    private TrackTask trackTask;
    private DetachingRecyclerView trackList;
    private TrackListAdapter adapter;

    /**
     * LOADED and EXPANDED both take the else branch, so either one refreshes the list from the
     * manager's cached playlist, including an EXPANDED broadcast after a first-start expansion.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio216005_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // First start: build the playlist from the string arrays and save it.
                Audio216005_PlaylistManager.setCachedPlaylist(
                        new Playlist("audio216005", getString(R.string.audio216005_label)));
                // The four arrays are passed as resource ids rather than as their contents, and
                // the save flag with PLAYLIST_FILE names the file the next onCreate loads from.
                Intent expandIntent = new Intent(Audio216005_PlaylistManager.ACTION_EXPAND_PLAYLIST,
                        null, Audio216005.this, Audio216005_PlaylistManager.class);
                expandIntent.putExtra(Audio216005_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio216005_files);
                expandIntent.putExtra(Audio216005_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio216005_titles);
                expandIntent.putExtra(Audio216005_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.audio216005_descriptions);
                expandIntent.putExtra(Audio216005_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.audio216005_track_types);
                expandIntent.putExtra(Audio216005_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                expandIntent.putExtra(Audio216005_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
                startService(expandIntent);
            } else {
                // Replaces whatever list the adapter showed with the playlist the manager
                // currently caches.
                adapter.setPlaylist(Audio216005_PlaylistManager.getCachedPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is the adapter's click listener, so taps come back to onTrackClick.
        adapter = new TrackListAdapter(this);
        trackList = new DetachingRecyclerView(this);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        trackList.setAdapter(adapter);
        setContentView(trackList);

        IntentFilter filter = new IntentFilter(Audio216005_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio216005_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio216005_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, because a local broadcast reaches only receivers
        // registered when it is sent; otherwise the list could stay empty.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio216005_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no late playlist broadcast touches the adapter of a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackTask != null) {
            // Only a task still referenced is cancelled; after its info has been shown the field
            // is already null.
            trackTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onTrackClick(AudioItem item) {
        // A null or empty path skips the read: an item with path "" never opens dialog 3 and shows
        // blank details at once.
        if (item.path != null && item.path.length() > 0) {
            showDialog(3);
            // Each tap replaces trackTask, and the listener holds this item so the result is shown
            // for the track that was tapped.
            trackTask = new TrackTask(new TrackTaskListener(this, item));
            trackTask.execute(item.path);
        } else {
            new EmptyTrackInfoRunnable(this, item).run();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds dialog 2 once from trackInfoText and then reuses it until
        // removeDialog(2) drops it, which is why clearTrackInfoState removes it before new text is
        // set.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
        }
        // Indeterminate progress shown while a TrackTask reads a track; the success and failure
        // paths both remove it.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Success passes result.info, which may be null, to TrackInfoCallback; failure only closes
     * dialog 3 and shows a toast, leaving the previous fields, trackTask and errorMessage as they
     * were.
     */
    static void handleTrackResult(Audio216005 activity, AudioItem item, TrackResult result) {
        if (result.success) {
            new TrackInfoCallback(activity, item).onTrackInfo(result.info);
        } else {
            new TrackInfoErrorRunnable(activity).run();
        }
    }

    /**
     * Drops the previous dialog 2, so it is built again from the new fields.
     */
    static void clearTrackInfoState(Audio216005 activity) {
        activity.removeDialog(2);
        activity.infoLoaded = false;
    }

    /**
     * Puts the fields into what dialog 2 shows.
     */
    static void applyTrackInfoToUi(Audio216005 activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_text, activity.trackId,
                activity.artist, activity.album, activity.genre, activity.comment, activity.path);
    }

    /**
     * Clears what the finished track task left.
     */
    static void resetPlaybackState(Audio216005 activity) {
        activity.trackTask = null;
        activity.errorMessage = null;
    }

    /**
     * Progress listener for a track task on one item. It forwards results and keeps certain messages.
     */
    static final class TrackTaskListener implements TrackTask.ProgressListener {
        final Audio216005 activity;
        final AudioItem item;

        TrackTaskListener(Audio216005 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult trackResult) {
            // Passes the result on together with the item it belongs to.
            Audio216005.handleTrackResult(activity, item, trackResult);
        }

        @Override
        public final void onMessage(String message, int progress) {
            // Only progress values -3 and -1 store the message. All other values are ignored.
            if (progress == -3
                    || progress == -1) {
                // The message stays until resetPlaybackState clears it.
                activity.errorMessage = message;
            }
        }
    }

    /**
     * Fills the activity's track fields from the retrieved info, then shows dialog 2.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audio216005 activity;
        final AudioItem item;

        TrackInfoCallback(Audio216005 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Removing, not just dismissing, the progress dialog means the next tap builds a fresh
            // one.
            activity.removeDialog(3);
            Audio216005.clearTrackInfoState(activity);
            activity.trackId = item.id;
            // A null trackInfo clears the fields, so no values from a previously shown track are kept.
            if (trackInfo != null) {
                activity.artist = trackInfo.artist;
                activity.album = trackInfo.album;
                activity.genre = trackInfo.genre;
            } else {
                activity.artist = "";
                activity.album = "";
                activity.genre = "";
            }

            // The comment is always cleared, whether or not info arrived.
            activity.comment = "";
            // The path comes from the item, not the info, so it is the path that was read.
            activity.path = item.path;
            // Formatting falls between removeDialog(2) and showDialog(2), so the rebuilt dialog
            // carries this text.
            Audio216005.applyTrackInfoToUi(activity);
            activity.infoLoaded = true;
            // Clears trackTask, so onDestroy has nothing to cancel once the info is shown.
            Audio216005.resetPlaybackState(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with empty artist, album and genre, like the null-info path in TrackInfoCallback.
     */
    static final class EmptyTrackInfoRunnable implements Runnable {
        final Audio216005 activity;
        final AudioItem item;

        EmptyTrackInfoRunnable(Audio216005 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Closes dialog 3 as the other result paths do, although onTrackClick does not open it
            // on this route.
            activity.removeDialog(3);
            Audio216005.clearTrackInfoState(activity);
            // Reset runs before the fields here, unlike TrackInfoCallback; it touches only
            // trackTask and errorMessage, so the shown text is the same either way.
            Audio216005.resetPlaybackState(activity);
            activity.trackId = item.id;
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
            activity.comment = "";
            activity.path = item.path;
            Audio216005.applyTrackInfoToUi(activity);
            activity.infoLoaded = true;
            activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and reports that track info could not be retrieved.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio216005 activity;

        TrackInfoErrorRunnable(Audio216005 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Dialog 2 is neither removed nor shown, so a later showDialog(2) still shows the
            // previous track's text.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
