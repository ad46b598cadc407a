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

/**
 * Audio screen: lists the track titles of the playlist that Audio216005_PlaylistManager loads, or
 * on the first start expands from the string arrays and saves, and shows a tapped track's info.
 */
public class Audio216005 extends Activity implements TrackListAdapter.OnTrackClickListener {
    static final String PLAYLIST_FILE = "audio216005.playlist";

    String errorMessage;
    String trackId;
    String artist;
    String album;
    String genre;
    String comment;
    String path;
    boolean infoLoaded;

    private String trackInfoText = "";
    private TrackTask trackTask;
    private DetachingRecyclerView trackList;
    private TrackListAdapter adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio216005_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // First start: build the playlist from the string arrays and save it.
                Audio216005_PlaylistManager.setCachedPlaylist(
                        new Playlist("audio216005", getString(R.string.audio216005_label)));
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
                adapter.setPlaylist(Audio216005_PlaylistManager.getCachedPlaylist());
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

        IntentFilter filter = new IntentFilter(Audio216005_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio216005_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio216005_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio216005_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackTask != null) {
            trackTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onTrackClick(AudioItem item) {
        if (item.path != null && item.path.length() > 0) {
            showDialog(3);
            trackTask = new TrackTask(new Audio216005$16(this, item));
            trackTask.execute(item.path);
        } else {
            new Audio216005$18(this, item).run();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    static void handleTrackResult(Audio216005 activity, AudioItem item, TrackResult result) {
        if (result.success) {
            new Audio216005$17(activity, item).onTrackInfo(result.info);
        } else {
            new Audio216005$19(activity).run();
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
}
