/*
 * Shows a playlist as a tappable track list and, when a track is tapped, a dialog with its
 * details, the same way Audio216005 does, but it builds its action, broadcast and extra names from
 * prefixes. onCreate registers a local receiver for the manager's three broadcasts, then starts a
 * load of PLAYLIST_FILE. NOT_LOADED leads to seeding an empty playlist and requesting expansion
 * from resource arrays with saving, and the other two hand the current playlist to the adapter. A
 * tap starts a TrackTask behind progress dialog 3 or, with no path, goes straight to blank
 * details. All success routes fill the info fields, format them into trackInfoText and show dialog
 * 2.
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
 * Audio screen: lists the track titles of the playlist that Audio216043_PlaylistManager loads, or
 * on the first start expands from the string arrays and saves, and shows a tapped track's info.
 */
public class Audio216043 extends Activity implements TrackListAdapter.OnTrackClickListener {
    static final String PLAYLIST_FILE = "audio216043.playlist";
    /**
     * Broadcast actions are this prefix plus a name, for example prefix + "PLAYLIST_LOADED"; they
     * must equal the manager's broadcast actions, or the filter matches nothing and the list stays
     * empty.
     */
    private static final String BROADCAST_PREFIX = Audio216043_PlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * Extra keys are written out here rather than taken from the manager, so every suffix below
     * must match the key Audio216043_PlaylistManager reads.
     */
    private static final String EXTRA_PREFIX = "id.pritafen.jaiponganfull.PlaylistManager.extra.";

    /**
     * Last message the TrackTask sent with code -3 or -1, kept until resetPlaybackState clears it.
     */
    String lastErrorMessage;
    /**
     * infoTitle and infoPath come from the tapped item; artist, album and genre come from the
     * retrieved info or are blank.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * True after the current track's fields are formatted; clearTrackInfoState sets it false at
     * the start of the next track.
     */
    boolean infoDialogShown;

    /**
     * Message of dialog 2, read only when onCreateDialog builds that dialog.
     */
    private String trackInfoText = "";
    private TrackTask trackTask;
    private DetachingRecyclerView trackList;
    private TrackListAdapter adapter;

    /**
     * LOADED and EXPANDED both take the else branch, so either one refreshes the list from the
     * manager's current playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // First start: build the playlist from the string arrays and save it.
                Audio216043_PlaylistManager.setCurrentPlaylist(
                        new Playlist("audio216043", getString(R.string.audio216043_label)));
                // The action uses the same manager prefix as the broadcasts, for example prefix +
                // "action.EXPAND".
                Intent expandIntent = new Intent(Audio216043_PlaylistManager.getActionPrefix() + "action.EXPAND",
                        null, Audio216043.this, Audio216043_PlaylistManager.class);
                expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.audio216043_files);
                expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.audio216043_titles);
                expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
                        R.array.audio216043_descriptions);
                expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
                        R.array.audio216043_track_types);
                // With the save flag and PLAYLIST_FILE, the expanded playlist is written to the
                // file the next onCreate loads from.
                expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                expandIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
                startService(expandIntent);
            } else {
                adapter.setPlaylist(Audio216043_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new TrackListAdapter(this);
        trackList = new DetachingRecyclerView(this);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        trackList.setAdapter(adapter);
        setContentView(trackList);

        // Each action is built with the same prefix as the comparison in onReceive, so the two
        // stay in step.
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, since a local broadcast reaches only receivers
        // registered when it is sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio216043_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no playlist broadcast reaches this activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackTask != null) {
            trackTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onTrackClick(AudioItem item) {
        // A null or empty path means no read and no progress dialog; the item is shown with blank
        // details at once.
        if (item.path != null && item.path.length() > 0) {
            showDialog(3);
            // The listener keeps this item so the result is shown for the tapped track, and the
            // new task replaces any earlier reference.
            trackTask = new TrackTask(new TrackTaskListener(this, item));
            trackTask.execute(item.path);
        } else {
            new EmptyTrackInfoRunnable(this, item).run();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog reuses a built dialog, so dialog 2 keeps the text it was built with until
        // removeDialog(2) drops it.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
        }
        // Progress for a running read; both result paths remove it.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Success passes result.info, possibly null, on for display; failure only closes dialog 3 and
     * shows a toast, keeping lastErrorMessage, trackTask and the previous info.
     */
    static void handleTrackResult(Audio216043 audio, AudioItem item, TrackResult result) {
        if (result.success) {
            new TrackInfoCallback(audio, item).onTrackInfo(result.info);
        } else {
            new TrackInfoErrorRunnable(audio).run();
        }
    }

