package id.pritafen.jaiponganfull;

final class Audio216043$18 implements Runnable {
    final Audio216043 audio;
    final AudioItem item;

    Audio216043$18(Audio216043 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that fills only the title and path from the item and blanks every other field
     * before showing dialog 2.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio216043.clearTrackInfoState(audio);
        Audio216043.resetPlaybackState(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio216043.applyTrackInfoToUi(audio);
        audio.infoDialogShown = true;
        audio.showDialog(2);
    }
}
