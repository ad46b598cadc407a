/*
 * Models a playlist's tracks and play state and moves it in and out of storage two ways.
 * PlaylistLoader turns a JSON file in private storage into a Playlist with load and back with
 * save, keeping a state other threads can poll. PlaylistExpander gathers tracks from parallel
 * arrays, and build copies them with its fields into a new Playlist. A load must end DONE before
 * getPlaylist returns what it read, and save needs a loader built with a playlist.
 */
package id.pritafen.jaiponganfull;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its play state. PlaylistLoader reads and writes it as JSON in the
 * app's private files; PlaylistExpander builds a new one from string array resources.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String description;
    public String author;
    public String genre;
    public String source;
    public String album;
    public int playMode;
    public int repeatMode;
    public int currentIndex;
    public long currentPosition;
    /**
     * Mutable and handed out directly; load and build fill it, and TrackListAdapter copies it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Gives null both for a missing key and for a JSON null, so a field that save left out reads
     * back as null instead of throwing.
     */
    private static String optString(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Reads a playlist from a file, or writes one to a file, in the app's private files.
     */
    public static class PlaylistLoader {
        /**
         * Set to CANCELLED from another thread to stop a load that is running.
         */
        public enum CancelMode {
            NONE,
            CANCELLED
        }

        private enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Checked between lines of the file and between tracks, so a cancel takes effect at the
         * next line or track; nothing in this class resets it.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the file that was loaded was saved.
         */
        public long timestampMillis;
        /**
         * volatile so the state queries give the current value when polled from another thread;
         * PENDING until load or save is called.
         */
        private volatile State state = State.PENDING;
        /**
         * Set by the writing constructor or by a load that reaches DONE; a cancelled or failed
         * load leaves the earlier value.
         */
        private Playlist playlist;

        /**
         * A loader that reads a playlist.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader that writes the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Content that can't be parsed leaves hasFailed() true instead of throwing.
         *
         * @throws java.io.FileNotFoundException when the file is absent.
         * @throws IOException                   when the file can't be read.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Returning inside the try still closes the reader; nothing read so far is
                    // kept.
                    if (cancelMode == CancelMode.CANCELLED) {
                        state = State.CANCELLED;
                        return;
                    }
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                // Read errors, including a missing file, mark FAILED and propagate, while JSON
                // errors below are kept inside and only mark FAILED.
                state = State.FAILED;
                throw e;
            }
            try {
                // An empty file gives empty text and a JSONException here, so it ends FAILED.
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist(optString(json, "id"), optString(json, "name"));
                loaded.description = optString(json, "description");
                loaded.author = optString(json, "author");
                loaded.genre = optString(json, "genre");
                loaded.source = optString(json, "source");
                loaded.album = optString(json, "album");
                // getInt and getLong throw JSONException when the key is missing or not a number,
                // so these four and timestamp are required; any one missing ends FAILED with the
                // playlist unchanged.
                loaded.playMode = json.getInt("playMode");
                loaded.repeatMode = json.getInt("repeatMode");
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.currentPosition = json.getLong("currentPosition");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (cancelMode == CancelMode.CANCELLED) {
                        state = State.CANCELLED;
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(optString(track, "id"), optString(track, "path"),
                            optString(track, "title"), optString(track, "description"),
                            optString(track, "trackType")));
                }
                // Read last, so timestampMillis changes only once every track was read.
                timestampMillis = json.getLong("timestamp");
                // Published only after the whole parse, so getPlaylist never returns a half-filled
                // playlist.
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * context is not used; returns the playlist given for writing or the last one loaded, and
         * null for a reading loader before a DONE load.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist and the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces an existing file of that name rather than appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // org.json drops a key whose value is null, so null text fields are absent from
                // the file and optString restores them as null on load.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("genre", playlist.genre);
                json.put("source", playlist.source);
                json.put("album", playlist.album);
                json.put("playMode", playlist.playMode);
                json.put("repeatMode", playlist.repeatMode);
                json.put("currentIndex", playlist.currentIndex);
                json.put("currentPosition", playlist.currentPosition);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("id", item.id).put("path", item.path)
                            .put("title", item.title).put("description", item.description)
                            .put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // Set before the stream closes, so an exception from building or writing the JSON
                // skips it and the finally marks FAILED.
                state = State.DONE;
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            } finally {
                // Covers IOException, the wrapped JSONException and runtime errors alike, all of
                // which skip the DONE above.
                if (state != State.DONE) {
                    state = State.FAILED;
                }
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a new playlist with the given id and name from the tracks that addTracks is given and
     * the fields set on the expander.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String genre;
        public String source;
        public String album;
        public int playMode;
        public int repeatMode;
        public int currentIndex;
        public long currentPosition;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * started and running are set by addTracks and cancelled by cancel, which may run on
         * another thread, hence volatile.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of files. The other arrays give each track's title,
         * description and type where they have an entry for it.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            started = true;
            running = true;
            // cancelled is checked before each track, so a cancel stops the loop with the tracks
            // added so far kept, and build still includes them.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Ids count from tracks.size() across calls: for id 'p', a first call with two
                // files gives p#1 and p#2, and a second call's first file gets p#3.
                tracks.add(new AudioItem(id + "#" + (tracks.size() + 1), files[i], entry(titles, i),
                        entry(descriptions, i), entry(trackTypes, i)));
            }
            running = false;
            return this;
        }

        private static String entry(String[] values, int index) {
            // A null or short array gives null: with three files and two titles, the third track's
            // title is null.
            return values != null && index < values.length ? values[index] : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.source = source;
            playlist.album = album;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            // Copies the references into the new playlist's own list, so later addTracks calls
            // don't change a playlist already built.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // A cancel before addTracks makes the expander no longer pending even though it never
            // ran.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
