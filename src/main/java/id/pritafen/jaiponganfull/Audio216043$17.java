package id.pritafen.jaiponganfull;

final class Audio216043$17 implements InfoCallback {
    final Audio216043 audio;
    final AudioItem item;

    Audio216043$17(Audio216043 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Title and path always come from the item. When info is null, artist, album and genre are set
     * to empty strings, never null. The comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio216043.clearTrackInfoState(audio);
        audio.infoTitle = item.title;
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio216043.applyTrackInfoToUi(audio);
        audio.infoDialogShown = true;
        Audio216043.resetPlaybackState(audio);
        audio.showDialog(2);
    }
}
