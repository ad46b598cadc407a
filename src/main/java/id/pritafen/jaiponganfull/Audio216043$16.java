package id.pritafen.jaiponganfull;

final class Audio216043$16 implements TrackTask.ProgressListener {
    final Audio216043 audio;
    final AudioItem item;

    Audio216043$16(Audio216043 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audio216043.handleTrackResult(audio, item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message as the last error. Other codes are ignored.
        if (code == -3 || code == -1) {
            audio.lastErrorMessage = message;
        }
    }
}
