package id.pritafen.jaiponganfull;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be retrieved.
 */
final class Audio216005$19 implements Runnable {
    final Audio216005 activity;

    Audio216005$19(Audio216005 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
