/*
 * Holds one playlist track's id, file path, title, description and type as final fields set once
 * by the constructor; PlaylistLoader and PlaylistExpander create these, and TrackListAdapter shows
 * the title.
 */
package id.pritafen.jaiponganfull;

/**
 * One track of a playlist. An empty path means the track has no file to read.
 */
public class AudioItem {
    public final String id;
    public final String path;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String id, String path, String title, String description, String trackType) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
