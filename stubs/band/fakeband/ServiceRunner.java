package fakeband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of the system a test of the band's jobs needs besides the band: Robolectric only records
 * the services the app starts, so this starts them (one instance per service class, as Android
 * keeps one; an IntentService then works on its own thread) and lets the main looper run, until a
 * condition holds.
 */
public final class ServiceRunner {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application application;
    private static int startId;

    private ServiceRunner() {
    }

    /**
     * Runs the started services and the main looper (in 50 ms steps of its clock) until done holds
     * or timeoutMs of real time passed; returns done's last answer.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                return done.getAsBoolean();
            }
        }
    }

    /** Runs the started services and the main looper for ms of real time. */
    public static void run(long ms) {
        runUntil(() -> false, ms);
    }

    /**
     * Runs the started services and the main looper until the app is idle: nothing started is left,
     * every IntentService has worked off its intents and the main looper has nothing due within a
     * second; false when that did not happen within timeoutMs.
     */
    public static boolean settle(long timeoutMs) {
        return runUntil(ServiceRunner::idle, timeoutMs);
    }

    private static boolean idle() {
        Application app = ApplicationProvider.getApplicationContext();
        if (shadowOf(app).peekNextStartedService() != null) {
            return false;
        }
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        if (!next.isZero() && next.toMillis() <= SystemClock.uptimeMillis() + 1000L) {
            return false;
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                // a marker queued behind the service's intents runs once they are done
                CountDownLatch marker = new CountDownLatch(1);
                try {
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    new Handler((Looper) field.get(controller.get())).post(marker::countDown);
                    if (!marker.await(100L, TimeUnit.MILLISECONDS)) {
                        return false;
                    }
                } catch (ReflectiveOperationException | InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Starts every service the app asked for since the last call. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application app = ApplicationProvider.getApplicationContext();
        if (app != application) {
            services.clear();
            application = app;
        }
        // Robolectric hands an explicit broadcast to the manifest receiver and also to an instance of
        // the same class registered at run time (Android: the manifest one only), so one broadcast
        // can start the same intent twice at once: it runs once
        Set<String> batch = new HashSet<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !batch.add(intent.toUri(0) + intent.getExtras())) {
                continue;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                System.out.println("no service " + intent.getComponent());
            }
        }
    }
}
