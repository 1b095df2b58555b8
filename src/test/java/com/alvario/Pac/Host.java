/*
 * Drives the app's services under Robolectric the way the system would, so tests can open screens
 * and wait on background work. The constructor fixes the fake media length, then creates the two
 * bound services and registers their binders, marking them so step never destroys them. step
 * drains the application's queue of started-service intents into cached service instances, then
 * idles the main looper. It then destroys any unbound service whose stopSelf id matches the last
 * start id it was given. until and settle repeat step with short sleeps so worker threads can
 * progress.
 */
package com.alvario.Pac;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for tests: creates the app's services, hands the bound ones' binders to
 * the screens, delivers every started service's intent, and destroys a service that stopped
 * itself after its last intent.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live controller per service class; removing an entry marks the service destroyed, and
     * the next service call or delivered intent builds a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Last start id delivered to each service type, or -1 for a bound service, which step then
     * never destroys.
     */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /**
     * One counter shared by all services, so start ids rise over the whole Host's life rather than
     * per service.
     */
    private int startId;

    /** Every track plays for 3 seconds, after 100 ms of preparing. */
    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        bind(AudioService.class, "com.alvario.Pac.audio.action.START");
        bind(AudioCacheService.class, "com.alvario.Pac.AudioCache.action.START");
    }

    /**
     * Returns the cached instance, creating it and running onCreate on first use; the bound
     * services are created this way by the constructor.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** The binder the screens get when they bind to the service with this action. */
    private void bind(Class<? extends Service> type, String action) {
        Service service = service(type);
        // The -1 marker makes step leave this service running across rounds even if it calls
        // stopSelf.
        lastStartId.put(type, -1);
        // After this, bindService with an intent matching this action and class gets the binder
        // returned here, so every screen shares the one service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(new Intent()));
    }

    /** Destroys a service as the system does, e.g. to start a new instance of it. */
    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null)
            controller.destroy();
    }

    /** Whether the service has handled all its intents and stopped. */
    boolean finished(Class<? extends Service> type) {
        return !services.containsKey(type);
    }

    /** One round: delivers the started services' intents and runs what the main thread has. */
    void step() {
        Intent intent;
        // Each intent queued by startService is taken off the queue once, so one round delivers
        // all pending starts in order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // The prefix increment gives 1 to the first delivered intent; a service that was
                // destroyed is recreated by service() before the intent reaches it.
                service(type).onStartCommand(intent, 0, ++startId);
                // Bound services keep -1; others record this id, e.g. three intents to one service
                // leave 3 as the id its stopSelf must match.
                if (!Integer.valueOf(-1).equals(lastStartId.get(type)))
                    lastStartId.put(type, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Runs the main-thread work posted so far, including results that services' worker threads
        // post back.
        shadowOf(Looper.getMainLooper()).idle();
        for (Map.Entry<Class<?>, Integer> entry : lastStartId.entrySet()) {
            ServiceController<? extends Service> controller = services.get(entry.getKey());
            // A service is destroyed only when it called stopSelf with the id of its last
            // delivered intent; a stopSelf for an older id leaves it running.
            if (controller != null && entry.getValue() != -1 && shadowOf(controller.get()).getStopSelfId() == entry.getValue())
                destroy((Class<? extends Service>) entry.getKey());
        }
    }

    /** Runs rounds until the condition holds; fails after 10 seconds. */
    void until(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, since the services' worker threads run in real time
        // rather than on the paused looper clock.
        long end = System.currentTimeMillis() + 10000;
        // One round always runs before the first check, so queued intents are delivered even when
        // the condition already holds.
        step();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            try {
                // Sleeping gives background threads time to post their results before the next
                // round.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            step();
        }
    }

    /** Runs rounds for a while, for work that should not happen. */
    void settle() {
        // Thirty rounds with 10 ms sleeps, about 300 ms, so a test can check that no further
        // broadcast or start appears.
        for (int i = 0; i < 30; i++) {
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
