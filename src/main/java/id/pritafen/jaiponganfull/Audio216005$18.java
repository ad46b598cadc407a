package id.pritafen.jaiponganfull;

/**
 * Shows dialog 2 with empty artist, album and genre, like the null-info path in Audio216005$17.
 */
final class Audio216005$18 implements Runnable {
    final Audio216005 activity;
    final AudioItem item;

    Audio216005$18(Audio216005 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio216005.clearTrackInfoState(activity);
        Audio216005.resetPlaybackState(activity);
        activity.trackId = item.id;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.path = item.path;
        Audio216005.applyTrackInfoToUi(activity);
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
