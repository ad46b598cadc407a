/*
 * Single-method callback that receives a TrackInfo, or null, for one track.
 */
package id.pritafen.jaiponganfull;

/**
 * Gets the info read for a track; null when there is none.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