    /**
     * Drops the previous dialog 2, so it is built again from the new fields.
     */
    static void clearTrackInfoState(Audio216043 audio) {
        audio.removeDialog(2);
        audio.infoDialogShown = false;
    }

    /**
     * Puts the fields into what dialog 2 shows.
     */
    static void applyTrackInfoToUi(Audio216043 audio) {
        audio.trackInfoText = audio.getString(R.string.track_info_text, audio.infoTitle,
                audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment, audio.infoPath);
    }

    /**
     * Clears what the finished track task left.
     */
    static void resetPlaybackState(Audio216043 audio) {
        audio.trackTask = null;
        audio.lastErrorMessage = null;
    }

    /**
     * Passes a finished task's result on together with the tapped item, and keeps error messages
     * that arrive while the task runs.
     */
    static final class TrackTaskListener implements TrackTask.ProgressListener {
        final Audio216043 audio;
        final AudioItem item;

        TrackTaskListener(Audio216043 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult result) {
            Audio216043.handleTrackResult(audio, item, result);
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only codes -3 and -1 store the message as the last error. Other codes are ignored.
            if (code == -3 || code == -1) {
                audio.lastErrorMessage = message;
            }
        }
    }

    /**
     * Turns a successful read into the details dialog for its item.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audio216043 audio;
        final AudioItem item;

        TrackInfoCallback(Audio216043 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Title and path always come from the item. When info is null, artist, album and genre are set
         * to empty strings, never null. The comment is always cleared.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Removing the progress dialog, not just dismissing it, means the next tap builds a
            // fresh one.
            audio.removeDialog(3);
            Audio216043.clearTrackInfoState(audio);
            audio.infoTitle = item.title;
            if (info != null) {
                audio.infoArtist = info.artist;
                audio.infoAlbum = info.album;
                audio.infoGenre = info.genre;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            audio.infoComment = "";
            audio.infoPath = item.path;
            // Formatted between removeDialog(2) and showDialog(2), so the rebuilt dialog carries
            // this text.
            Audio216043.applyTrackInfoToUi(audio);
            audio.infoDialogShown = true;
            // Clears trackTask, so onDestroy has nothing to cancel once the info is shown.
            Audio216043.resetPlaybackState(audio);
            audio.showDialog(2);
        }
    }

    /**
     * Shows details for an item that has no path, without reading anything.
     */
    static final class EmptyTrackInfoRunnable implements Runnable {
        final Audio216043 audio;
        final AudioItem item;

        EmptyTrackInfoRunnable(Audio216043 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Fallback that fills only the title and path from the item and blanks every other field
         * before showing dialog 2.
         */
        @Override
        public final void run() {
            // onTrackClick opens no progress dialog on this route; removing id 3 matches the other
            // paths.
            audio.removeDialog(3);
            Audio216043.clearTrackInfoState(audio);
            // Reset comes before the fields here, unlike TrackInfoCallback; it touches only
            // trackTask and lastErrorMessage, so the shown text is the same.
            Audio216043.resetPlaybackState(audio);
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoPath = item.path;
            Audio216043.applyTrackInfoToUi(audio);
            audio.infoDialogShown = true;
            audio.showDialog(2);
        }
    }

    /**
     * Failure path of a read; it leaves every info field and dialog 2 as they were.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio216043 audio;

        TrackInfoErrorRunnable(Audio216043 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Only the progress dialog is closed, so a later showDialog(2) still shows the
            // previous track's text.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
