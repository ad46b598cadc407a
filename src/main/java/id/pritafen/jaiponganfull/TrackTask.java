/*
 * Extracts artist, album and genre with MediaMetadataRetriever in doInBackground, turning any
 * runtime failure into a failed TrackResult and keeping its message in a field. onPostExecute then
 * reports on the main thread, sending that message with progress -1 before the result when reading
 * failed. The retriever is released on every path.
 */
package id.pritafen.jaiponganfull;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags off the main thread and reports them to its listener on the main thread:
 * onMessage(text, -1) when the track can't be read, then onResult.
 */
public class TrackTask extends AsyncTask<String, Void, TrackResult> {
    public interface ProgressListener {
        void onResult(TrackResult result);

        void onMessage(String message, int progress);
    }

    private final ProgressListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; stays null on success.
     */
    private String errorMessage;

    public TrackTask(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is read; failures here surface as runtime exceptions, caught
            // below.
            retriever.setDataSource(paths[0], new HashMap<String, String>());
            return new TrackResult(true, new TrackInfo(
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE)));
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into the text "null".
            errorMessage = String.valueOf(e.getMessage());
            return new TrackResult(false, null);
        } finally {
            try {
                // A release error is printed and does not change the result already returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become empty strings, so a successful TrackInfo never has null fields.
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (!result.success) {
            listener.onMessage(errorMessage, -1);
        }
        listener.onResult(result);
    }
}
