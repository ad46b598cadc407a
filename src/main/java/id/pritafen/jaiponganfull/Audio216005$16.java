package id.pritafen.jaiponganfull;

/**
 * Progress listener for a track task on one item. It forwards results and keeps certain messages.
 */
final class Audio216005$16 implements TrackTask.ProgressListener {
    final Audio216005 activity;
    final AudioItem item;

    Audio216005$16(Audio216005 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // Passes the result on together with the item it belongs to.
        Audio216005.handleTrackResult(activity, item, trackResult);
    }

    @Override
    public final void onMessage(String message, int renameTrackRunnableProgress) {
        // Only progress values -3 and -1 store the message. All other values are ignored.
        if (renameTrackRunnableProgress == -3
                || renameTrackRunnableProgress == -1) {
            activity.errorMessage = message;
        }
    }
}
