/*
 * Tracks whether the device has a connected network, for callers without a Context.
 */
package id.pritafen.jaiponganfull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by AudioCacheService while it runs, for ConnectivityManager.CONNECTIVITY_ACTION, which
 * the system also delivers at once as a sticky broadcast. Keeps the last answer of
 * ConnectivityManager, so that isConnected needs no Context; connected until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * static, so the value outlives any one receiver and is shared with every caller in the
     * process; volatile because onReceive writes it on the main thread while other threads read
     * it.
     */
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network (null) counts as disconnected, and so does one that exists but is not
        // connected.
        connected = info != null && info.isConnected();
    }
}
