/*
 * Keeps one current playlist in a static field that both hooks overwrite, so the later call of
 * either wins.
 */
package id.pritafen.jaiponganfull;

/**
 * The hooks the playlist managers call. The app's audio playback is not part of this code: this
 * class only keeps the playlist it was last given.
 */
public final class AudioService {
    /**
     * volatile so a reader outside the synchronized hooks sees the latest playlist; null until a
     * hook is first called.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Gets the playlist that expanding built.
     */
    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
