package id.pritafen.jaiponganfull;

/**
 * Fills the activity's track fields from the retrieved info, then shows dialog 2.
 */
final class Audio216005$17 implements InfoCallback {
    final Audio216005 activity;
    final AudioItem item;

    Audio216005$17(Audio216005 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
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
        activity.path = item.path;
        Audio216005.applyTrackInfoToUi(activity);
        activity.infoLoaded = true;
        Audio216005.resetPlaybackState(activity);
        activity.showDialog(2);
    }
}
