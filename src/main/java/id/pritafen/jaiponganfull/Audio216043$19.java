package id.pritafen.jaiponganfull;

import android.widget.Toast;

final class Audio216043$19 implements Runnable {
    final Audio216043 audio;

    Audio216043$19(Audio216043 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
