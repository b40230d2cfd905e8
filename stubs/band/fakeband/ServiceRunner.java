package fakeband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;
import androidx.core.app.QueuedWork;
import androidx.test.core.app.ApplicationProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of the system a test of the band's jobs needs besides the band: Robolectric only records
 * the services the app starts, so this starts them (one instance per service class, as Android
 * keeps one; an IntentService then works on its own thread), hands a JobIntentService the work a
 * test let QueuedWork take, on a worker thread of its own, and lets the main looper run, until a
 * condition holds.
 */
public final class ServiceRunner {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** One worker thread per JobIntentService, as its job works off one piece of work after another. */
    private static final Map<Class<?>, ExecutorService> workers = new HashMap<>();
    private static AtomicInteger working = new AtomicInteger();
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
     * Runs the started services and the main looper until the app is idle: nothing started or
     * queued is left, every IntentService has worked off its intents and the main looper has
     * nothing due within a second; false when that did not happen within timeoutMs.
     */
    public static boolean settle(long timeoutMs) {
        return runUntil(ServiceRunner::idle, timeoutMs);
    }

    private static boolean idle() {
        Application app = ApplicationProvider.getApplicationContext();
        if (shadowOf(app).peekNextStartedService() != null || !QueuedWork.isEmpty() || working.get() > 0) {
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

    /**
     * Destroys the services this runner created (an IntentService's worker ends after its current
     * intent), so no service instance a service keeps in a static field runs on into the next test.
     */
    public static void reset() {
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                System.out.println("service " + controller.get().getClass().getName() + " onDestroy: " + e);
            }
        }
        services.clear();
        QueuedWork.release();
        for (ExecutorService worker : workers.values()) {
            worker.shutdown();
        }
        workers.clear();
        working = new AtomicInteger();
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
                controller(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                System.out.println("no service " + intent.getComponent());
            }
        }
        runQueuedWork();
    }

    /** The one instance of the component's service class, created on first use. */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(ComponentName component) throws ClassNotFoundException {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** The instance of the service class this runner runs, or null before it ran. */
    public static Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : controller.get();
    }

    /** Hands the work waiting in QueuedWork to its services' worker threads. */
    private static void runQueuedWork() {
        Object[] work;
        while ((work = QueuedWork.next()) != null) {
            Intent intent = (Intent) work[1];
            try {
                JobIntentService service = (JobIntentService) controller((ComponentName) work[0]).get();
                AtomicInteger count = working;
                count.incrementAndGet();
                workers.computeIfAbsent(service.getClass(), t -> Executors.newSingleThreadExecutor()).execute(() -> {
                    try {
                        QueuedWork.handle(service, intent);
                    } catch (RuntimeException e) {
                        System.out.println("work " + intent + ": " + e);
                    } finally {
                        count.decrementAndGet();
                    }
                });
            } catch (ClassNotFoundException e) {
                System.out.println("no service " + work[0]);
            }
        }
    }
}
