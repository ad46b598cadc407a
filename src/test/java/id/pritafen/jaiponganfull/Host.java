/*
 * Lets tests run services and watch local broadcasts under Robolectric as the Android system
 * would. A service is built from its intent's component, started, and polled until it calls
 * stopSelf, then destroyed. All waiting goes through await, which idles the main looper between
 * checks so that posted work and broadcasts get delivered. A test calls record first, then runs
 * its intents, then finds or awaits broadcasts by action.
 */
package id.pritafen.jaiponganfull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: Robolectric records the services the app starts and leaves
 * running them to the caller, so this runs each one as Android would.
 */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every service started so far, and those they start, each until it stops itself.
     */
    static void runStartedServices() {
        Intent intent;
        // A service that starts another gets its follower picked up on a later pass, and the loop
        // ends once none is queued.
        while ((intent = nextStartedService()) != null) {
            run(intent);
        }
    }

    static Intent nextStartedService() {
        // Idling first lets starts posted to the main looper reach the queue before it is polled.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedService();
    }

    /**
     * Creates the intent's service, hands it the intent, waits until it stops itself, and
     * destroys it.
     */
    static void run(Intent intent) {
        ServiceController<? extends Service> controller = start(intent);
        // The service is destroyed only after it has stopped itself. The idle afterwards delivers
        // anything posted during onDestroy.
        awaitStopped(controller.get());
        controller.destroy();
        idle();
    }

    @SuppressWarnings("unchecked")
    static ServiceController<? extends Service> start(Intent intent) {
        try {
            // The intent must name an explicit component; the class comes from that name, and an
            // unknown name fails the test.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            // Starts with flags 0 and start id 1.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void awaitStopped(Service service) {
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    static void await(BooleanSupplier condition) {
        // The deadline is checked only after the condition, so a condition that turns true at the
        // deadline still passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A short sleep lets background threads move on without a busy spin.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records the local broadcasts with the given actions.
     */
    static List<Intent> record(String... actions) {
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The default category lets broadcasts that carry it still match; broadcasts with no
        // categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * The first recorded broadcast with the action, waiting for it.
     */
    static Intent awaitBroadcast(List<Intent> received, String action) {
        // await only tells when a match exists, so the match is looked up again to return it. It
        // is always the earliest broadcast with that action.
        await(() -> find(received, action) != null);
        return find(received, action);
    }

    static Intent find(List<Intent> received, String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
