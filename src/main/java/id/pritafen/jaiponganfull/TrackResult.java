/*
 * TrackTask builds it either as success with non-null info or as failure with null info.
 */
package id.pritafen.jaiponganfull;

/**
 * What a TrackTask ends with: the track's info, or a failure.
 */
public class TrackResult {
    public final boolean success;
    public final TrackInfo info;

    public TrackResult(boolean success, TrackInfo info) {
        this.success = success;
        this.info = info;
    }
}
