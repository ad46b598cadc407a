/*
 * Renders a RecyclerView list of track titles as plain TextViews built in code. setPlaylist swaps
 * in a copy of a playlist's tracks and redraws every row, and each bound row forwards a tap with
 * its AudioItem to the listener.
 */
package id.pritafen.jaiponganfull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the titles of a playlist's tracks, one row each, and tells its listener which one is
 * tapped.
 */
final class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    interface OnTrackClickListener {
        void onTrackClick(AudioItem item);
    }

    /**
     * A copy filled by setPlaylist, so changes to the playlist's own list show only after
     * setPlaylist is called again.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final OnTrackClickListener listener;

    TrackListAdapter(OnTrackClickListener listener) {
        this.listener = listener;
    }

    void setPlaylist(Playlist playlist) {
        tracks.clear();
        // A null playlist leaves the list empty.
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setTextSize(18);
        view.setPadding(32, 32, 32, 32);
        // ViewHolder is abstract, so an empty anonymous subclass is created.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AudioItem item = tracks.get(position);
        ((TextView) holder.itemView).setText(item.title);
        // Set on every bind because recycled views move between positions; the listener captures
        // this row's item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTrackClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }
}
