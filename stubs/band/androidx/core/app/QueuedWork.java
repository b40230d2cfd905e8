package androidx.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;

/**
 * Test side: the system's part in running a JobIntentService's work. Robolectric's job scheduler
 * keeps the job but drops its work, so the work a service is given here waits in this queue until
 * fakeband.ServiceRunner hands it to the service's onHandleWork, as the system's job does.
 */
public final class QueuedWork extends JobIntentService.WorkEnqueuer {
    private static final Queue<Object[]> waiting = new ArrayDeque<>();

    private QueuedWork(ComponentName component) {
        super(component);
    }

    /** From now on the work the app enqueues for service waits here. */
    public static void take(Context context, Class<? extends JobIntentService> service) {
        ComponentName component = new ComponentName(context, service);
        synchronized (JobIntentService.sLock) {
            JobIntentService.sClassWorkEnqueuer.put(component, new QueuedWork(component));
        }
    }

    /** Gives every service back to the job scheduler and forgets the waiting work. */
    public static void release() {
        synchronized (JobIntentService.sLock) {
            Iterator<JobIntentService.WorkEnqueuer> each = JobIntentService.sClassWorkEnqueuer.values().iterator();
            while (each.hasNext()) {
                if (each.next() instanceof QueuedWork) {
                    each.remove();
                }
            }
        }
        synchronized (waiting) {
            waiting.clear();
        }
    }

    @Override
    void enqueueWork(Intent work) {
        synchronized (waiting) {
            waiting.add(new Object[]{mComponentName, work});
        }
    }

    /** The oldest waiting work as {component, intent}, or null. */
    public static Object[] next() {
        synchronized (waiting) {
            return waiting.poll();
        }
    }

    /** Whether no work waits. */
    public static boolean isEmpty() {
        synchronized (waiting) {
            return waiting.isEmpty();
        }
    }

    /** Runs one piece of work in the service, as its job does. */
    public static void handle(JobIntentService service, Intent work) {
        service.onHandleWork(work);
    }
}
